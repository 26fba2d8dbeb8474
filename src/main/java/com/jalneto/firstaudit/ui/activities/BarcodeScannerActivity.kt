/*
 * Scans barcodes with the camera and returns the first non-empty code to the activity that started
 * it. Each resume, and each call to permissionsGranted, builds a new detector and camera source
 * and installs a new surface callback. That callback starts the camera once the SurfaceView's
 * surface exists and stops it when the surface goes away. onPause releases the source. The
 * detector's processor keeps the text before the first ';' of the first barcode found, then
 * finishes with RESULT_OK. It copies back the questionId and answerId extras it was started with.
 */
package com.jalneto.firstaudit.ui.activities

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.view.SurfaceHolder
import android.view.SurfaceView

import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat

import com.google.android.gms.vision.CameraSource
import com.google.android.gms.vision.Detector
import com.google.android.gms.vision.barcode.Barcode
import com.google.android.gms.vision.barcode.BarcodeDetector
import com.jalneto.firstaudit.R
import com.jalneto.firstaudit.utility.DelegatePermissionsGranted
import com.jalneto.firstaudit.utility.PermissionsHelper

import java.io.IOException

class BarcodeScannerActivity : AppCompatActivity(), DelegatePermissionsGranted {
    /**
     * Replaced on every initialise. onPause and surfaceDestroyed dereference it with !!, so they
     * rely on onResume having built it first.
     */
    private var cameraSource: CameraSource? = null
    private var barcodeDetector: BarcodeDetector? = null
    private var surfaceCallback: SurfaceHolder.Callback? = null
    /**
     * True between surfaceCreated and surfaceDestroyed. onResume reads it to decide whether the
     * newly built source must be started by hand.
     */
    private var surfaceAlive = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_barcode_scanner)
    }

    /**
     * Builds a detector for all barcode formats and a camera source fed by it, rewires the surface
     * callback, and sets the result processor. It runs from both onResume and permissionsGranted,
     * so it can run several times in one activity's life.
     */
    private fun initialiseDetectorsAndSources() { //initialise barcode detector
        val detector =
            BarcodeDetector.Builder(this)
                .setBarcodeFormats(Barcode.ALL_FORMATS)
                .build()
        barcodeDetector = detector

        //init camera source
        cameraSource = CameraSource.Builder(this, detector)
            .setAutoFocusEnabled(true)
            .build()

        // The camera only starts once the surface exists. Without camera permission,
        // PermissionsHelper asks for it, and permissionsGranted builds everything again. The
        // previous callback is removed, so only the current source reacts to the surface.
        val holder = findViewById<SurfaceView>(R.id.surfaceView)!!.holder
        surfaceCallback?.let { holder.removeCallback(it) }
        surfaceCallback = object : SurfaceHolder.Callback {
            override fun surfaceCreated(surfaceHolder: SurfaceHolder) {
                surfaceAlive = true
                try {
                    if (ActivityCompat.checkSelfPermission(
                            this@BarcodeScannerActivity,
                            Manifest.permission.CAMERA
                        ) == PackageManager.PERMISSION_GRANTED
                    ) {
                        // Starting needs a live surface, which is why this happens in
                        // surfaceCreated and not in onCreate.
                        cameraSource!!.start(findViewById<SurfaceView>(R.id.surfaceView)!!.holder)
                    } else {
                        PermissionsHelper(this@BarcodeScannerActivity)
                            .isPermissionGranted(
                                this@BarcodeScannerActivity,
                                Manifest.permission.CAMERA
                            )
                    }
                } catch (e: IOException) {
                    e.printStackTrace()
                    // The scanner closes with RESULT_CANCELED instead of staying blank.
                    finish()
                }
            }

            override fun surfaceChanged(
                surfaceHolder: SurfaceHolder,
                format: Int,
                width: Int,
                height: Int
            ) {
            }

            // This only stops the preview. Releasing the source is left to onPause.
            override fun surfaceDestroyed(surfaceHolder: SurfaceHolder) {
                surfaceAlive = false
                cameraSource!!.stop()
            }
        }
        holder.addCallback(surfaceCallback)
        barcodeDetector!!.setProcessor(object : Detector.Processor<Barcode> {
            override fun release() {

            }

            // The detector delivers results here for the frames it processes. The activity
            // finishes on the first frame that yields a usable id.
            override fun receiveDetections(detections: Detector.Detections<Barcode>) {
                val barcodes =
                    detections.detectedItems
                // frames without any barcode are delivered as well
                if (barcodes.size() == 0) return
                // Only the first item by index is used. Other barcodes seen in the same frame are
                // ignored.
                val barcode = barcodes.valueAt(0).rawValue
                // For example, "A12;lot7" gives "A12". A raw value beginning with ';' gives an
                // empty id, so that frame is ignored and scanning goes on.
                val id= barcode.split(";")[0]
                if (id.isNotEmpty()) {
                    val returnIntent = Intent()
                    // These extras are returned only when the caller supplied them, so the caller
                    // can match the scan to its question and answer.
                    this@BarcodeScannerActivity.intent.getStringExtra("questionId")
                        ?.let { returnIntent.putExtra("questionId", it) }
                    this@BarcodeScannerActivity.intent.getStringExtra("answerId")
                        ?.let { returnIntent.putExtra("answerId", it) }
                    returnIntent.putExtra("BarcodeResult", id)
                    setResult(Activity.RESULT_OK, returnIntent)
                    finish()
                }
            }
        })
    }

    /**
     * The request flag is ignored. Any call rebuilds the detector and the source.
     */
    override fun permissionsGranted(request: Boolean) {
        initialiseDetectorsAndSources()
    }

    override fun onPause() {
        super.onPause()
        // After release this source is not reused. The next onResume builds a new one.
        cameraSource!!.release()
    }

    override fun onResume() {
        super.onResume()
        initialiseDetectorsAndSources()
        // A surface that stayed while paused (e.g. behind the permission request) fires no
        // surfaceCreated for the new callback, so the new source is started on it here.
        if (surfaceAlive && ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            surfaceCallback!!.surfaceCreated(findViewById<SurfaceView>(R.id.surfaceView)!!.holder)
        }
    }
}
