/*
 * Runs the classic classification form for a virtual weapon. Answers live in a state map and
 * barrels in a state list. Every recomposition recomputes visibility, the visible field ids and
 * the server coherence findings from them. Three launched effects do the rest: one loads reference
 * data, one fills derived fields from the calibre index, and one fetches nominative model options
 * after a short delay. Choosing another object kind wipes every answer except the evaluation date.
 * The Classer button builds the profile and hands it to the view model, whose error and result are
 * rendered at the bottom.
 */
package fr.pelnerex.app

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import java.time.LocalDate
import kotlinx.coroutines.delay

// Assistant de classement classique : même schéma et même profil que la V2, avec les dérivations
// du calibre (deriveProfile), sans filtrage serveur des champs pertinents.
@Composable
fun ArmManualScreen(vm: AppViewModel, onBack: () -> Unit) {
    // Keyed on Unit, so this runs once each time the screen enters composition. Clearing
    // classifyResult keeps an earlier result from showing under a fresh form.
    LaunchedEffect(Unit) {
        vm.ensureCalibres()
        vm.ensureCoherenceRules()
        vm.ensureCalibreIndex()
        vm.classifyResult = null
    }
    // The evaluation date starts as today in ISO form (LocalDate.toString gives yyyy-MM-dd).
    val donnee = remember { mutableStateMapOf("legal_date" to LocalDate.now().toString()) }
    // Starts with one empty barrel, so the barrel section never opens empty.
    val canons = remember { mutableStateListOf(CanonEntry()) }
    // An empty kind means nothing is chosen yet. The model field, the Classer button and the
    // nominative fetch all stay off until it is set.
    val kind = donnee["wizard_kind"] ?: ""
    // True if at least one barrel with a non-blank calibre is marked lanceSelonCanon in the index.
    // Blank calibres and calibres missing from the index count as false.
    val lanceeAny = canons.any { c ->
        c.calibre.isNotBlank() && lookupCalibre(vm.calibreIndex, c.calibre)?.lanceSelonCanon == true
    }
    val vis = visibilityFromState(donnee, lanceeAny, null)
    // The same set goes to buildProfile for the findings and for the Classer button.
    val visibleIds = WizardSchema.displaySections().flatMap { it.fields }.filter { vis.isVisible(it) }.toSet()

    // Cohérence du profil contre les règles du serveur (comme la V2).
    val findings = if (vm.coherenceRules.isEmpty()) emptyList() else {
        // Built from snapshots of the map and list on every recomposition, so the findings always
        // match the answers currently on screen.
        val profile = buildProfile(kind, donnee.toMap(), canons.toList(), visibleIds).profile
        // Keys go through normalizeCalibre, as in the derivation effect below, so both lookups use
        // the same key form. Only percussion and is_blanc reach the rules.
        val index = vm.calibreIndex.mapKeys { normalizeCalibre(it.key) }
            .mapValues { (_, v) -> mapOf("percussion" to v.percussion, "is_blanc" to v.isBlanc) }
        Coherence.evaluate(vm.coherenceRules, profile, index)
    }
    // Fields and barrel indices named by any finding are collected so the form and the barrel
    // cards can mark them.
    val errorFields = findings.flatMap { it.fields }.toSet()
    val errorCanons = findings.flatMap { it.canonIndices }.toSet()

    // Dérivations du calibre : à chaque calibre ou type, remplissent les champs vides ou encore
    // pré-remplis (clé → valeur posée) ; une valeur choisie par l'utilisateur reste.
    val prefilled = remember { mutableStateMapOf<String, String>() }
    // The key is built from rid, not the list index, so it does not depend on the barrel's
    // position in the list.
    fun canonKey(c: CanonEntry) = "percussion:${c.rid}"
    // read and write map a derivation key to where the form stores it. arm_type lives under
    // arm_type_subpick, and the functional category under its own key. Any other key is a barrel's
    // percussion; if no barrel matches, read returns empty and write does nothing.
    fun read(key: String) = when (key) {
        "arm_type" -> donnee["arm_type_subpick"]
        "arm_category_functionnelle" -> donnee[key]
        else -> canons.firstOrNull { canonKey(it) == key }?.percussion
    }.orEmpty()
    fun write(key: String, v: String) {
        when (key) {
            "arm_type" -> donnee["arm_type_subpick"] = v
            "arm_category_functionnelle" -> donnee[key] = v
            else -> canons.indexOfFirst { canonKey(it) == key }.takeIf { it >= 0 }?.let { canons[it] = canons[it].copy(percussion = v) }
        }
    }
    // A value equal to the last prefilled one counts as not chosen and reads as empty. E.g. after
    // prefilling 'x', a field still showing 'x' may be replaced, while one the user changed to 'y'
    // is kept.
    fun own(key: String) = read(key).takeIf { it != prefilled[key] }.orEmpty()
    // Reruns when the kind, any barrel's calibre, the barrel count or the index changes. Editing a
    // percussion or the arm type alone does not restart it.
    LaunchedEffect(kind, canons.map { it.calibre }, vm.calibreIndex) {
        // Nothing is derived until the index is loaded; since the index is a key, its arrival
        // restarts the effect.
        if (vm.calibreIndex.isEmpty()) return@LaunchedEffect
        val index = vm.calibreIndex.entries.associate { (k, v) ->
            normalizeCalibre(k) to mapOf("percussion" to v.percussion, "diametre_mm" to v.diametreMm, "is_blanc" to v.isBlanc,
                "arm_category_functionnelle" to v.acf, "is_chasse" to v.isChasse)
        }
        // Only the user's own values go into the profile, so deriveProfile treats prefilled fields
        // as still open.
        val profile = mapOf("wizard_kind" to kind, "arm_type" to own("arm_type"),
            "arm_category_functionnelle" to own("arm_category_functionnelle"),
            "canons" to canons.map { mapOf("calibre" to it.calibre, "percussion" to own(canonKey(it))) })
        // Le diamètre n'a pas de champ dans le formulaire.
        val derived = deriveProfile(profile, index).second.mapNotNull { d ->
            when (d.field) {
                "percussion" -> canonKey(canons[d.canonIndex!!])
                "arm_type", "arm_category_functionnelle" -> d.field
                else -> null
            }?.let { it to d.value.toString() }
        }.toMap().filterKeys { own(it).isEmpty() }
        (prefilled.keys - derived.keys).filter { own(it).isEmpty() }.forEach { write(it, "") }
        // The line above has emptied keys that were prefilled last time, derive nothing now and
        // still hold the prefilled value. Derived values were already restricted to fields the
        // user left empty.
        derived.forEach { (k, v) -> write(k, v) }
        // prefilled is replaced, not merged, so it names exactly the values written by the latest
        // run; own depends on this to tell user values apart.
        prefilled.clear(); prefilled.putAll(derived)
    }

    // Options nominatives du serveur pour le type et les réponses courantes.
    var nominative by remember { mutableStateOf<List<ApiClient.NominativeOption>>(emptyList()) }
    // Refetches when the kind or any answer that narrows the options changes. A key change during
    // the 300 ms delay cancels this run and starts a new one, which debounces typing.
    LaunchedEffect(kind, donnee["arm_type_subpick"], donnee["systeme_alimentation"], donnee["mode_repetition"],
        donnee["mecanisme"], donnee["arm_category_functionnelle"], donnee["wizard_blanche_main"], donnee["legal_date"]) {
        // With no kind chosen or the options block hidden, the list is cleared and no request is
        // made.
        if (kind.isBlank() || !vis.isVisible("nominative_options")) { nominative = emptyList(); return@LaunchedEffect }
        delay(300)
        // For kind 'poing' the sub-type is derived: 'revolver' when systeme_alimentation is
        // 'barillet', otherwise 'pistolet'. Other kinds send arm_type_subpick.
        val subpick = if (kind == "poing") {
            if (donnee["systeme_alimentation"] == "barillet") "revolver" else "pistolet"
        } else donnee["arm_type_subpick"].orEmpty()
        // Blank answers are sent as null rather than as empty strings.
        nominative = try {
            vm.api.nominativeOptions(
                sousType = subpick.ifBlank { null }, kind = kind,
                mode = donnee["mode_repetition"]?.ifBlank { null },
                mecanisme = donnee["mecanisme"]?.ifBlank { null },
                categorie = donnee["arm_category_functionnelle"]?.ifBlank { null },
                blancheMain = donnee["wizard_blanche_main"]?.ifBlank { null },
                legalDate = donnee["legal_date"]?.ifBlank { null },
            )
        } catch (e: ApiClient.UnauthorizedException) {
            // An unauthorized error goes to the view model and empties the list. Any other failure
            // returns early and leaves the previous options on screen.
            vm.handleUnauthorized(e); emptyList()
        } catch (_: Throwable) { return@LaunchedEffect }
    }

    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp)) {
        Text("Assistant de classement — formulaire classique", fontWeight = FontWeight.Bold,
            style = MaterialTheme.typography.titleMedium)
        Spacer(Modifier.height(8.dp))
        DateFieldFr(value = donnee["legal_date"] ?: "", onChange = { donnee["legal_date"] = it }, label = "Date d'évaluation")
        Spacer(Modifier.height(8.dp))
        DropdownKindGrouped("Type d'objet", WizardSchema.kindsGrouped(), kind) { new ->
            if (new != kind) {
                // Only a real change of kind resets the form. The date is kept, all other answers
                // and barrels are dropped, and the old result is cleared, so one kind's answers
                // never carry into another kind's profile.
                val date = donnee["legal_date"] ?: ""
                donnee.clear(); donnee["legal_date"] = date; donnee["wizard_kind"] = new
                canons.clear(); canons.add(CanonEntry())
                vm.classifyResult = null
            }
        }
        if (kind.isNotBlank()) {
            OutlinedTextField(
                value = donnee["modele"] ?: "",
                onValueChange = { donnee["modele"] = it },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("Modèle") },
                singleLine = true,
            )
        }

        WizardForm(donnee, vis, errorFields, {
            canons.forEachIndexed { i, c ->
                Card(
                    colors = CardDefaults.cardColors(containerColor = Color(0xFFF7F7FA)),
                    modifier = Modifier.fillMaxWidth().padding(vertical = 3.dp),
                ) {
                    // CanonColumnContent returns content that is invoked with the card's column
                    // scope as receiver.
                    CanonColumnContent(errorCanons, i, vis, c, vm, errorFields, canons)(this)
                }
            }
            // Adding a barrel changes the calibre list, so the derivation effect runs again.
            TextButton(onClick = { canons.add(CanonEntry()) }) { Text("+ Ajouter un canon") }
        }, { AnneeGroupV2(donnee) })

        if (prefilled.isNotEmpty()) {
            // A barrel key is shown by the barrel's 1-based position; e.g. the second barrel's key
            // reads 'Percussion du canon 2'.
            Text("Pré-rempli d'après le calibre : " + prefilled.entries.joinToString(", ") { (k, v) ->
                val label = if (k.startsWith("percussion:")) "Percussion du canon ${canons.indexOfFirst { canonKey(it) == k } + 1}"
                    else WizardSchema.criterionLabel(k)
                "$label ($v)"
            }, style = MaterialTheme.typography.bodySmall, color = Color(0xFF0A7D33))
        }

        if (findings.isNotEmpty()) {
            Card(Modifier.fillMaxWidth().padding(top = 8.dp),
                colors = CardDefaults.cardColors(containerColor = Color(0xFFFFF4F4)),
                border = BorderStroke(1.dp, Color(0xFFE57373))) {
                Column(Modifier.padding(10.dp)) {
                    Text("⚠️ Incohérences détectées", fontWeight = FontWeight.Bold, color = Color(0xFF8B2D2D),
                        style = MaterialTheme.typography.bodyMedium)
                    findings.forEach {
                        // Every <...> tag is stripped from the message; e.g. '<b>x</b>' shows as
                        // 'x'.
                        Text("• " + Regex("<[^>]+>").replace(it.message, ""), color = Color(0xFF8B2D2D),
                            style = MaterialTheme.typography.bodySmall)
                    }
                }
            }
        }

        if (nominative.isNotEmpty()) {
            Text("Modèles à vérifier", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleSmall,
                modifier = Modifier.padding(top = 12.dp, bottom = 4.dp))
            nominative.forEach { option ->
                val targetCat = listOfNotNull(option.category, option.subCategory).joinToString(" ")
                Card(Modifier.fillMaxWidth().padding(vertical = 3.dp)) {
                    ArmManualCardContent(option, isExcl = option.kind == "exclusion", targetCat)
                }
            }
        }

        if (kind.isNotBlank()) {
            // When visibility reports a blocking gate, a hint replaces the button, so no
            // classification can start.
            if (vis.blockingGate) {
                Text("Précisez la forme (pistolet ou revolver) — ou le mode — pour classer.",
                    color = MaterialTheme.colorScheme.error, modifier = Modifier.padding(top = 12.dp))
            } else {
                // Disabled while vm.loading is set, so a second classification cannot start while
                // one is running.
                Button({
                    // The profile is rebuilt at click time from snapshots, so it carries exactly
                    // the answers and barrels shown when the button is pressed.
                    val prof = buildProfile(kind, donnee.toMap(), canons.toList(), visibleIds)
                    // A blank model falls back to a placeholder name, and a blank date falls back
                    // to today.
                    val name = (donnee["modele"] ?: "").ifBlank { "(arme personnalisée)" }
                    val date = (donnee["legal_date"] ?: "").ifBlank { LocalDate.now().toString() }
                    vm.classifyArmVirtual(name, prof.profile, date, kind, prof.hints.blancheMain, prof.hints.couteauLame,
                        prof.hints.tranchant, prof.hints.pointes, prof.hints.coupPoingMixte)
                }, enabled = !vm.loading, modifier = Modifier.fillMaxWidth().padding(top = 12.dp)) {
                    Text(if (vm.loading) "Classement…" else "Classer")
                }
            }
        }
        vm.error?.let { Text("Erreur : $it", color = MaterialTheme.colorScheme.error) }
        vm.classifyResult?.let { result ->
            Spacer(Modifier.height(12.dp))
            // Rejected frames are listed first, then one card per scenario.
            RejectedCadresSection(result.scenarios)
            result.scenarios.forEach { ScenarioCard(it) }
        }
        Spacer(Modifier.height(48.dp))
    }
}
