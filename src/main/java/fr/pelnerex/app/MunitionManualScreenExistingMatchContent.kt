/*
 * Shows a catalogue match as a padded column. It holds a bold heading, the canonical name, an
 * optional alias line, a muted line naming the matched text and optional classement, then a
 * full-width button. The button hands the match's id and canonical name to onOpenExisting, so the
 * caller decides what opening the existing fiche means.
 */
package fr.pelnerex.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

// Card content shown when the extracted munition already exists in the catalogue.
internal class MunitionManualScreenExistingMatchContent(
    private val m: ApiClient.MunitionMatch,
    private val onOpenExisting: (Int, String) -> Unit,
) {
    @Composable
    operator fun invoke() {
        Column(
            modifier = Modifier.padding(10.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            Text(
                text = "\u2713 Cette munition existe d\u00E9j\u00E0 au catalogue",
                fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.labelMedium,
            )
            Text(
                text = m.canonicalName,
                fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.bodyMedium,
            )
            // The alias line is left out when the list is empty, so no bare "alias : " prefix
            // appears.
            if (m.aliases.isNotEmpty()) {
                Text(
                    text = "alias : " + m.aliases.joinToString(", "),
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            // A null classementCsi makes the Elvis add nothing. Otherwise a middle-dot suffix is
            // added: matchedOn 9mm with classement B reads « 9mm » · classement : B.
            Text(
                text = "match\u00E9 sur \u00AB " +
                    m.matchedOn +
                    " \u00BB" +
                    (m.classementCsi?.let { " \u00B7 classement : $it" } ?: ""),
                color = MaterialTheme.colorScheme.outline,
                style = MaterialTheme.typography.labelSmall,
            )
            Button(
                onClick = { onOpenExisting(m.munitionId, m.canonicalName) },
                modifier = Modifier.fillMaxWidth(),
            ) {
                Text("Ouvrir la fiche existante")
            }
        }
    }
}
