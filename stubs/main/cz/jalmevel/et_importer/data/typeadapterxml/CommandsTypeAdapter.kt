/*
 * Stand-in for the et_importer library (not served by any registry): the TikXml type adapter of
 * <commands name="value" .../>, handing each command to onCommand.
 */
package cz.jalmevel.et_importer.data.typeadapterxml

import com.tickaroo.tikxml.TikXmlConfig
import com.tickaroo.tikxml.typeadapter.TypeAdapter
import com.tickaroo.tikxml.XmlReader
import com.tickaroo.tikxml.XmlWriter
import cz.jalmevel.et_importer.data.model.Commands

class CommandsTypeAdapter(private val onCommand: (String, String) -> Unit) : TypeAdapter<Commands> {
    override fun fromXml(reader: XmlReader, config: TikXmlConfig): Commands {
        val values = LinkedHashMap<String, String>()
        while (reader.hasAttribute()) values[reader.nextAttributeName()] = reader.nextAttributeValue()
        values.forEach { (name, value) -> onCommand(name, value) }
        return Commands(values)
    }

    override fun toXml(writer: XmlWriter, config: TikXmlConfig, value: Commands?, overridingXmlElementTagName: String?) {
        writer.beginElement(overridingXmlElementTagName ?: "commands")
        value?.values?.forEach { (name, v) -> writer.attribute(name, v) }
        writer.endElement()
    }
}
