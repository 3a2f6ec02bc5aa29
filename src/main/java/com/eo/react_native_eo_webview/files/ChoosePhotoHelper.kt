/*
 * Shows a camera-or-gallery dialog, runs the chosen source once its permission is held, and
 * reports the resulting file path or a cancel to the callback. A camera photo is written to a
 * temporary file whose path is saved before the camera starts. A gallery pick is copied into the
 * cache directory. A permission request leaves its follow-up in the static
 * onRequestPermissionsResult until the host invokes it.
 */
package com.eo.react_native_eo_webview.files

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import com.eo.react_native_eo_webview.R
import java.io.File

/**
 * Lets the user take a photo or pick one from the gallery, after the permission that the source
 * needs, and hands the photo's file path to the callback. The host activity passes its activity
 * results to [onActivityResult] and its permission results to [onRequestPermissionsResult].
 */
class ChoosePhotoHelper private constructor(
    private val activity: Activity,
    private val callback: ChoosePhotoCallback<String>
) {
    /**
     * The path handed to the last callback, or null after a cancel or a failed copy.
     */
    var filePath: String? = null
    /**
     * Saved before the camera starts, because the camera's result is read from this file and not
     * from the returned Intent.
     */
    var cameraFilePath: String? = null

    fun show() {
        val sources = arrayOf(activity.getString(R.string.choose_photo_camera), activity.getString(R.string.choose_photo_gallery))
        AlertDialog.Builder(activity)
            .setTitle(R.string.choose_photo)
            .setItems(sources) { _, which ->
                if (which == 0) {
                    // Index 0 is the camera entry of sources; any other index picks the gallery.
                    withPermission(Manifest.permission.CAMERA) { takePhoto() }
                } else {
                    withPermission(GALLERY_PERMISSION) { pickFromGallery() }
                }
            }
            .setOnCancelListener { callback.onCancel() }
            .show()
    }

    /**
     * Runs the action at once when the permission is held. Otherwise it requests the permission
     * and leaves a handler that checks again on the result, so a denial ends in onCancel.
     */
    private fun withPermission(permission: String, action: () -> Unit) {
        if (ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED) {
            action()
            return
        }
        // The handler clears itself before acting, so it runs only once. Because it lives in the
        // companion, all helpers share it, and a later request replaces a pending one.
        onRequestPermissionsResult = {
            onRequestPermissionsResult = null
            if (ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED) {
                action()
            } else {
                callback.onCancel()
            }
        }
        ActivityCompat.requestPermissions(activity, arrayOf(permission), REQUEST_PERMISSION)
    }

    private fun takePhoto() {
        val file = File.createTempFile("photo_", ".jpg", activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES))
        cameraFilePath = file.absolutePath
        val uri = FileProvider.getUriForFile(activity, activity.packageName + ".fileprovider", file)
        val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
            .putExtra(MediaStore.EXTRA_OUTPUT, uri)
            .addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
        activity.startActivityForResult(intent, REQUEST_CAMERA)
    }

    private fun pickFromGallery() {
        activity.startActivityForResult(Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), REQUEST_GALLERY)
    }

    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Results with other request codes are ignored, so the host may forward all of its
        // activity results here.
        if (requestCode != REQUEST_CAMERA && requestCode != REQUEST_GALLERY) {
            return
        }
        val uri = data?.data
        // Any non-OK result gives null. A camera result uses the saved file, and a gallery result
        // needs a data Uri. For example, RESULT_OK from the gallery with no Uri gives null and
        // then onCancel.
        filePath = when {
            resultCode != Activity.RESULT_OK -> null
            requestCode == REQUEST_CAMERA -> cameraFilePath
            uri != null -> copyToCache(uri)
            else -> null
        }
        if (filePath == null) callback.onCancel() else callback.onChoose(filePath)
    }

    /** A gallery photo is a content Uri: its bytes are copied to a file that has a path. */
    private fun copyToCache(uri: Uri): String? {
        // Every failure, including the exception thrown by !! on a null stream, returns null and
        // so ends in onCancel.
        return try {
            val file = File.createTempFile("picked_", ".jpg", activity.cacheDir)
            activity.contentResolver.openInputStream(uri)!!.use { input ->
                file.outputStream().use { input.copyTo(it) }
            }
            file.absolutePath
        } catch (e: Exception) {
            null
        }
    }

    class Builder(private val activity: Activity) {
        fun asFilePath() = this

        fun build(callback: ChoosePhotoCallback<String>) = ChoosePhotoHelper(activity, callback)
    }

    companion object {
        /**
         * The three codes are distinct, so camera, gallery and permission results can be told
         * apart.
         */
        private const val REQUEST_CAMERA = 7001
        private const val REQUEST_GALLERY = 7002
        private const val REQUEST_PERMISSION = 7003
        private val GALLERY_PERMISSION = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            Manifest.permission.READ_MEDIA_IMAGES
        } else {
            Manifest.permission.READ_EXTERNAL_STORAGE
        }

        /** Set while a permission request of this helper waits for its result. */
        var onRequestPermissionsResult: (() -> Unit)? = null

        fun with(activity: Activity) = Builder(activity)
    }
}
