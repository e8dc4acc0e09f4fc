/*
 * Defines a closed set of screen values: those without arguments are data objects, and those
 * needing input are data classes whose fields carry it. Because the classes are data types, two
 * instances holding equal fields compare equal.
 */
package fr.pelnerex.app

/**
 * Being sealed, every subclass is declared here, so a `when` over Screen can cover all cases
 * without an else branch.
 */
sealed class Screen {
    data object Landing : Screen()
    data class Results(val query: String) : Screen()
    data object Capture : Screen()
    /**
     * Equality uses both fields, so the same armId with different names gives unequal values.
     */
    data class Fiche(val armId: Int, val name: String) : Screen()
    data object ChangePassword : Screen()
    data object DoctrineQa : Screen()
    data object IdentifyForm : Screen()
    /**
     * The null default lets Manufrance() be built with no query.
     */
    data class Manufrance(val initialQuery: String? = null) : Screen()
    data object ArmesHome : Screen()
    data object AlimentationHome : Screen()
    data object Alimentation : Screen()
    data object ArmManual : Screen()
    data object MunitionsHome : Screen()
    data object MunitionsSearch : Screen()
    data object MunitionManual : Screen()
    data object MunitionIdentify : Screen()
    data object MunitionScanBook : Screen()
    data class MunitionFiche(val munitionId: Int, val name: String) : Screen()
    /**
     * The map values are untyped (Any?), and data-class equality compares the map entries by
     * content.
     */
    data class TicketCreate(val context: Map<String, Any?>, val armName: String) : Screen()
    data class TicketAssistant(val ticketId: Int, val state: Map<String, Any?>) : Screen()
    data class TicketCompare(val ticketId: Int, val context: Map<String, Any?>) : Screen()
    data class TicketDetail(val ticketId: Int) : Screen()
    data class TicketFiche(val ticketId: Int) : Screen()
    data object TicketsList : Screen()
    data object AdminHome : Screen()
    data object AdminCoherenceAudit : Screen()
    data class AdminCoherenceFindings(val checkId: String, val label: String) : Screen()
    data object AdminHuonConflicts : Screen()
    data object AdminLivreAudit : Screen()
    data object AdminRgaDivergence : Screen()
    // Détail d'un bucket de divergence RGA↔moteur
    data class AdminRgaDivergenceBucket(val rga: String, val moteur: String) : Screen()
}
