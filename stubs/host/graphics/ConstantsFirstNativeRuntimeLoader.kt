/*
 * Host configuration (Robolectric's native graphics runtime, nativeruntime 1.0.19), not the app's code.
 * That runtime looks up its JNI class constants (FileDescriptor, the java.nio buffers) lazily, on the first
 * call that needs them, and every such call first stores its own JNIEnv in one shared variable that the
 * lookup reads. When two threads decode images at that first moment (the photo list's thumbnails, the send's
 * JSON images), the lookup runs on one thread with the other's JNIEnv, fails, and aborts the JVM
 * ("JniConstants: Class not found: java/nio/FloatBuffer"). This loader, registered in
 * META-INF/services/org.robolectric.pluginapi.NativeRuntimeLoader, has the loading thread look them up once
 * right after the library is loaded, before any app code can call it, so no later call starts the lookup.
 */
package graphics

import android.graphics.BitmapFactory
import org.robolectric.nativeruntime.DefaultNativeRuntimeLoader
import java.io.FileInputStream

class ConstantsFirstNativeRuntimeLoader : DefaultNativeRuntimeLoader() {

    @Synchronized
    override fun ensureLoaded() {
        val loadsNow = !loaded.get()
        super.ensureLoaded()
        // reads the descriptor's fd through the runtime's FileDescriptor constant (nothing to decode)
        if (loadsNow) FileInputStream("/dev/null").use { BitmapFactory.decodeFileDescriptor(it.fd) }
    }
}
