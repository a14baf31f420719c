/*
 * Puts a picked image path at slot i of the fragment's path list, replacing any path already
 * there.
 */
package cz.jalmevel.cityguide.fragment

class ImagesChosenAction(private val callback: ImagesChosenCallback) : (Int, String) -> Unit {
	override fun invoke(i: Int, path: String) {
		// Example: with size 2, i = 1 removes and reinserts at index 1, while i = 2 appends; add
		// still needs i ≤ size.
		if (callback.fragment.imagePickerPaths.size > i) {
			callback.fragment.imagePickerPaths.removeAt(i)
		}
		callback.fragment.imagePickerPaths.add(i, path)
	}
}
