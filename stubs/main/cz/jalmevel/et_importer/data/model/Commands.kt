/*
 * Stand-in for the et_importer library (not served by any registry): the database's <commands>
 * element, name to value.
 */
package cz.jalmevel.et_importer.data.model

class Commands(val values: Map<String, String>)
