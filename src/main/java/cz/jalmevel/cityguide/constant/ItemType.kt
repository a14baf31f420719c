package cz.jalmevel.cityguide.constant

/** The kind of an editor section's items: a collection (no search or filter) or a market. */
enum class ItemType { SBIRKA, BAZAR }
