/*
 * Gives the database schema version and maps the XML root to a tree of city sections, which can be
 * searched by guid.
 */
package cz.jalmevel.cityguide.preparator

import com.tickaroo.tikxml.annotation.Element
import com.tickaroo.tikxml.annotation.Xml
import cz.jalmevel.cityguide.model.SectionBrief

const val DB_VERSION = 41

/** The city database: its root sections. */
@Xml(name = "database")
data class Database(@Element(name = "section") val sections: List<SectionBrief>?) {
    /**
     * Depth-first search that tests each section before its children and returns the first match.
     * It returns null if the list is null or nothing matches.
     */
    fun findSection(guid: Long, among: List<SectionBrief>? = sections): SectionBrief? =
        among?.firstNotNullOfOrNull { if (it.guid == guid) it else findSection(guid, it.children) }
}
