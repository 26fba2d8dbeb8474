/*
 * Drives a print adapter through its two phases: onLayout with the stored attributes, then, from
 * the layout callback, onWrite of every page into a freshly created file descriptor. Each outcome
 * shown here ends in one call on the caller's CallbackPrint. success with the path comes only when
 * the write reports at least one page range. onFailure comes for a layout failure or cancel, a
 * file that cannot be opened, a write failure or cancel, or an empty result. getOutputFile
 * prepares the file, and closeOutput releases the descriptor on every write outcome before the
 * caller is told.
 */
package android.print;

import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import java.io.File;

/**
 * Lays out and writes a PrintDocumentAdapter (for example a WebView's) into a PDF file. It lives in
 * android.print because the LayoutResultCallback and WriteResultCallback constructors are hidden
 * from other packages.
 */
public class PdfPrint {

    /**
     * Passed to onLayout as the new attributes and kept for the object's life, so repeated prints
     * share one page setup.
     */
    private final PrintAttributes printAttributes;

    public PdfPrint(PrintAttributes printAttributes) {
        this.printAttributes = printAttributes;
    }

    public interface CallbackPrint {
        void success(String path);

        void onFailure();
    }

    /**
     * Writes all pages to the file at path, replacing an existing one, and reports the path.
     */
    public void print(final PrintDocumentAdapter printAdapter, final String path, final CallbackPrint callback) {
        // No old attributes, cancellation signal or extras are passed; the result arrives only
        // through the callback below.
        printAdapter.onLayout(null, printAttributes, null, new PrintDocumentAdapter.LayoutResultCallback() {
            @Override
            public void onLayoutFinished(PrintDocumentInfo info, boolean changed) {
                // The file is created only once layout has finished, so a failed layout leaves any
                // existing file at path untouched.
                final ParcelFileDescriptor output = getOutputFile(path);
                if (output == null) {
                    callback.onFailure();
                    return;
                }
                // ALL_PAGES asks for the whole document; the fresh CancellationSignal is never
                // cancelled from this code.
                printAdapter.onWrite(new PageRange[]{PageRange.ALL_PAGES}, output, new CancellationSignal(), new PrintDocumentAdapter.WriteResultCallback() {
                    @Override
                    public void onWriteFinished(PageRange[] pages) {
                        // Closed before the caller is told, so the descriptor is released before
                        // anyone reads the file at path.
                        closeOutput(output);
                        // A null or empty page list counts as failure even though the write
                        // finished.
                        if (pages != null && pages.length > 0) {
                            callback.success(path);
                        } else {
                            callback.onFailure();
                        }
                    }

                    @Override
                    public void onWriteFailed(CharSequence error) {
                        Log.d("PdfPrint", "write failed: " + error);
                        closeOutput(output);
                        callback.onFailure();
                    }

                    @Override
                    public void onWriteCancelled() {
                        closeOutput(output);
                        callback.onFailure();
                    }
                });
            }

            @Override
            public void onLayoutFailed(CharSequence error) {
                Log.d("PdfPrint", "layout failed: " + error);
                callback.onFailure();
            }

            @Override
            public void onLayoutCancelled() {
                callback.onFailure();
            }
        }, null);
    }

    /**
     * Returns null instead of throwing on any I/O problem, and print turns that into onFailure.
     * Missing parent directories are created first, and an existing file is deleted and recreated,
     * so the adapter writes into an empty file.
     */
    private ParcelFileDescriptor getOutputFile(String path) {
        File file = new File(path);
        File directory = file.getParentFile();
        if (directory != null && !directory.exists()) {
            directory.mkdirs();
        }
        try {
            if (file.exists()) {
                file.delete();
            }
            file.createNewFile();
            return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_WRITE);
        } catch (Exception e) {
            Log.d("PdfPrint", "can't open " + path + ": " + e);
            return null;
        }
    }

    /**
     * Close errors are only logged; the caller's result depends on the write outcome alone.
     */
    private void closeOutput(ParcelFileDescriptor output) {
        try {
            output.close();
        } catch (Exception e) {
            Log.d("PdfPrint", "can't close output: " + e);
        }
    }
}
