package fr.pelnerex.app

import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp

// Valeurs proposées pour les champs du profil technique (clé envoyée, libellé).
internal val MUNITION_PERCUSSIONS = listOf(
    "centrale" to "Centrale",
    "annulaire" to "Annulaire",
    "broche" to "À broche",
)

internal val MUNITION_PROJECTILES = listOf(
    "balle" to "Balle",
    "grenaille" to "Grenaille / plombs",
    "a_blanc" to "À blanc",
)

// Libellés des clés du profil technique (technical_profile) ; une clé inconnue s'affiche telle quelle.
internal val MUNITION_FIELD_LABELS = mapOf(
    "canonical_name" to "Nom",
    "diametre_balle_mm" to "Diamètre balle (mm)",
    "diametre_corps_mm" to "Diamètre corps (mm)",
    "diametre_culot_mm" to "Diamètre culot (mm)",
    "longueur_douille_mm" to "Longueur douille (mm)",
    "longueur_totale_mm" to "Longueur totale (mm)",
    "hauteur_bourrelet_mm" to "Hauteur bourrelet (mm)",
    "etui_type" to "Type d'étui",
    "percussion" to "Percussion",
    "projectile_type" to "Projectile",
    "chasse_gauge" to "Calibre de chasse",
    "poudre" to "Poudre",
    "energie_j_typique" to "Énergie typique (J)",
    "pression_cip_bar" to "Pression CIP (bar)",
    "vitesse_initiale_ms" to "Vitesse initiale (m/s)",
    "masse_balle_g" to "Masse balle (g)",
    "annee_creation" to "Année de création",
    "pays_origine" to "Pays d'origine",
    "usage_principal" to "Usage principal",
    "origine_militaire" to "Origine militaire",
    "description" to "Description",
)

internal fun munitionFieldLabel(key: String): String = MUNITION_FIELD_LABELS[key] ?: key

/** Valeur lisible : 9.0 → "9", true → "oui", liste → "a, b". */
internal fun munitionValue(v: Any?): String = when (v) {
    null -> "—"
    is Boolean -> if (v) "oui" else "non"
    is Double, is Float -> {
        val d = (v as Number).toDouble()
        if (d == Math.floor(d) && !d.isInfinite()) d.toLong().toString() else d.toString()
    }
    is Collection<*> -> v.joinToString(", ") { munitionValue(it) }
    else -> v.toString()
}

/** Rangée de puces à choix unique ; toucher la puce choisie la désélectionne (valeur ""). */
@Composable
internal fun MunitionChoiceChips(
    label: String,
    options: List<Pair<String, String>>,
    value: String,
    onChange: (String) -> Unit,
) {
    Column {
        Text(label, style = MaterialTheme.typography.labelMedium)
        Row(
            Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            options.forEach { (key, text) ->
                FilterChip(
                    selected = value == key,
                    onClick = { onChange(if (value == key) "" else key) },
                    label = { Text(text) },
                )
            }
        }
    }
}

@Composable
fun MunitionsHomeScreen(
    vm: AppViewModel,
    onBack: () -> Unit,
    onOpenMunition: (Int, String) -> Unit,
    onManual: () -> Unit,
    onIdentify: () -> Unit,
    onScanBook: () -> Unit,
) {
    var query by rememberSaveable { mutableStateOf("") }
    var searched by rememberSaveable { mutableStateOf(false) }
    val search = {
        if (query.isNotBlank()) {
            searched = true
            vm.searchMunitions(query.trim())
        }
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(16.dp)
            .verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Text("Catalogue des munitions", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
        OutlinedTextField(
            value = query,
            onValueChange = { query = it },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Calibre ou nom de la munition") },
            placeholder = { Text("ex. 9 mm Luger, .22 LR, 12/70") },
            singleLine = true,
            keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
            keyboardActions = KeyboardActions(onSearch = { search() }),
        )
        Button(
            onClick = search,
            modifier = Modifier.fillMaxWidth(),
            enabled = !vm.loading && query.isNotBlank(),
        ) {
            BusyLabel(vm.loading, "Recherche…", "Chercher")
        }

        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            OutlinedButton(onClick = onIdentify, modifier = Modifier.weight(1f)) { Text("Identifier") }
            OutlinedButton(onClick = onScanBook, modifier = Modifier.weight(1f)) { Text("Scanner un livre") }
        }
        OutlinedButton(onClick = onManual, modifier = Modifier.fillMaxWidth()) {
            Text("Assistant — munition hors catalogue")
        }

        vm.error?.let { Text("Erreur : $it", color = MaterialTheme.colorScheme.error) }

        if (searched && !vm.loading && vm.error == null && vm.munitionResults.isEmpty()) {
            Text("Aucune munition trouvée.", style = MaterialTheme.typography.bodyMedium)
        }
        if (vm.munitionResults.isNotEmpty()) {
            Text("${vm.munitionResults.size} munition(s)", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleSmall)
        }
        vm.munitionResults.forEach { hit ->
            Card(
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable { onOpenMunition(hit.munitionId, hit.canonicalName) },
            ) {
                Column(Modifier.padding(12.dp)) {
                    Text(hit.canonicalName, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleSmall)
                    val details = listOfNotNull(
                        hit.classement?.let { "Classement : $it" },
                        hit.percussion?.let { "percussion $it" },
                        hit.diametreMm?.let { "⌀ ${munitionValue(it)} mm" },
                        hit.chasseGauge?.let { "calibre $it" },
                        hit.projectileType,
                    )
                    if (details.isNotEmpty()) {
                        Text(details.joinToString(" · "), style = MaterialTheme.typography.bodySmall)
                    }
                }
            }
        }
    }
}
