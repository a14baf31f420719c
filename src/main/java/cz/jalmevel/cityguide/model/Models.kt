/*
 * Defines the dashboard settings and the city database's sections. TikXml reads SectionBrief and
 * Category from XML. Each section element nests its child sections and its category elements, so
 * the sections form a tree.
 */
package cz.jalmevel.cityguide.model

import com.tickaroo.tikxml.annotation.Attribute
import com.tickaroo.tikxml.annotation.Element
import com.tickaroo.tikxml.annotation.TextContent
import com.tickaroo.tikxml.annotation.Xml
import java.io.Serializable

/**
 * Dashboard layout defaults: the paddings start at zero, and dashboardTileType 4 picks the V6
 * tiles by the mapping on that field.
 */
class Dashboard {
    var itemBackgroundPadding = 0
    var itemImagePadding = 0
    var maxColumns = 4
    /** 1: V3, 2: V4, 3: V5, 4: V6 tiles. */
    var dashboardTileType = 4
    var dashboardTileMinWidthDp = 100
    var dashboardTileMinHeightDp = 100
}

data class DefaultLocation(val latitude: Double, val longitude: Double, val useUserLocation: Boolean)

/** A section of the city database, with its child sections. */
@Xml(name = "section")
data class SectionBrief(
    @Attribute val guid: Long?,
    @Attribute val title: String?,
    @Attribute val url: String?,
    @Attribute(name = "icon") val iconUrl: String?,
    @Element(name = "section") val children: List<SectionBrief>?,
    @Element(name = "category") val categoryList: List<Category>?
) : Serializable {
    /** Category key to label, for editor sections. */
    val categories get() = categoryList?.associateTo(HashMap()) { (it.key ?: "") to (it.label ?: "") }

    /**
     * Data class copy is shallow, so the clone shares the children and categoryList lists with the
     * original.
     */
    fun clone() = copy()
}

@Xml(name = "category")
data class Category(@Attribute val key: String?, @TextContent val label: String?) : Serializable

/** The type argument of the editor items mediator's base class. */
class SectionFull
