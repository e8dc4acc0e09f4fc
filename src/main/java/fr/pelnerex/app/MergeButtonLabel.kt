/*
 * Builds a button label from the view model's loading flag: while loading it shows a small spinner
 * tinted for text on the primary colour, a gap and a progress text. Otherwise it shows how many
 * fields can be added, or a text saying there are none.
 */
package fr.pelnerex.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** Libellé bouton « Compléter » avec spinner pendant le chargement. */
@Composable
internal fun RowScope.MergeButtonLabel(
    vm: AppViewModel,
    missingCount: Int,
) {
    if (vm.loading) {
        CircularProgressIndicator(
            modifier = Modifier.size(20.dp),
            color = MaterialTheme.colorScheme.onPrimary,
            strokeWidth = 2.dp,
        )
        Spacer(Modifier.width(12.dp))
        Text("Application…")
    } else {
        // For example, missingCount 1 gives « Compléter (1 champ) » and 3 gives « Compléter (3
        // champs) »; zero or a negative count gives the empty-state text.
        Text(
            if (missingCount > 0) {
                "Compléter ($missingCount champ${if (missingCount > 1) "s" else ""})"
            } else {
                "Aucun champ à ajouter"
            },
        )
    }
}
