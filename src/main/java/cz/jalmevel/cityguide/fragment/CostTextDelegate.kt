/*
 * Edit-text delegate that takes no action after the text changes.
 */
package cz.jalmevel.cityguide.fragment

import cz.jalmevel.et_kutils.widgetBase.widgets.IEditTextDelegate

class CostTextDelegate : IEditTextDelegate {
    override fun afterTextChanged(text: String, valid: Boolean) {
    }
}
