/*
 * Collects the parameters of a weapon's feeding system in a form, sends them to the view model for
 * classification, and shows the classification that comes back. Every form field lives in
 * `rememberSaveable` state. The button calls `submit`, which turns blank choices and the capacity
 * text into nulls or an `Int` before calling `vm.classifyFeeding`. The screen then redraws from
 * `vm.loading`, `vm.error` and `vm.feedingResponse`. `FeedingScenariosCards` folds the returned
 * scenarios into one card per category, with a sub-block for each distinct verdict.
 */
package fr.pelnerex.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp

// Référentiels locaux : paires (clé, libellé) affichées dans les dropdowns.
val ARME_CONTEXTES = listOf(
    "" to "— choisir —",
    "arme_poing_B" to "Arme de poing B",
    "arme_epaule_B_C" to "Arme d'épaule B / C",
    "arme_alarme_C12" to "Arme d'alarme (poing) C12",
    "arme_epaule_alarme_C12" to "Arme d'épaule d'alarme C12",
    "arme_neutralisee_C9" to "Arme neutralisée C9 (déclassante)",
    "arme_historique_D" to "Arme historique D (déclassante)",
    "arme_militaire_A2" to "Arme militaire A2 (déclassante)",
)

/**
 * This list has no blank key, so `kind` always holds a real value; its default
 * `"chargeur_amovible"` is the first entry here.
 */
val FEEDING_KINDS = listOf(
    "chargeur_amovible" to "Chargeur amovible",
    "bande" to "Bande",
    "tube" to "Tube (magasin tubulaire)",
    "barillet" to "Barillet (non classé séparément)",
)

/**
 * The blank key stands for "no mode chosen"; `submit` sends it as null rather than as an empty
 * string.
 */
val FEEDING_MODES = listOf(
    "" to "(énumère semi-auto + manuelle)",
    "semi_automatique" to "Semi-automatique",
    "repetition_manuelle" to "Répétition manuelle",
)

/**
 * As with the modes, the blank key is sent as null; the "maudit" case is not a key here but comes
 * from the separate `calibreMaudit` checkbox.
 */
val FEEDING_PERCUSSIONS = listOf(
    "" to "(énumère centrale, annulaire, maudit)",
    "centrale" to "Centrale",
    "annulaire" to "Annulaire",
)

@Composable
fun AlimentationScreen(vm: AppViewModel, onBack: () -> Unit) {
    // `armeContexte` starts blank, so the classify button stays disabled until a context is
    // picked; saveable state keeps every choice across configuration changes.
    var armeContexte by rememberSaveable { mutableStateOf("") }
    var kind by rememberSaveable { mutableStateOf("chargeur_amovible") }
    var capacity by rememberSaveable { mutableStateOf("") }
    var modeRepetition by rememberSaveable { mutableStateOf("") }
    var percussion by rememberSaveable { mutableStateOf("") }
    var calibreMaudit by rememberSaveable { mutableStateOf(false) }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(16.dp)
            .verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Text(
            "Matrice Dupont (alimentation.pdf v06/06/2025).",
            style = MaterialTheme.typography.bodySmall,
        )

        // Each dropdown gets the current key and writes the newly picked key back through its
        // callback.
        DropdownLabeled("Contexte de l'arme", ARME_CONTEXTES, armeContexte) { armeContexte = it }
        DropdownLabeled("Forme du système", FEEDING_KINDS, kind) { kind = it }
        DropdownLabeled("Mode de répétition", FEEDING_MODES, modeRepetition) {
            modeRepetition = it
        }
        DropdownLabeled("Percussion", FEEDING_PERCUSSIONS, percussion) { percussion = it }

        Row(verticalAlignment = Alignment.CenterVertically) {
            // The flag is stored apart from `percussion` and is sent with it; the checkbox does
            // not change the percussion dropdown.
            Checkbox(checked = calibreMaudit, onCheckedChange = { calibreMaudit = it })
            Text("Calibre maudit (5,56 / 7,62×39 / 5,45×39 / 12,7 / 14,5)")
        }
        Text(
            "↑ Bascule la percussion en « maudit » (sous-cas de centrale).",
            style = MaterialTheme.typography.labelSmall,
            modifier = Modifier.padding(start = 8.dp),
        )

        OutlinedTextField(
            value = capacity,
            onValueChange = { v -> if (v.all { it.isDigit() }) capacity = v },
            label = { Text("Capacité réelle (optionnelle)") },
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
            singleLine = true,
            modifier = Modifier.fillMaxWidth(),
        )

        // Blocking the button while `vm.loading` is true prevents a second request from starting
        // before the first has answered.
        val canClassify = !vm.loading && armeContexte.isNotBlank()
        Button(
            onClick = { submit(vm, armeContexte, kind, capacity, modeRepetition, percussion, calibreMaudit) },
            enabled = canClassify,
            modifier = Modifier.fillMaxWidth(),
        ) {
            // The spinner is drawn inside the already disabled button, so it only signals
            // progress.
            if (vm.loading) {
                CircularProgressIndicator(
                    modifier = Modifier.size(20.dp),
                    strokeWidth = 2.dp,
                    color = MaterialTheme.colorScheme.onPrimary,
                )
                Spacer(Modifier.width(12.dp))
                Text("Classement…")
            } else {
                Text("Classer")
            }
        }

        vm.error?.let {
            Text("Erreur : $it", color = MaterialTheme.colorScheme.error)
        }

        // The `when` branches are checked in order: a missing-capacity flag wins even if scenarios
        // are also present, and an empty scenario list shows a short message instead of empty
        // cards.
        vm.feedingResponse?.let { resp ->
            when {
                resp.capacityRequiredMissing -> Card(
                    colors = CardDefaults.cardColors(
                        containerColor = MaterialTheme.colorScheme.errorContainer,
                    ),
                    modifier = Modifier.fillMaxWidth(),
                ) {
                    Column(
                        Modifier.padding(16.dp),
                        verticalArrangement = Arrangement.spacedBy(4.dp),
                    ) {
                        Text(
                            "Capacité réelle manquante ou invalide.",
                            fontWeight = FontWeight.Bold,
                        )
                    }
                }
                resp.scenarios.isEmpty() -> Text("Aucun scénario.")
                else -> FeedingScenariosCards(resp.scenarios)
            }
        }
    }
}

/**
 * Converts the raw form strings into the nullable types `classifyFeeding` takes; it needs no
 * `remember` because it only reads its arguments.
 */
private fun submit(
    vm: AppViewModel,
    armeContexte: String,
    kind: String,
    capacity: String,
    modeRepetition: String,
    percussion: String,
    calibreMaudit: Boolean,
) {
    // Examples: "30" gives 30, "" gives null, and "3000000000" also gives null because it exceeds
    // `Int` range, so an oversized capacity is sent as if absent.
    val capInt = capacity.toIntOrNull()
    vm.classifyFeeding(
        armeContexte = armeContexte,
        kind = kind,
        capacity = capInt,
        modeRepetition = modeRepetition.takeIf { it.isNotBlank() },
        percussion = percussion.takeIf { it.isNotBlank() },
        calibreMaudit = calibreMaudit,
    )
}

@Composable
fun FeedingScenariosCards(scenarios: List<ApiClient.FeedingScenario>) {
    // One distinct verdict inside a category: scenarios with equal `human` text and equal `notes`
    // list share a `Sub`, and `combinations` records every (mode, percussion) pair that produced
    // it.
    data class Sub(
        val human: String,
        val notes: List<String>,
        val combinations: MutableList<Pair<String, String>>,
    )

    data class Group(
        val category: String,
        val subs: MutableList<Sub>,
    )

    // Regroupe les scénarios par catégorie, puis par verdict (texte + notes).
    val groups = mutableListOf<Group>()
    // The linear `firstOrNull` lookups keep categories and verdicts in first-seen order. For
    // example, scenarios (A, "x"), (A, "x"), (B, "y") give group A with one sub holding two
    // combinations, then group B with one. Notes compare as lists, so the same notes in another
    // order form a separate sub.
    for (s in scenarios) {
        val cat = s.result.category
        var catEntry = groups.firstOrNull { it.category == cat }
        if (catEntry == null) {
            catEntry = Group(cat, mutableListOf())
            groups.add(catEntry)
        }
        var subEntry = catEntry.subs.firstOrNull {
            it.human == s.result.human && it.notes == s.result.notes
        }
        if (subEntry == null) {
            subEntry = Sub(s.result.human, s.result.notes, mutableListOf())
            catEntry.subs.add(subEntry)
        }
        subEntry.combinations.add(s.modeRepetition to s.percussion)
    }

    // A plural header is shown only when the scenarios span more than one category; otherwise a
    // single "Verdict" title.
    val header = if (groups.size > 1) "${groups.size} catégories possibles" else "Verdict"

    Text(
        header,
        fontWeight = FontWeight.Bold,
        style = MaterialTheme.typography.titleMedium,
    )
    groups.forEach { group ->
        Card(modifier = Modifier.fillMaxWidth()) {
            Column(
                modifier = Modifier.padding(12.dp),
                verticalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                Text(
                    "Catégorie ${group.category}",
                    fontWeight = FontWeight.Bold,
                    style = MaterialTheme.typography.titleLarge,
                )
                group.subs.forEach { sub ->
                    Column(
                        modifier = Modifier.padding(top = 4.dp),
                        verticalArrangement = Arrangement.Top,
                    ) {
                        Text(sub.human)
                        sub.notes.forEach { note ->
                            Text("• $note", style = MaterialTheme.typography.bodySmall)
                        }
                        // Une seule combinaison vide (mode et percussion) n'apporte rien : on la masque.
                        val single = sub.combinations.singleOrNull()
                        // A lone pair with both parts blank carries no information and is hidden.
                        // For example, [("", "")] shows nothing, [("semi_automatique", "")] shows
                        // one case, and any two pairs always show.
                        val shouldShowCas =
                            sub.combinations.size > 1 ||
                                (single != null && !(single.first.isBlank() && single.second.isBlank()))
                        if (shouldShowCas) {
                            // Blank parts are printed as "—", so ("semi_automatique", "") renders
                            // as "semi_automatique / —"; pairs are joined with " ; ".
                            val cas = sub.combinations.joinToString(" ; ") { (mode, perc) ->
                                val m = if (mode.isBlank()) "—" else mode
                                val p = if (perc.isBlank()) "—" else perc
                                "$m / $p"
                            }
                            Text("Cas : $cas", style = MaterialTheme.typography.labelSmall)
                        }
                    }
                }
            }
        }
    }

}
