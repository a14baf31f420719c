/*
 * Stand-in for the multipicker library (not served by any registry): picks one image from the
 * device's gallery through ACTION_PICK; the fragment hands the result to submit().
 */
package com.kbeanie.multipicker.api

import android.content.Intent
import androidx.fragment.app.Fragment
import com.kbeanie.multipicker.api.callbacks.ImagePickerCallback
import com.kbeanie.multipicker.api.entity.ChosenImage
import java.io.File

class ImagePicker(private val fragment: Fragment) {
    private var callback: ImagePickerCallback? = null

    fun setImagePickerCallback(callback: ImagePickerCallback) {
        this.callback = callback
    }

    fun pickImage() = fragment.startActivityForResult(Intent(Intent.ACTION_PICK).setType("image/*"), PICK_IMAGE_DEVICE)

    /** Copies the picked image into the cache and hands its path to the callback. */
    fun submit(data: Intent?) {
        val uri = data?.data ?: return callback?.onError("No image") ?: Unit
        try {
            val file = File.createTempFile("picked", ".jpg", fragment.requireContext().cacheDir)
            // The copy runs on the calling thread in this stub; the multipicker library processes
            // the picked file on a worker thread before calling back.
            fragment.requireContext().contentResolver.openInputStream(uri)!!.use { input -> file.outputStream().use { input.copyTo(it) } }
            callback?.onImagesChosen(listOf(ChosenImage(file.path)))
        } catch (e: Exception) {
            callback?.onError(e.message)
        }
    }

    companion object {
        const val PICK_IMAGE_DEVICE = 3111
    }
}
