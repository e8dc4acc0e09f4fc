/*
 * Builds a classification form from a schema and keeps its answers in a snapshot state map of
 * strings plus a list of barrel entries. Keyed effects derive more state from those answers:
 * percussion and functional category come from the calibre index, shotgun or rifle from hunting
 * gauges, and the server supplies relevant fields and nominative options. Coherence findings are
 * computed locally against the server rules, and the field ids and canon indices they flag are
 * highlighted. The classify button builds a profile from the visible fields and passes it to the
 * view model, and the result can then be reported together with a portable copy of the form. A
 * switch composable toggles this screen against the classic one, and a helper writes a picked
 * nominative option back into the answers.
 */
package fr.pelnerex.app

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import kotlinx.coroutines.delay
import java.time.LocalDate

// Assistant de classement data-driven : le formulaire est construit depuis WizardSchema /
// WizardRenderer.
@Composable
fun ArmManualScreenV2(
    vm: AppViewModel,
    onBack: () -> Unit,
    onResult: ((Map<String, Any?>) -> Unit)? = null,
    resumeState: Map<String, Any?>? = null,
) {
    // Keyed on Unit, so this runs once each time the screen enters composition. It loads the
    // reference data and clears any earlier classification, so a stale result is not shown over a
    // fresh form.
    LaunchedEffect(Unit) {
        vm.ensureCalibres()
        vm.ensureCoherenceRules()
        vm.ensureCalibreIndex()
        vm.classifyResult = null
    }
    // Au demarrage, si un etat portable est fourni, on le restaure ; sinon formulaire vierge.
    val hydrated = remember {
        // The remember has no key, so resumeState is read only on first composition and later
        // changes to it are ignored. In the returned pair, first holds the field answers and
        // second the canon list.
        resumeState?.let { fromPortableWizardState(it) }
    }
    val donnee = remember {
        // The date defaults to today in ISO form (for example 2024-03-01). Restored answers are
        // copied in afterwards, so a restored legal_date overrides it.
        val m = mutableStateMapOf("legal_date" to LocalDate.now().toString())
        hydrated?.first?.let { s -> s.forEach { (k, v) -> m[k] = v } }
        m
    }
    val canons: SnapshotStateList<CanonEntry> = remember {
        val list = hydrated?.second
        // An absent or empty restored list still yields one blank CanonEntry, so the canon group
        // always has at least one row to edit.
        if (!list.isNullOrEmpty()) mutableStateListOf(*list.toTypedArray())
        else mutableStateListOf(CanonEntry())
    }
    val scroll = rememberScrollState()
    // Empty when no kind is chosen; several effects below treat a blank kind as nothing to do.
    val kind = donnee["wizard_kind"] ?: ""
    // Retour : ferme d'abord le resultat, sinon quitte l'ecran.
    BackHandler {
        // Back first dismisses a shown result, and only a second back with no result leaves the
        // screen.
        if (vm.classifyResult != null) vm.classifyResult = null else onBack()
    }

    // Percussion deduite du calibre quand elle n'est pas renseignee.
    LaunchedEffect(canons.map { it.calibre }, vm.calibreIndex) {
        // With an empty index no lookup can succeed. The effect waits for the index key to change
        // and then reruns.
        if (vm.calibreIndex.isEmpty()) return@LaunchedEffect
        canons.forEachIndexed { i, c ->
            if (c.calibre.isNotBlank() && c.percussion.isBlank()) {
                val detected = lookupCalibre(vm.calibreIndex, c.calibre)?.percussion
                // Only a blank percussion is filled, so a value the user typed is never
                // overwritten. Only percussion changes, not calibre, so the calibre key list stays
                // the same and this write does not restart the effect.
                if (detected != null) canons[i] = c.copy(percussion = detected)
            }
        }
    }

    // Champs pertinents fournis par le serveur ; null = tous.
    var relevant by remember { mutableStateOf<Set<String>?>(null) }
    LaunchedEffect(kind, donnee["arm_category_functionnelle"], donnee["mode_repetition"],
        donnee["mecanisme"], donnee["systeme_alimentation"], donnee["wizard_blanche_main"],
        donnee["wizard_couteau_lame"], donnee["cote_dentele"], donnee["legal_date"]) {
        // Without a kind no server query is made; null relevant means every field is treated as
        // relevant.
        if (kind.isBlank()) { relevant = null; return@LaunchedEffect }
        // This works as a debounce: if any key changes within 250 ms, the effect is cancelled and
        // relaunched, so only the last state reaches the server.
        delay(250)
        // cote_dentele is sent as the Boolean true only when the stored string is exactly "true".
        // A blank date is sent as null.
        relevant = vm.api.relevantFields(mapOf(
            "kind" to kind,
            "arm_category_functionnelle" to (donnee["arm_category_functionnelle"] ?: ""),
            "mode_repetition" to (donnee["mode_repetition"] ?: ""),
            "mecanisme" to (donnee["mecanisme"] ?: ""),
            "systeme_alimentation" to (donnee["systeme_alimentation"] ?: ""),
            "blanche_main" to (donnee["wizard_blanche_main"] ?: ""),
            "couteau_lame" to (donnee["wizard_couteau_lame"] ?: ""),
            "cote_dentele" to (donnee["cote_dentele"] == "true"),
        ), donnee["legal_date"]?.takeIf { it.isNotBlank() })
    }

    // Categorie fonctionnelle auto-detectee d'apres les calibres (sauf choix explicite de
    // l'utilisateur) ; retiree si elle avait ete posee automatiquement et ne s'applique plus.
    LaunchedEffect(canons.map { it.calibre }, vm.calibreIndex) {
        if (vm.calibreIndex.isEmpty()) return@LaunchedEffect
        var detectedAcf: String? = null
        var anyBlanc = false
        for (c in canons) {
            if (c.calibre.isBlank()) continue
            val info = lookupCalibre(vm.calibreIndex, c.calibre) ?: continue
            if (info.isBlanc) anyBlanc = true
            // The first canon, in list order, whose calibre carries an acf decides the result;
            // later canons cannot replace it.
            if (info.acf != null && detectedAcf == null) detectedAcf = info.acf
        }
        // If no calibre names a category but at least one is a blank calibre, alarme_signalisation
        // is used. For example, a single blank calibre with no acf gives alarme_signalisation.
        val acf = detectedAcf ?: if (anyBlanc) "alarme_signalisation" else null
        // Only these three categories are set automatically. Any other detected value, or none,
        // falls to the else branch.
        if (acf != null && acf in setOf("alarme_signalisation", "arme_spectacle", "lanceur_balles_caoutchouc")) {
            // Replaces only its own earlier auto-set value; never a category already filled in, or
            // one the user or a nominative option has chosen, which is flagged by `_acf_user_toggled`.
            if (((donnee["arm_category_functionnelle"] ?: "").isBlank() || donnee["_acf_auto_set"] == "true") &&
                donnee["_acf_user_toggled"] != "true") {
                donnee["arm_category_functionnelle"] = acf
                // This marker lets a later run of the effect replace or clear the value, because
                // it knows the value was set automatically.
                donnee["_acf_auto_set"] = "true"
            }
        } else if (donnee["_acf_auto_set"] == "true") {
            // The category is cleared only when it was set automatically, so a category the user
            // picked survives a calibre change.
            donnee["arm_category_functionnelle"] = ""
            donnee["_acf_auto_set"] = ""
        }
    }

    // Arme d'epaule : fusil si un calibre est une jauge de chasse, sinon carabine.
    LaunchedEffect(canons.map { it.calibre }, kind, vm.chasseGauges) {
        if (kind != "epaule") return@LaunchedEffect
        // With no calibre entered, the current subpick is left untouched.
        if (canons.any { it.calibre.isNotBlank() }) {
            // If the server gauge list is empty, the built-in defaults are used, so detection
            // still works before that list loads.
            val gauges = vm.chasseGauges.ifEmpty { DEFAULT_CHASSE_GAUGES }
            val subpick = if (canons.any { isChasseGauge(it.calibre, gauges) }) "fusil" else "carabine"
            // The map is written only when the value differs, which avoids a needless state change
            // on every calibre edit.
            if (donnee["arm_type_subpick"] != subpick) donnee["arm_type_subpick"] = subpick
        }
    }

    // Options nominatives (serveur).
    var nominative by remember { mutableStateOf<List<ApiClient.NominativeOption>>(emptyList()) }

    // Lancee selon le canon : derivee du calibre.
    val lanceeAny = remember(canons.map { it.calibre }, vm.calibreIndex) {
        // True when any canon's calibre is listed as lanceSelonCanon. Unknown or blank calibres
        // count as false.
        canons.any { c ->
            c.calibre.isNotBlank() && (lookupCalibre(vm.calibreIndex, c.calibre)?.lanceSelonCanon == true)
        }
    }
    // This is recomputed on every composition from the current answers, lanceAny and the relevant
    // set.
    val vis = visibilityFromState(donnee, lanceeAny, relevant)
    LaunchedEffect(kind,
            donnee["arm_type_subpick"], donnee["mode_repetition"], donnee["mecanisme"],
            donnee["arm_category_functionnelle"], donnee["systeme_alimentation"],
            donnee["wizard_blanche_main"], donnee["legal_date"]) {
        // Hidden options or a blank kind clear the list right away, without a server call.
        if (!vis.isVisible("nominative_options") || kind.isBlank()) { nominative = emptyList(); return@LaunchedEffect }
        // This debounces like the relevant-fields query, with a 300 ms wait before calling.
        delay(300)
        // For handguns the subtype comes from the feed system: barillet gives revolver and
        // anything else gives pistolet. Other kinds use the stored subpick.
        val subpick = if (kind == "poing") {
            if (donnee["systeme_alimentation"] == "barillet") "revolver" else "pistolet"
        } else donnee["arm_type_subpick"] ?: ""
        nominative = try {
            vm.api.nominativeOptions(
                sousType = subpick.takeIf { it.isNotBlank() }, kind = kind,
                mode = donnee["mode_repetition"]?.takeIf { it.isNotBlank() },
                mecanisme = donnee["mecanisme"]?.takeIf { it.isNotBlank() },
                categorie = donnee["arm_category_functionnelle"]?.takeIf { it.isNotBlank() },
                blancheMain = donnee["wizard_blanche_main"]?.takeIf { it.isNotBlank() },
                legalDate = donnee["legal_date"]?.takeIf { it.isNotBlank() },
            )
        } catch (_: Throwable) { return@LaunchedEffect }
    }

    // Champs affiches (la validation de coherence ne porte que sur eux).
    val visibleIds = remember(donnee.toMap(), relevant, lanceeAny) { WizardSchema.displaySections()
        .flatMap { it.fields }.filter { vis.isVisible(it) }.toSet() }
    // Validation de coherence contre les regles du serveur.
    val coherenceFindings = remember(donnee.toMap(), canons.toList(), vm.coherenceRules, vm.calibreIndex, visibleIds) {
        // Without loaded rules there are no findings and no profile is built.
        if (vm.coherenceRules.isEmpty()) emptyList()
        else {
            val profile = buildProfile(kind, donnee.toMap(), canons.toList(), visibleIds).profile
            // Index keys are lowercased and trimmed, and each entry is reduced to its percussion
            // and is_blanc values. This is the lookup shape passed to Coherence.evaluate.
            val index = vm.calibreIndex.mapKeys { it.key.lowercase().trim() }
                .mapValues { (_, v) -> mapOf("percussion" to v.percussion, "is_blanc" to v.isBlanc) }
            Coherence.evaluate(vm.coherenceRules, profile, index)
        }
    }
    // Union of the field ids and canon indices named by all findings; the form and the canon group
    // highlight them.
    val fieldErrorIds = coherenceFindings.flatMap { it.fields }.toSet()
    val coherenceHighlightCanons = coherenceFindings.flatMap { it.canonIndices }.toSet()
    Column(Modifier.fillMaxSize().verticalScroll(scroll).padding(16.dp)) {
        Text("Assistant de classement — formulaire data-driven (β)", fontWeight = FontWeight.Bold,
            style = MaterialTheme.typography.titleMedium)
        Spacer(Modifier.height(8.dp))
        DateFieldFr(
            value = donnee["legal_date"] ?: "",
            onChange = { donnee["legal_date"] = it },
            label = "Date d'évaluation",
        )
        Spacer(Modifier.height(8.dp))
        DropdownKindGrouped("Type d'objet", WizardSchema.kindsGrouped(), kind) { new ->
            if (new != kind) { // changement de type -> reset complet, date conservee
                val date = donnee["legal_date"] ?: ""
                donnee.clear(); donnee["legal_date"] = date; donnee["wizard_kind"] = new
                canons.clear(); canons.add(CanonEntry())
                vm.classifyResult = null
            }
        }
        val desc = WizardSchema.kindDescription(kind)
        if (desc != null) Text(desc, style = MaterialTheme.typography.bodySmall, color = Color(0xFF6B7280), modifier = Modifier.padding(start = 2.dp, top = 4.dp))
        if (kind.isNotBlank()) {
            OutlinedTextField(
                value = donnee["modele"] ?: "",
                onValueChange = { donnee["modele"] = it },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("Modèle") },
                singleLine = true,
            )
        }

        // Formulaire genere depuis le schema.
        WizardForm(donnee, vis, fieldErrorIds,
            { CanonGroupV2(canons, vis, vm.calibres, fieldErrorIds, coherenceHighlightCanons) },
            { AnneeGroupV2(donnee) })

        if (coherenceFindings.isNotEmpty()) {
            Card(Modifier.fillMaxWidth().padding(top = 8.dp),
                colors = CardDefaults.cardColors(containerColor = Color(0xFFFFF4F4)),
                border = BorderStroke(1.dp, Color(0xFFE57373))) {
                Column(Modifier.padding(10.dp)) {
                    Text("⚠️ Incohérences détectées", style = MaterialTheme.typography.bodyMedium, fontWeight = FontWeight.Bold, color = Color(0xFF8B2D2D))
                    // Les messages peuvent contenir du balisage HTML : on le retire.
                    coherenceFindings.forEach { Text("• " + Regex("<[^>]+>").replace(it.message, ""), style = MaterialTheme.typography.bodySmall, color = Color(0xFF8B2D2D)) }
                }
            }
        }

        // Note sur la categorie fonctionnelle posee automatiquement.
        if (donnee["_acf_auto_set"] == "true") {
            // Only two of the three auto categories have a note; arme_spectacle shows none.
            val note = when (donnee["arm_category_functionnelle"]) {
                "lanceur_balles_caoutchouc" -> "(auto-détecté : lanceur de défense d'après le calibre)"
                "alarme_signalisation" -> "(auto-détecté du calibre à blanc)"
                else -> null
            }
            if (note != null) Text(note, style = MaterialTheme.typography.bodySmall, color = Color(0xFF0A7D33))
        }
        // Cartes nominatives — clic = application de l'option.
        if (vis.isVisible("nominative_options") && nominative.isNotEmpty()) {
            NominativeCardsV2(nominative) { opt -> applyNominativeOptionV2(opt, donnee, canons) }
        }

        if (kind.isNotBlank()) {
            // While the gate is blocking, a prompt replaces the button, so classification cannot
            // start.
            if (vis.blockingGate) {
                Text("Précisez la forme (pistolet ou revolver) — ou le mode — pour classer.",
                    color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodyMedium, modifier = Modifier.fillMaxWidth().padding(top = 12.dp))
            } else {
                Button({
                    // The visible set is rebuilt at click time with the same filter as visibleIds,
                    // so the profile matches what is displayed.
                    val fields = WizardSchema.displaySections().flatMap { it.fields }.filter { vis.isVisible(it) }.toSet()
                    val prof = buildProfile(kind, donnee.toMap(), canons.toList(), fields)
                    // A blank model name is replaced by a generic label, and a blank date by
                    // today.
                    val name = (donnee["modele"] ?: "").ifBlank { "(arme personnalisée)" }
                    val d = (donnee["legal_date"] ?: "").ifBlank { LocalDate.now().toString() }
                    // The hints returned with the profile are passed one by one alongside it.
                    vm.classifyArmVirtual(name, prof.profile, d, kind, prof.hints.blancheMain, prof.hints.couteauLame, prof.hints.tranchant, prof.hints.pointes, prof.hints.coupPoingMixte)
                }, enabled = !vm.loading, modifier = Modifier.fillMaxWidth().padding(top = 12.dp)) { Text(if (vm.loading) "Classement…" else "Classer") }
            }
        }
        val result = vm.classifyResult
        if (result != null) {
            Spacer(Modifier.height(12.dp))
            // Plusieurs scenarios : criteres permettant de trancher.
            if (result.scenarios.size > 1 && result.distinguishingCriteria.isNotEmpty()) {
                Text("⚠ ${result.scenarios.size} scénarios possibles — pour trancher : ${result.distinguishingCriteria.joinToString(", ") { WizardSchema.criterionLabel(it) }}",
                    style = MaterialTheme.typography.bodySmall, color = Color(0xFFB45309))
            }
            // Rejected frameworks are listed first, then one card per scenario.
            RejectedCadresSection(result.scenarios)
            result.scenarios.forEach { ScenarioCard(it) }
            // Signalement d'un probleme sur le resultat.
            if (onResult != null) {
                SignalerProblemeButton {
                    val fields = WizardSchema.displaySections().flatMap { it.fields }.filter { vis.isVisible(it) }.toSet()
                    val prof = buildProfile(kind, donnee.toMap(), canons.toList(), fields)
                    // Bundles the result, the profile, the hints and a portable copy of the
                    // current answers and canons into one map for the caller.
                    onResult(buildTicketContext(
                        result.armModelName, donnee["legal_date"] ?: "", result,
                        prof.profile, kind,
                        hints = mapOf(
                            "blanche_main" to prof.hints.blancheMain,
                            "couteau_lame" to prof.hints.couteauLame,
                            "tranchant" to prof.hints.tranchant,
                            "pointes" to prof.hints.pointes,
                            "coup_poing_mixte" to prof.hints.coupPoingMixte,
                        ),
                        portableState = toPortableWizardState(donnee.toMap(), canons.toList())))
                }
            }
        }
        // Bottom padding so the last card can scroll clear of the screen edge.
        Spacer(Modifier.height(48.dp))
    }
}

// Bascule entre l'assistant data-driven et l'ecran classique.
@Composable
fun ArmManualScreenSwitch(
    vm: AppViewModel,
    onBack: () -> Unit,
    onResult: ((Map<String, Any?>) -> Unit)? = null,
) {
    // rememberSaveable keeps the choice across configuration changes, starting on the data-driven
    // form. Switching away removes the V2 composition, so its answers are lost and it restarts
    // blank when shown again.
    var v2 by rememberSaveable { mutableStateOf(true) }
    Box(Modifier.fillMaxSize()) {
        // The classic screen is not given onResult.
        if (v2) ArmManualScreenV2(vm, onBack, onResult)
        else ArmManualScreen(vm, onBack)
        // Drawn after the screen inside the Box, so the badge sits on top of it in the top-right
        // corner.
        Surface(
            onClick = { v2 = !v2 },
            modifier = Modifier.align(Alignment.TopEnd).padding(8.dp),
            shape = RoundedCornerShape(12.dp),
            color = Color(if (v2) 0xFF0D47A1 else 0xFFE0E0E0),
        ) {
            Text(if (v2) "β data-driven" else "classique",
                modifier = Modifier.padding(horizontal = 8.dp, vertical = 4.dp),
                color = if (v2) Color.White else Color(0xFF424242),
                style = MaterialTheme.typography.labelSmall)
        }
    }
}

// Cartes des options nominatives — clic = applique l'option ; criteres a confirmer affiches.
@Composable
private fun NominativeCardsV2(
    options: List<ApiClient.NominativeOption>,
    onPick: (ApiClient.NominativeOption) -> Unit,
) {
    Text("Modèles à vérifier", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleSmall,
        color = Color(0xFF424F66), modifier = Modifier.padding(top = 12.dp, bottom = 4.dp))
    options.forEach { opt ->
        val negative = opt.kind == "exclusion"
        val border = if (negative) Color(0xFFE0B84A) else Color(0xFFB8D4FF)
        // Null parts are dropped before joining, so a missing subcategory leaves no trailing
        // space.
        val cat = listOfNotNull(opt.category, opt.subCategory).joinToString(" ")
        Card(Modifier.fillMaxWidth().padding(vertical = 3.dp).clickable { onPick(opt) },
            colors = CardDefaults.cardColors(containerColor = Color.White),
            border = BorderStroke(1.dp, border)) {
            Column(Modifier.padding(8.dp)) {
                // Uses the image of the first matched arm that has one; with no image, nothing is
                // drawn.
                opt.matchedArms.firstOrNull { it.imageUrl != null }?.imageUrl?.let { url ->
                    AsyncImage(model = url, contentDescription = null,
                        modifier = Modifier.fillMaxWidth().height(110.dp).padding(bottom = 4.dp),
                        contentScale = ContentScale.Fit)
                }
                // At most three models are named, followed by the count of the rest. For example,
                // five models show "A, B, C (+2)".
                Text(opt.models.take(3).joinToString(", ") +
                    (if (opt.models.size > 3) " (+${opt.models.size - 3})" else ""),
                    fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.bodyMedium)
                Text(if (negative) "⚠ sort du cadre" else "→ $cat",
                    fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.labelSmall,
                    color = if (negative) Color(0xFF856404) else Color(0xFF0D47A1),
                    modifier = Modifier.padding(top = 2.dp))
                if (opt.description.isNotBlank()) {
                    // Descriptions longer than 120 characters are cut and end with an ellipsis.
                    Text(opt.description.take(120) + if (opt.description.length > 120) "…" else "",
                        style = MaterialTheme.typography.bodySmall, color = Color(0xFF555F70),
                        modifier = Modifier.padding(top = 3.dp))
                }
                if (opt.criteriaToVerify.isNotEmpty()) {
                    Text("À confirmer : ${opt.criteriaToVerify.joinToString(", ") { WizardSchema.criterionLabel(it) }}",
                        style = MaterialTheme.typography.labelSmall, color = Color(0xFFB45309),
                        modifier = Modifier.padding(top = 3.dp))
                }
            }
        }
    }
}

/**
 * Accepts a real Boolean or the strings "true" and "oui" in any case. Everything else, including
 * null and numbers, is false.
 */
private fun boolish(v: Any?): Boolean = when (v) {
    is Boolean -> v
    is String -> v.lowercase() in setOf("true", "oui")
    else -> false
}

// Applique une option nominative : mappe les applied_criteria vers les champs du formulaire,
// reporte canon_type / calibre sur le premier canon ; les criteria_to_verify sont vides pour
// etre ressaisis.
private fun applyNominativeOptionV2(
    opt: ApiClient.NominativeOption,
    donnee: SnapshotStateMap<String, String>,
    canons: SnapshotStateList<CanonEntry>,
) {
    // Maps each server criterion name to its form field id.
    val c2f = WizardSchema.criterionToFieldId()
    for ((criterion, value) in opt.appliedCriteria) {
        when (criterion) {
            // Criteres sans champ dans le formulaire : ignores ici.
            "projection", "manufacturer", "arme_a_feu_d_epaule", "arme_a_feu_de_poing" -> { }
            "modele" -> donnee["modele"] = value.toString()
            "canon_type" -> if (canons.isEmpty()) canons.add(CanonEntry(canonType = value.toString()))
                else canons[0] = canons[0].copy(canonType = value.toString())
            "calibre" -> if (canons.isEmpty()) canons.add(CanonEntry(calibre = value.toString()))
                else canons[0] = canons[0].copy(calibre = value.toString())
            else -> {
                // A criterion with no mapped field, or a field without render info, is skipped and
                // the loop moves to the next criterion.
                val fieldId = c2f[criterion] ?: continue
                val f = WizardSchema.fieldRender(fieldId) ?: continue
                // Checkbox fields are stored as "true" or an empty string, the same convention the
                // screen reads, for example for cote_dentele.
                donnee[fieldId] = if (f.controlKind == "checkbox") {
                    if (boolish(value)) "true" else ""
                } else value.toString()
                if (fieldId == "arm_category_functionnelle") {
                    // Marks the category as user-chosen so the auto-detect effect never overwrites
                    // it. Clearing the auto flag also stops that effect from blanking it.
                    donnee["_acf_user_toggled"] = "true"; donnee["_acf_auto_set"] = ""
                }
            }
        }
    }
    // This runs after the applied criteria, so a calibre applied above is blanked again if it is
    // also listed to verify. Calibre is cleared on every canon, and other criterion names are
    // ignored here.
    for (crit in opt.criteriaToVerify) {
        when (crit) {
            "calibre" -> for (i in canons.indices) canons[i] = canons[i].copy(calibre = "")
            "poincons" -> donnee["poincon"] = ""
            "annee_modele" -> donnee["annee_modele"] = ""
        }
    }
}
