/*
 * Pairs a field key and label with current and incoming values and a status string.
 */
package fr.pelnerex.app

data class MunitionMergePanelRow(
    val field: String,
    val label: String,
    val current: Any?,
    val incoming: Any?,
    val status: String,
)
