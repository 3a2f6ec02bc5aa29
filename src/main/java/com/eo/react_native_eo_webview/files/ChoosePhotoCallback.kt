/*
 * ChoosePhotoHelper passes a file path to onChoose, or calls onCancel when no photo results.
 */
package com.eo.react_native_eo_webview.files

/** Receives the photo that the user chose, or hears that none was chosen. */
interface ChoosePhotoCallback<T> {
    fun onChoose(photo: T?)

    fun onCancel()
}
