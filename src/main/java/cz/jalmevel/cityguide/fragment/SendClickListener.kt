/*
 * Click listener that runs the given send action on each click, whatever view was clicked.
 */
package cz.jalmevel.cityguide.fragment

import android.view.View

class SendClickListener(private val send: () -> Unit) : View.OnClickListener {

	override fun onClick(v: View?) {
		send.invoke()
	}
}
