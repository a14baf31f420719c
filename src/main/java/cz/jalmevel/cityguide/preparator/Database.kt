package cz.jalmevel.cityguide.preparator

/**
 * Compile-time constant, so it is usable in annotations and other const expressions.
 */
const val DB_VERSION = 41
