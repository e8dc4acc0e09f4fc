/*
 * Holds one canon's fields. rid defaults to System.nanoTime() at construction, and the other
 * fields default to empty strings.
 */
package fr.pelnerex.app

data class CanonEntry(
    val rid: Long = System.nanoTime(),
    val calibre: String = "",
    val percussion: String = "",
    val canonType: String = "",
    val canonMm: String = "",
)
