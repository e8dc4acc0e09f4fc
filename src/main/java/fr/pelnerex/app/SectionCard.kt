/*
 * Bundles title, description and cta strings with a callback taking no arguments.
 */
package fr.pelnerex.app

data class SectionCard(
    val title: String,
    val description: String,
    val cta: String,
    val onClick: () -> Unit,
)
