/*
 * Reacts to a change on one editor image widget. A widget without an image URL has its path
 * dropped from the fragment's pending path list. A widget with a URL has that URL recorded as
 * removed. The fragment is redrawn in both cases.
 */
package cz.jalmevel.cityguide.fragment

import cz.jalmevel.cityguide.widget.IImagePicker2Delegate
import cz.jalmevel.cityguide.widget.ImagePickWidget2

class PickerPhotoChangedDelegate(private val widget: ImagePickWidget2, private val fragment: EditorItemFragment, private val path: String, private val url: String, private val index: Int): IImagePicker2Delegate {

	override fun photoChanged(path: String?, thumbnailPath: String?) {
		// Example: with 3 item photos and 1 removed URL, widget index 4 maps to path index 4 - 3 +
		// 1 = 2.
		if (widget.imageUrl == null) {
			// local image: map the widget index to its position in imagePickerPaths
			fragment.imagePickerPaths.removeAt(index - (fragment.item?.photos?.size ?: 0) + fragment.removedImageUrls.size)
		} else {
			fragment.removedImageUrls.add(widget.imageUrl!!)
		}
		fragment.showData()
	}
}
