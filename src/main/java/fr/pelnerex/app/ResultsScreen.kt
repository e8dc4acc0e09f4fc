package fr.pelnerex.app

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Card
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

@Composable
fun ResultsScreen(
    vm: AppViewModel,
    query: String,
    onBack: () -> Unit,
    onOpen: (armId: Int, name: String) -> Unit,
) {
    val results = vm.searchResults
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(16.dp)
            .verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        if (query.isNotBlank()) {
            Text("Résultats pour « $query »", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleSmall)
        }
        Text("${results.size} modèle(s) affiché(s) sur ${vm.searchTotal}", style = MaterialTheme.typography.bodySmall)
        if (results.isEmpty() && !vm.loading) Text("Aucun résultat.")

        results.forEach { g ->
            Card(Modifier.fillMaxWidth().clickable { onOpen(g.armModelId, g.canonicalName) }) {
                Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    Text(g.canonicalName, fontWeight = FontWeight.Bold)
                    val sub = listOfNotNull(g.manufacturer, g.armType).joinToString(" · ")
                    if (sub.isNotBlank()) Text(sub, style = MaterialTheme.typography.bodySmall)
                    if (g.variants.isNotEmpty()) HorizontalDivider()
                    g.variants.forEach { v ->
                        Text(
                            "› ${variantLine(v)}",
                            style = MaterialTheme.typography.bodySmall,
                            color = MaterialTheme.colorScheme.primary,
                            modifier = Modifier.fillMaxWidth()
                                .clickable { onOpen(v.armModelId, g.canonicalName) }
                                .padding(vertical = 4.dp),
                        )
                    }
                }
            }
        }

        if (vm.canLoadMore) {
            OutlinedButton(onClick = { vm.loadMore() }, enabled = !vm.loading, modifier = Modifier.fillMaxWidth()) {
                BusyLabel(vm.loading, "Chargement…", "Charger plus")
            }
        }

        vm.error?.let {
            Text("Erreur : $it", color = MaterialTheme.colorScheme.error)
        }
    }
}

/** « calibre · canon N mm · N coups · RGA x » d'une variante. */
internal fun variantLine(v: ApiClient.Variant): String = listOfNotNull(
    v.calibre,
    v.canonMm?.let { "canon $it mm" },
    v.capacite?.let { "$it coups" },
    v.rgaId?.let { "RGA $it" },
).joinToString(" · ").ifBlank { "Variante #${v.armModelId}" }
