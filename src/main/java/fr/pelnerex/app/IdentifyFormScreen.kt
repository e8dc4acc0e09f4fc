/*
 * Collects observed characteristics of an arm: type, repetition mode, percussion, barrel type,
 * mechanism, manufacturer, calibre, three numeric ranges and free text. It sends them as
 * ApiClient.IdentifyFilters through vm.identifyByFilters. Every input is a saveable string in
 * which empty means "not given". The click handler turns blanks into null and parses numbers to
 * Int?, so unset criteria are left out of the filters. The callback given to identifyByFilters
 * opens the results through onOpenFiche, with a heading built by filtersLabel from the same
 * filters. Manufacturer and calibre suggestions are requested from the view model when the screen
 * appears.
 */
package fr.pelnerex.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Pairs of (value put in the filter, label shown). The empty value comes first and stands for "no
 * filter"; it becomes null on submission.
 */
private val FILTER_ARM_TYPES = listOf(
    "" to "— tous —",
    "pistolet" to "Pistolet",
    "revolver" to "Revolver",
    "carabine" to "Carabine",
    "fusil" to "Fusil",
)

/**
 * Same convention: the first element goes into modeRepetition, the second is only displayed.
 */
private val FILTER_MODES = listOf(
    "" to "— tous —",
    "coup_par_coup" to "Coup par coup",
    "repetition_manuelle" to "Répétition manuelle",
    "semi_automatique" to "Semi-automatique",
    "automatique" to "Automatique",
)

@Composable
fun IdentifyFormScreen(vm: AppViewModel, onBack: () -> Unit, onOpenFiche: (String) -> Unit) {
    // With a Unit key this runs each time the screen enters composition. The lists it asks for are
    // read back as vm.calibres and vm.manufacturers by the two autocomplete fields.
    LaunchedEffect(Unit) {
        vm.ensureCalibres()
        vm.ensureManufacturers()
    }
    // Every field, numbers included, is kept as text so rotation preserves the form exactly.
    // Numbers are parsed only on submission.
    var armType by rememberSaveable { mutableStateOf("") }
    var mode by rememberSaveable { mutableStateOf("") }
    var percussion by rememberSaveable { mutableStateOf("") }
    var canonType by rememberSaveable { mutableStateOf("") }
    var mecanisme by rememberSaveable { mutableStateOf("") }
    var manufacturer by rememberSaveable { mutableStateOf("") }
    var calibre by rememberSaveable { mutableStateOf("") }
    var canonMin by rememberSaveable { mutableStateOf("") }
    var canonMax by rememberSaveable { mutableStateOf("") }
    var longMin by rememberSaveable { mutableStateOf("") }
    var longMax by rememberSaveable { mutableStateOf("") }
    var capMin by rememberSaveable { mutableStateOf("") }
    var capMax by rememberSaveable { mutableStateOf("") }
    var query by rememberSaveable { mutableStateOf("") }
    // Mécanismes particuliers : options du schéma de l'assistant.
    val mecanismes = listOf("" to "— tous —") +
        WizardSchema.fieldRender("mecanisme")?.options.orEmpty().filter { it.first.isNotBlank() }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(16.dp)
            .verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Text("Identification par caractéristiques : renseigne ce que tu observes, laisse vide le reste.",
            style = MaterialTheme.typography.bodyMedium)
        DropdownLabeled("Type d'arme", FILTER_ARM_TYPES, armType) { armType = it }
        DropdownLabeled("Mode de répétition", FILTER_MODES, mode) { mode = it }
        DropdownEnum("Percussion", PERCUSSIONS, percussion) { percussion = it }
        DropdownEnum("Type de canon", CANON_TYPES, canonType) { canonType = it }
        // The mechanism options come from WizardSchema with blank values removed, so the only
        // empty choice is "— tous —". If the schema has no mecanisme field, that entry is the only
        // choice.
        DropdownLabeled("Mécanisme", mecanismes, mecanisme) { mecanisme = it }
        AutocompleteField("Fabricant", manufacturer, { manufacturer = it }, vm.manufacturers, Modifier.fillMaxWidth())
        AutocompleteField("Calibre", calibre, { calibre = it }, vm.calibres, Modifier.fillMaxWidth())
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // The text is converted with toIntOrNull on submission. Anything that is not an Int
            // ("12.5", an empty box, a value beyond Int range) becomes null, and that bound is
            // silently dropped.
            NumberField("Canon min (mm)", canonMin, { canonMin = it }, Modifier.weight(1f))
            NumberField("Canon max (mm)", canonMax, { canonMax = it }, Modifier.weight(1f))
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            NumberField("Longueur min (mm)", longMin, { longMin = it }, Modifier.weight(1f))
            NumberField("Longueur max (mm)", longMax, { longMax = it }, Modifier.weight(1f))
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            NumberField("Capacité min", capMin, { capMin = it }, Modifier.weight(1f))
            NumberField("Capacité max", capMax, { capMax = it }, Modifier.weight(1f))
        }
        OutlinedTextField(
            value = query,
            onValueChange = { query = it },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Texte libre (nom, marquage…)") },
            singleLine = true,
        )

        // Dropdown values are only blank-checked because they come from fixed lists. Manufacturer,
        // calibre and free text are trimmed first. Min and max are not compared with each other.
        Button(
            onClick = {
                val filters = ApiClient.IdentifyFilters(
                    armType = armType.ifBlank { null },
                    modeRepetition = mode.ifBlank { null },
                    percussion = percussion.ifBlank { null },
                    canonType = canonType.ifBlank { null },
                    mecanisme = mecanisme.ifBlank { null },
                    manufacturer = manufacturer.trim().ifBlank { null },
                    calibre = calibre.trim().ifBlank { null },
                    canonMmMin = canonMin.toIntOrNull(),
                    canonMmMax = canonMax.toIntOrNull(),
                    longueurTotaleMmMin = longMin.toIntOrNull(),
                    longueurTotaleMmMax = longMax.toIntOrNull(),
                    capaciteMin = capMin.toIntOrNull(),
                    capaciteMax = capMax.toIntOrNull(),
                    query = query.trim().ifBlank { null },
                )
                val label = filtersLabel(filters)
                vm.identifyByFilters(filters) { onOpenFiche(label) }
            },
            enabled = !vm.loading,
            modifier = Modifier.fillMaxWidth(),
        ) {
            BusyLabel(vm.loading, "Recherche…", "Identifier")
        }

        vm.error?.let {
            Text("Erreur : $it", color = MaterialTheme.colorScheme.error)
        }
    }
}

/** Résumé court des filtres renseignés, affiché en tête des résultats. */
private fun filtersLabel(f: ApiClient.IdentifyFilters): String {
    // Example: min 100 and max 200 give "canon 100–200 mm", min alone gives "canon ≥ 100 mm", and
    // neither gives null, which listOfNotNull drops.
    fun range(name: String, min: Int?, max: Int?, unit: String) = when {
        min != null && max != null -> "$name $min–$max$unit"
        min != null -> "$name ≥ $min$unit"
        max != null -> "$name ≤ $max$unit"
        else -> null
    }
    // The order is fixed. Dropdown criteria appear as their raw values (for example
    // "semi_automatique"), not as their display labels.
    val parts = listOfNotNull(
        f.armType, f.modeRepetition, f.percussion, f.canonType, f.mecanisme, f.manufacturer, f.calibre,
        range("canon", f.canonMmMin, f.canonMmMax, " mm"),
        range("longueur", f.longueurTotaleMmMin, f.longueurTotaleMmMax, " mm"),
        range("capacité", f.capaciteMin, f.capaciteMax, ""),
        f.query?.let { "« $it »" },
    )
    // When every filter is null, the heading reads "Filtres : aucun".
    return if (parts.isEmpty()) "Filtres : aucun" else "Filtres : " + parts.joinToString(", ")
}
