/* Stand-in for the multipicker library (not served by any registry): a picked image's file. */
package com.kbeanie.multipicker.api.entity

/**
 * Holds only the path; the library's ChosenImage also carries thumbnails and dimensions.
 */
class ChosenImage(val originalPath: String)
