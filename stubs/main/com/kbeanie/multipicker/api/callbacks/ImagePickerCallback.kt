/* Stand-in for the multipicker library (not served by any registry): the picker's callback. */
package com.kbeanie.multipicker.api.callbacks

import com.kbeanie.multipicker.api.entity.ChosenImage

interface ImagePickerCallback {
    fun onImagesChosen(images: List<ChosenImage>?)
    fun onError(error: String?)
}
