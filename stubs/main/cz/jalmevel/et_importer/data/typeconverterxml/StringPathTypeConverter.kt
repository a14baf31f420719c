/*
 * Stand-in for the et_importer library (not served by any registry): the TikXml String converter
 * that passes every string value read through intercept.
 */
package cz.jalmevel.et_importer.data.typeconverterxml

import com.tickaroo.tikxml.TypeConverter
import okhttp3.OkHttpClient

class StringPathTypeConverter(val httpClient: OkHttpClient, private val intercept: (String?) -> String) : TypeConverter<String> {
    override fun read(value: String?): String = intercept(value)
    override fun write(value: String?): String? = value
}
