/*
 * Lets the user draw colored strokes over a stored photo and save the combined picture back over
 * the same file. onCreate looks up the FAImage record whose imageId matches the "ImageID" intent
 * extra, decodes its file into imageBitmap, shows it, and attaches the button listeners.
 * onWindowFocusChanged then sizes the SignaturePad overlay to the on-screen rectangle of the
 * displayed image, which getImageBounds computes. On save, the transparent stroke layer is scaled
 * up to the bitmap's pixel size and merged through ImageHelper.mergeBitmap. The record is marked
 * not uploaded and the result is written to image.path. setPenBackgroundImage marks one of seven
 * pen buttons as selected.
 */
package com.jalneto.firstaudit.ui.activities

import android.content.pm.ActivityInfo
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.RectF
import android.os.Bundle
import android.widget.ImageView

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat

import com.github.gcacace.signaturepad.views.SignaturePad
import com.jalneto.firstaudit.R
import com.jalneto.firstaudit.dpModel.FAAssignment
import com.jalneto.firstaudit.dpModel.FAImage
import com.jalneto.firstaudit.dpModel.getConfigurationModules
import com.jalneto.firstaudit.extensions.changStatusBarColor
import com.jalneto.firstaudit.extensions.saveEditImage
import com.jalneto.firstaudit.helper.ImageHelper
import com.vicpin.krealmextensions.createOrUpdate
import com.vicpin.krealmextensions.queryFirst
import kotlinx.android.synthetic.main.activity_photo_detail_view.*

import java.io.File

class PhotoDetailViewActivity : AppCompatActivity() {

    var faAssignment: FAAssignment? = null

    private var imageBitmap: Bitmap? = null
    /**
     * On-screen size of the displayed image in view pixels, recomputed on each window focus change
     * and copied into the pad's layout params.
     */
    private var scaleImageWidth: Int? = 0
    private var scaleImageHeight: Int? = 0
    /**
     * Pixel size of the decoded bitmap, set once in onCreate after a successful decode.
     */
    private var bitmapWidth: Int? = 0
    private var bitmapHeight: Int? = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_photo_detail_view)


        // Runs before the image lookup, so the theme colors and the portrait lock apply even when
        // setup returns early below.
        configureView()

        // The !! throws if no record matches the extra, which includes the case where the extra is
        // absent.
        val image = FAImage().queryFirst { equalTo ("imageId", this@PhotoDetailViewActivity.getIntent().getStringExtra("ImageID")) }!!
        // A null path becomes File(""), which does not exist, so the check below ends setup.
        val file = File(image.path ?: "")

        // If the file is missing or can't be decoded, setup stops here. No bitmap is shown and
        // none of the button listeners are attached.
        if (!file.exists()){ return  }

        // BitmapFactory.decodeFile returns null for data it cannot decode, and the elvis return
        // then skips the rest of setup.
        imageBitmap = BitmapFactory.decodeFile(file.absolutePath) ?: return
        bitmapWidth = imageBitmap!!.width
        bitmapHeight = imageBitmap!!.height

        imageViewEditor.setImageBitmap(imageBitmap)

        // Red starts as the selected pen, matching index 0 in setPenBackgroundImage.
        setPenBackgroundImage(0)
        imageEditorPad.setPenColor(Color.RED)

        // The pad callbacks are empty, so drawing and clearing trigger no other UI changes.
        imageEditorPad.setOnSignedListener(object: SignaturePad.OnSignedListener {
            override fun onStartSigning() { }
            override fun onSigned() { }

            override fun onClear() {
            }


        })

        buttonBackImageEditor.setOnClickListener {
            finish()
        }

        buttonClearImge.setOnClickListener {
            imageEditorPad.clear()
        }

        buttonSaveImage.setOnClickListener {
            // The pad returns its strokes on a transparent background at the pad's own on-screen
            // size, not at the photo's size.
            val transparentSignatureBitmap: Bitmap = imageEditorPad.getTransparentSignatureBitmap()!!
            // Scales the strokes up to the photo's real pixel size so they line up when merged.
            // For example, a 4000x3000 photo shown in a 1080x810 pad gets its stroke layer
            // stretched by about 3.7 on each axis. Passing false for the filter flag turns off
            // bilinear filtering for this stretch.
            val transBitmap = Bitmap.createScaledBitmap(transparentSignatureBitmap,imageBitmap!!.width,imageBitmap!!.height, false)

            var mergedBitmap: Bitmap?
            mergedBitmap = ImageHelper.mergeBitmap(imageBitmap!!, transBitmap)
            // Only a non-null merge marks the record as not uploaded, persists it with
            // createOrUpdate, and overwrites the file at its path. Otherwise the activity closes
            // and saves nothing.
            if (mergedBitmap!=null) {
                image.isUploaded = false
                image.createOrUpdate()
                saveEditImage(image.path!!, mergedBitmap)
            }
            // Closes in both cases, so the merge is never retried on this screen.
            finish()
        }
        // Each pen button pairs an index for setPenBackgroundImage with a color resource, which
        // keeps the highlighted icon and the active ink in step.
        buttonPenRed.setOnClickListener {
            setPenBackgroundImage(0)
            imageEditorPad.setPenColor(ContextCompat.getColor(this, R.color.Red))
        }
        buttonPenOrange.setOnClickListener {
            setPenBackgroundImage(1)
            imageEditorPad.setPenColor(ContextCompat.getColor(this, R.color.Orange))
        }
        buttonPenYellow.setOnClickListener {
            setPenBackgroundImage(2)
            imageEditorPad.setPenColor(ContextCompat.getColor(this, R.color.Yellow))
        }
        buttonPenGreen.setOnClickListener {
            setPenBackgroundImage(3)
            imageEditorPad.setPenColor(ContextCompat.getColor(this, R.color.Green))
        }
        buttonPenBlue.setOnClickListener {
            setPenBackgroundImage(4)
            imageEditorPad.setPenColor(ContextCompat.getColor(this, R.color.Blue))
        }
        buttonPenIndigo.setOnClickListener {
            setPenBackgroundImage(5)
            imageEditorPad.setPenColor(ContextCompat.getColor(this, R.color.Indigo))
        }
        buttonPenBlac.setOnClickListener {
            setPenBackgroundImage(6)
            imageEditorPad.setPenColor(ContextCompat.getColor(this, R.color.Blac))
        }

    }
    /**
     * Locks the screen to portrait and colors the background, status bar and buttons from the
     * configured module palette. getConfigurationModules() is called again for each color.
     */
    private fun configureView() {
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        changStatusBarColor(getConfigurationModules().colors.c1)
        photoDetailLayout.setBackgroundColor(getConfigurationModules().colors.c1)
        buttonBackImageEditor.setBackgroundColor(getConfigurationModules().colors.c2)
        editTxtImageEditor.setTextColor(getConfigurationModules().colors.c4)
        buttonClearImge.setBackgroundColor(getConfigurationModules().colors.c2)
        buttonClearImge.setTextColor(getConfigurationModules().colors.c3)
        buttonSaveImage.setBackgroundColor(getConfigurationModules().colors.c2)
        buttonSaveImage.setTextColor(getConfigurationModules().colors.c3)
    }
    /**
     * For penId 0 to 6 the matching button gets bt_edited and the other six get bt_edited_ok. Any
     * other value leaves every icon as it was. The index order is red, orange, yellow, green,
     * blue, indigo, then the Blac color.
     */
    private fun setPenBackgroundImage(penId: Int) {
        when(penId) {
            0 -> {
                buttonPenRed.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.bt_edited))
                buttonPenOrange.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.bt_edited_ok))
                buttonPenYellow.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.bt_edited_ok))
                buttonPenGreen.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.bt_edited_ok))
                buttonPenBlue.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.bt_edited_ok))
                buttonPenIndigo.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.bt_edited_ok))
                buttonPenBlac.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.bt_edited_ok))
            }
            1 -> {
                buttonPenRed.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.bt_edited_ok))
                buttonPenOrange.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.bt_edited))
                buttonPenYellow.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.bt_edited_ok))
                buttonPenGreen.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.bt_edited_ok))
                buttonPenBlue.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.bt_edited_ok))
                buttonPenIndigo.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.bt_edited_ok))
                buttonPenBlac.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.bt_edited_ok))
            }
            2 -> {
                buttonPenRed.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.bt_edited_ok))
                buttonPenOrange.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.bt_edited_ok))
                buttonPenYellow.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.bt_edited))
                buttonPenGreen.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.bt_edited_ok))
                buttonPenBlue.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.bt_edited_ok))
                buttonPenIndigo.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.bt_edited_ok))
                buttonPenBlac.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.bt_edited_ok))
            }
            3 -> {
                buttonPenRed.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.bt_edited_ok))
                buttonPenOrange.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.bt_edited_ok))
                buttonPenYellow.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.bt_edited_ok))
                buttonPenGreen.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.bt_edited))
                buttonPenBlue.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.bt_edited_ok))
                buttonPenIndigo.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.bt_edited_ok))
                buttonPenBlac.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.bt_edited_ok))
            }
            4 -> {
                buttonPenRed.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.bt_edited_ok))
                buttonPenOrange.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.bt_edited_ok))
                buttonPenYellow.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.bt_edited_ok))
                buttonPenGreen.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.bt_edited_ok))
                buttonPenBlue.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.bt_edited))
                buttonPenIndigo.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.bt_edited_ok))
                buttonPenBlac.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.bt_edited_ok))
            }
            5 -> {
                buttonPenRed.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.bt_edited_ok))
                buttonPenOrange.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.bt_edited_ok))
                buttonPenYellow.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.bt_edited_ok))
                buttonPenGreen.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.bt_edited_ok))
                buttonPenBlue.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.bt_edited_ok))
                buttonPenIndigo.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.bt_edited))
                buttonPenBlac.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.bt_edited_ok))
            }
            6 -> {
                buttonPenRed.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.bt_edited_ok))
                buttonPenOrange.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.bt_edited_ok))
                buttonPenYellow.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.bt_edited_ok))
                buttonPenGreen.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.bt_edited_ok))
                buttonPenBlue.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.bt_edited_ok))
                buttonPenIndigo.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.bt_edited_ok))
                buttonPenBlac.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.bt_edited))
            }
        }
    }
    /**
     * Runs once layout is done, when the ImageView's matrix reflects its scaling. It also runs
     * again whenever focus returns, so the pad is resized each time. If onCreate returned before
     * setting a bitmap, the bounds are empty and the pad is sized 0 by 0.
     */
    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)

        // Size the drawing pad to the area the image actually occupies on screen
        scaleImageWidth = getImageBounds(imageViewEditor).width().toInt()
        // getImageBounds is called a second time for the height instead of reusing the first
        // RectF.
        scaleImageHeight = getImageBounds(imageViewEditor).height().toInt()

        // The pad takes the displayed image's size, so its strokes keep the photo's aspect ratio
        // when the save handler scales them.
        imageEditorPad.layoutParams.height = scaleImageHeight!!
        imageEditorPad.layoutParams.width = scaleImageWidth!!

        // A transparent pad lets the photo in the ImageView below show through while drawing.
        imageEditorPad.setBackgroundColor(Color.TRANSPARENT)

    }
    /**
     * Maps the drawable's bounds through the view's image matrix to get the rectangle the picture
     * occupies in view coordinates. For example, bounds of 0,0,4000,3000 under a fit scale of 0.27
     * give a width of 1080 and a height of 810. With no drawable, it returns an empty RectF whose
     * width and height are 0.
     */
    private fun getImageBounds(imageView : ImageView): RectF {
        val bounds = RectF()
        imageView.drawable?.let {
            imageView.imageMatrix.mapRect(bounds, RectF(it.bounds))
        }
        return bounds
    }


}
