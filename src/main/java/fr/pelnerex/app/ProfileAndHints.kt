/*
 * Bundles a profile map with nullable values and a WizardHints value.
 */
package fr.pelnerex.app

data class ProfileAndHints(
    val profile: Map<String, Any?>,
    val hints: WizardHints,
)
