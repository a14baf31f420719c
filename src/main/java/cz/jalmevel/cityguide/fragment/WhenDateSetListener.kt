/*
 * Takes the date picked in WhenClickListener's dialog and writes it into the shared calendar. It
 * then sets it as formatted text on the edit-text widget whose idString equals the click's key.
 */
package cz.jalmevel.cityguide.fragment

import android.app.DatePickerDialog
import android.widget.DatePicker
import cz.jalmevel.et_kutils.FormatterUtils
import cz.jalmevel.et_kutils.toString
import cz.jalmevel.et_kutils.widgetBase.widgets.EditTextWidget
import java.util.Calendar

class WhenDateSetListener(private val click: WhenClickListener) : DatePickerDialog.OnDateSetListener {

	/**
	 * If no widget matches the key, or the match is not an EditTextWidget, only cal changes.
	 * Otherwise the text is set and the adapter refreshes that widget.
	 */
	override fun onDateSet(view: DatePicker?, year: Int, month: Int, dayOfMonth: Int) {
		click.cal.set(Calendar.YEAR, year)
		// The picker's month is zero-based, the same as Calendar.MONTH, so it is stored unchanged.
		click.cal.set(Calendar.MONTH, month)
		click.cal.set(Calendar.DAY_OF_MONTH, dayOfMonth)
		(click.fragment.w.adapter?.model?.firstOrNull { it.idString == click.key } as? EditTextWidget)?.also { it.setTextValue(click.cal.time.toString(FormatterUtils.FMT_DD_M_YYYY)) }?.also { click.fragment.w.adapter?.updateWidget(it) }
	}
}
