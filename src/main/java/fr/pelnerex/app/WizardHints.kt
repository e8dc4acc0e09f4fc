package fr.pelnerex.app

/**
 * Indices en entrée du wizard pour les armes blanches.
 */
data class WizardHints(
    val blancheMain: String? = null,
    val couteauLame: String? = null,
    val tranchant: String? = null,
    val pointes: String? = null,
    /** Coup de poing américain mixte ; null = inconnu. */
    val coupPoingMixte: Boolean? = null,
)
