package fr.pelnerex.app

/**
 * Visibilité des champs du wizard, évaluée à partir de [WizardSchema.fieldVisibility].
 *
 * @param relevantFields champs critères retenus pour le verdict. Un champ critère
 *   absent de cet ensemble, et qui ne garde aucun champ retenu, est masqué.
 *   Null = pas de restriction.
 */
class WizardVisibility(
    kind: String,
    usage: String = "",
    modeRep: String = "",
    alim: String = "",
    armType: String = "",
    calibreLanceSelonCanon: Boolean = false,
    blancheMain: String = "",
    couteauLame: String = "",
    chargeurMonte: Boolean = false,
    poigneeGarde: Boolean = false,
    coteDentele: Boolean = false,
    procedeSet: Boolean = false,
    coupeDidactique: Boolean = false,
    private val relevantFields: Set<String>? = null,
) {
    /**
     * Keys must match the schema's field ids exactly, including "arm_category_functionnelle",
     * which is fed from `usage`. An empty string or false stands for an unanswered choice.
     */
    private val inputs: Map<String, Any?> = mapOf(
        "kind" to kind,
        "arm_type" to armType,
        "arm_category_functionnelle" to usage,
        "mode_repetition" to modeRep,
        "systeme_alimentation" to alim,
        "calibre_lance_selon_canon" to calibreLanceSelonCanon,
        "blanche_main" to blancheMain,
        "couteau_lame" to couteauLame,
        "chargeur_monte" to chargeurMonte,
        "poignee_garde" to poigneeGarde,
        "cote_dentele" to coteDentele,
        "procede_set" to procedeSet,
        "coupe_didactique" to coupeDidactique,
    )
    /**
     * Evaluated once, at construction. Changed answers need a new instance, because later reads
     * never recompute this map.
     */
    private val vis: Map<String, Boolean> = WizardSchema.fieldVisibility(inputs)

    /** Champ visible selon la grille du schéma, restreint aux champs pertinents si fournis. */
    fun isVisible(id: String): Boolean {
        // An id absent from the grid gives null, which fails the `true` test, so unknown ids are
        // hidden. The relevance filter below can only hide more fields, never reveal one the grid
        // hides.
        if (vis[id] != true) return false
        // Un champ critère est masqué s'il n'est pas retenu et ne garde aucun champ
        // retenu. Un champ non-critère reste visible dans tous les cas.
        val keep = relevantFields ?: return true
        // Only criterion fields are filtered. Any other visible field stays visible even when
        // `relevantFields` is empty.
        if (!WizardSchema.emitsCriterion(id)) return true
        // A criterion that gates a retained field stays visible even when it is not retained
        // itself. Otherwise the retained field could never be reached.
        return id in keep || WizardSchema.gatesRelevantField(id, keep)
    }

    val showArmTypeSubpick: Boolean get() = isVisible("arm_type_subpick")

    // Groupe canon : suit la visibilité de canon_calibre.
    val showCanons: Boolean get() = isVisible("canon_calibre")

    val showCanonCalibre: Boolean get() = isVisible("canon_calibre")
    val showCanonPercussion: Boolean get() = isVisible("canon_percussion")
    val showCanonType: Boolean get() = isVisible("canon_type")
    val showCanonMm: Boolean get() = isVisible("canon_mm")

    val showModeRepetition: Boolean get() = isVisible("mode_repetition")
    val showMecanisme: Boolean get() = isVisible("mecanisme")
    val showAlimentation: Boolean get() = isVisible("systeme_alimentation")

    // Capacité du chargeur : portée par la visibilité de systeme_alimentation.
    val showCapaciteChargeur: Boolean get() = isVisible("systeme_alimentation")

    val showLongueurTotale: Boolean get() = isVisible("longueur_totale")
    val showEnergieJ: Boolean get() = isVisible("energie_j")

    val showPyrotechnique: Boolean get() = isVisible("pyrotechnique")

    val showPoincon: Boolean get() = isVisible("poincon")

    val showAnneeModele: Boolean get() = isVisible("annee_modele")
    val showDeriveeAuto: Boolean get() = isVisible("derivee_automatique")
    val showVersionModernisee: Boolean get() = isVisible("version_modernisee")
    val showSystemeMecanique: Boolean get() = isVisible("systeme_mecanique")

    val showReductible60cm: Boolean get() = isVisible("longueur_reductible_60cm")

    val showArmCategoryFunc: Boolean get() = isVisible("arm_category_functionnelle")

    val showProcedeNeutralisation: Boolean get() = isVisible("procede_neutralisation")

    val showCoupeDidactique: Boolean get() = isVisible("coupe_didactique")

    val showArmeBlanche: Boolean get() = isVisible("arme_blanche")

    val showAerosolCapacity: Boolean get() = isVisible("aerosol_capacity")

    val showImpulsionElecMode: Boolean get() = isVisible("impulsion_elec_mode")

    val showUsageSpecifique: Boolean get() = isVisible("usage_specifique")

    val showNominativeOptions: Boolean get() = isVisible("nominative_options")

    val showApparenceArmeAutomatique: Boolean get() = isVisible("apparence_arme_automatique")

    val showTransformableOutillageCourant: Boolean get() = isVisible("transformable_outillage_courant")

    val showCoupPoingAmericainIntegre: Boolean get() = isVisible("coup_poing_americain_integre")

    val showCdpAnterieur1946: Boolean get() = isVisible("cdp_anterieur_1946")

    val showSerialNumber: Boolean get() = isVisible("serial_number")

    val showRepliqueHistorique: Boolean get() = isVisible("replique_historique")

    val showPoudreNoire: Boolean get() = isVisible("poudre_noire")

    val showModifie22: Boolean get() = isVisible("modifie_22")

    val showDateAcquisition: Boolean get() = isVisible("date_acquisition")

    val showDateDeclaration: Boolean get() = isVisible("date_declaration")

    val showDateFabricationOuImport: Boolean get() = isVisible("date_fabrication_ou_import")

    val showManufacturer: Boolean get() = isVisible("manufacturer")

    /**
     * Gates are evaluated on the raw inputs, not on `vis` or `relevantFields`. Restricting
     * relevant fields therefore never changes this value or `blockingGate`.
     */
    val defenseEpauleSansMode: Boolean get() = WizardSchema.gateActive(inputs, "defense_epaule_sans_mode")

    // Vrai si une porte bloquante du schéma est active pour ces entrées.
    val blockingGate: Boolean get() = WizardSchema.blockingGateActive(inputs)
}
