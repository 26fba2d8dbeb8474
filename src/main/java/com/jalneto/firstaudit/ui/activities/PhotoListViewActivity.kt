/*
 * Shows the photos attached to the first answer of one question in a three-column grid and lets
 * the user add photos from the camera or gallery, delete them, or open one for editing. onCreate
 * reads the assignmentId and questionId extras, loads the answer from Realm and wires the adapter
 * and buttons. A picked or captured image comes back through onActivityResult, which saves the
 * bitmap to a file, stores an FAImage and appends it to the answer. Each add, delete or edit sets
 * updateResult, which onBackClicked turns into the result code sent back with the questionId,
 * while onRestart reloads the answer so edits made elsewhere show up.
 */
package com.jalneto.firstaudit.ui.activities

import android.Manifest
import android.content.Intent
import android.content.pm.ActivityInfo
import android.os.Bundle
import android.util.Log
import android.view.View

import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.GridLayoutManager

import com.jalneto.firstaudit.R
import com.jalneto.firstaudit.sharedPrefs
import com.jalneto.firstaudit.domain.model.PhotoModelView
import com.jalneto.firstaudit.dpModel.FAAnswer
import com.jalneto.firstaudit.dpModel.FAImage
import com.jalneto.firstaudit.dpModel.FAQuestion
import com.jalneto.firstaudit.dpModel.configurationModules
import com.jalneto.firstaudit.extensions.changStatusBarColor
import com.jalneto.firstaudit.extensions.deleteFileFromDB
import com.jalneto.firstaudit.extensions.saveImage
import com.jalneto.firstaudit.helper.AlertDialogUtility
import com.jalneto.firstaudit.helper.ImageHelper
import com.jalneto.firstaudit.ui.adapters.DelegateDeletePhotoOnClickListener
import com.jalneto.firstaudit.ui.adapters.PhotoListViewAdapter
import com.jalneto.firstaudit.utility.DelegatePermissionsGranted
import com.jalneto.firstaudit.utility.PermissionsHelper
import com.vicpin.krealmextensions.createOrUpdate
import com.vicpin.krealmextensions.delete
import com.vicpin.krealmextensions.queryFirst

import java.io.File

import kotlinx.android.synthetic.main.activity_photo_list_view.*
import org.jetbrains.anko.textColor

class PhotoListViewActivity : AppCompatActivity(), DelegatePermissionsGranted,
    DelegateDeletePhotoOnClickListener {

    /**
     * First answer of the question, or null when the question or its answers are not found; in
     * that case the grid, adapter and buttons are never set up.
     */
    var faAnswer: FAAnswer? = null
    private var assignmentID: String? = null
    private var questionId: String? = null
    private var photoListViewAdapter: PhotoListViewAdapter? = null
    /**
     * Becomes true after any add, delete or edit launch and selects RESULT_OK over 0 when the
     * screen closes.
     */
    var updateResult: Boolean = false

    private var takePhotoMillis: Long? = 0
    private val photoModelViewList = ArrayList<PhotoModelView>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_photo_list_view)
        val permissionHelper = PermissionsHelper(this)
        configureView()
        // The return here leaves onCreate entirely when assignmentId is missing, so questionId,
        // the adapter and the click listeners all stay unset.
        intent.getStringExtra("assignmentId").let {
            assignmentID = it ?: return
        }
        this.intent.getStringExtra("questionId")?.let { _questionId ->
            this.questionId = _questionId
            FAQuestion().queryFirst {
                equalTo("questionID", _questionId)
            }?.faAnswers?.firstOrNull()?.let {
                this.faAnswer = it
                it.faImage.let { image ->
                    Log.d("faImage", "number of image: ${image.size}")
                }
                // Adapter setup lives inside the answer branch, so photoListViewAdapter is
                // non-null only when an answer was found; updatePhotoListAdapter relies on that
                // with its non-null assertion.
                photoList.layoutManager = GridLayoutManager(this, 3)
                photoListViewAdapter = PhotoListViewAdapter(this)
                photoList.adapter = photoListViewAdapter
                updatePhotoListAdapter(it)
                buttonBackImageEditor.setOnClickListener { onBackClicked() }
                buttonTakePhotoCamera.setOnClickListener {
                    permissionHelper.permissionsPickImage(this)
                }
                buttonTakePhotoGallery.setOnClickListener {
                    permissionHelper.isPermissionGranted(
                        this,
                        Manifest.permission.READ_EXTERNAL_STORAGE
                    )
                }
            }
        }
    }

    private fun configureView() {
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        changStatusBarColor(configurationModules.colors.c1)
        PhotoListLayout.setBackgroundColor(configurationModules.colors.c1)
        buttonBackImageEditor.setBackgroundColor(configurationModules.colors.c2)
        editTxtImageEditor.textColor = configurationModules.colors.c4
        buttonTakePhotoCamera.setBackgroundColor(configurationModules.colors.c2)
        buttonTakePhotoGallery.setBackgroundColor(configurationModules.colors.c2)
        photoList.setBackgroundColor(configurationModules.colors.c1)
    }

    /**
     * The flag picks the source: true launches the camera, false opens the gallery picker.
     */
    override fun permissionsGranted(isCameraPermissionGranted: Boolean) {
        takePhotoMillis = System.currentTimeMillis()

        if (isCameraPermissionGranted) {
            ImageHelper.launchCamera(this)
        } else {
            ImageHelper.choosePhotoFromGallery(this)
        }
    }


    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A resultCode of 0 is a cancelled pick, so nothing is saved in that case.
        if (resultCode != 0) {
            Log.d("activityAge", "result")
            if (requestCode == 0 && resultCode == RESULT_OK) { // from gallery/file
                if (data == null) {
                    Log.d("", "image from gallery is null")
                    return
                }

                val bitmapImage = ImageHelper.uriToImage(data.data!!)
                if (bitmapImage != null && faAnswer != null) {
                    val faImage = FAImage()
                    // The id joins the stored user name (default "imageId"), the current millis
                    // and the FAImage's own default id, e.g. "user-123456-x"; the same id names
                    // the saved ".jpg" file under the assignment.
                    faImage.imageId = "${sharedPrefs.getValue(
                        sharedPrefs.keyUserName,
                        "imageId"
                    )}-${System.currentTimeMillis()}-${faImage.imageId}"
                    faImage.path =
                        saveImage(assignmentID!!, "${faImage.imageId}.jpg", bitmapImage).absolutePath

                    // The image row is written before it is appended to the answer, and the answer
                    // is then saved so the link persists.
                    faImage.createOrUpdate()
                    faAnswer!!.faImage.add(faImage)
                    faAnswer!!.createOrUpdate()
                    updateResult = true
                    updatePhotoListAdapter(faAnswer)
                } else {
                    Log.d("", "Bitmap is null")

                }
            } else if (requestCode == 1 && resultCode == RESULT_OK) { // from camera
                // Camera results carry no data intent; the photo is read from the URI that
                // ImageHelper kept when the camera was launched.
                if (ImageHelper.imageUri == null) {
                    Log.d("", "URI is null")
                    return
                }
                val bitmapImage = ImageHelper.uriToImage(ImageHelper.imageUri!!)

                if (bitmapImage != null && faAnswer != null) {
                    val faImage = FAImage()
                    faImage.imageId = "${sharedPrefs.getValue(
                        sharedPrefs.keyUserName,
                        "imageId"
                    )}-${System.currentTimeMillis()}-${faImage.imageId}"
                    faImage.path =
                        saveImage(assignmentID!!, "${faImage.imageId}.jpg", bitmapImage).absolutePath
                    faImage.createOrUpdate()
                    faAnswer!!.faImage.add(faImage)
                    faAnswer!!.createOrUpdate()
                    updateResult = true
                    updatePhotoListAdapter(faAnswer)

                    // The temporary camera URI is released only after its bitmap has been copied
                    // into the assignment's file.
                    ImageHelper.deleteUriFromMemory(ImageHelper.imageUri!!)
                } else {
                    Log.d("", "Bitmap is null")
                }
            } else {
                super.onActivityResult(requestCode, resultCode, data)
            }
        }
    }

    override fun deletePhotoOnClickListener(v: View, faImage: FAImage) {
        val deleteMessageDialog = AlertDialogUtility(this)

        deleteMessageDialog.alertConfirmMessage(
            R.string.Photo_alertTitle_notice, R.string.Photo_alertBody_remove, null, null, null,
            object : AlertDialogUtility.AlertCallBack {
                override fun confirmAlertOnBottomClick(confirm: Boolean) {
                    if (confirm) {
                        // The file is removed only for a non-empty path; the Realm row is deleted
                        // either way.
                        faImage.path?.let { path ->
                            if (path.isNotEmpty()) {
                                deleteFileFromDB(File(path))
                            }
                        }

                        FAImage().delete { equalTo("imageId", faImage.imageId) }
                        // The answer is queried again because the deletion changes its image list,
                        // and the fresh copy feeds the grid.
                        faAnswer = FAAnswer().queryFirst { equalTo("answerId", faAnswer?.answerId) }
                        updateResult = true
                        updatePhotoListAdapter(faAnswer)
                    }
                }
            })
    }

    override fun editPhotoOnClickListener(v: View, faImage: FAImage) {
        val intent = Intent(this, PhotoDetailViewActivity::class.java)
        intent.putExtra("ImageID", faImage.imageId)
        intent.putExtra("AssignmentID", assignmentID!!)
        // Set before launching because the detail screen may change the image; onRestart picks up
        // those changes when this screen returns.
        updateResult = true
        startActivity(intent)
    }

    override fun onRestart() {
        super.onRestart()
        // Re-reads the answer by id so any edits made while this activity was stopped are shown;
        // with no answer the refresh is skipped.
        faAnswer = FAAnswer().queryFirst { equalTo("answerId", faAnswer?.answerId) }
        updatePhotoListAdapter(faAnswer)
    }

    /**
     * Rebuilds the whole model list from the answer each time, skipping null images and passing
     * null as the second PhotoModelView value, then hands it to the adapter; a null answer leaves
     * the grid unchanged.
     */
    fun updatePhotoListAdapter(answer: FAAnswer?) {
        answer?.let {
            photoModelViewList.clear()

            answer.faImage.forEach {
                it?.let { image ->
                    photoModelViewList.add(PhotoModelView(image, null))
                }
            }
            photoListViewAdapter!!.setImageAdapterList(photoModelViewList)
        }
    }

    /**
     * onBackClicked may already set the result and finish; super then runs as well, so the result
     * is in place before the activity closes.
     */
    override fun onBackPressed() {
        this.onBackClicked()
        super.onBackPressed()
    }

    private fun onBackClicked() {
        this.questionId?.let {
            FAQuestion().queryFirst {
                equalTo("questionID", it)
            }?.let {
                val intent = Intent()
                intent.putExtra("questionId", it.questionID)
                // The caller gets the questionId with RESULT_OK when something changed and 0
                // otherwise; if the question no longer exists, no result is set and finish is not
                // called here.
                setResult(if (updateResult) RESULT_OK else 0, intent)
                finish()
            }
        }
    }

}
