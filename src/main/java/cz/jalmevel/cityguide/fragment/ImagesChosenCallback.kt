/*
 * Picker callback that passes the fragment's picked key and the first chosen image's original path
 * to ImagesChosenAction, then redraws the fragment.
 */
package cz.jalmevel.cityguide.fragment

import com.kbeanie.multipicker.api.callbacks.ImagePickerCallback
import com.kbeanie.multipicker.api.entity.ChosenImage
import cz.jalmevel.et_kutils.lets

class ImagesChosenCallback(val fragment: EditorItemFragment) : ImagePickerCallback {

	override fun onImagesChosen(images: List<ChosenImage>?) {
		// Either value may be null, from no picked key or from an empty or null image list.
		lets(fragment.pickedKey, images?.firstOrNull()?.originalPath, ImagesChosenAction(this))
		// This redraw runs even when no image was chosen.
		fragment.showData()
	}

	override fun onError(error: String?) {
	}
}
