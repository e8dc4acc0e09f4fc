/*
 * Picks the detail toggle's label from the shared expanded flag; reading the state's value here
 * redraws the label whenever the caller flips it.
 */
package fr.pelnerex.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

/** Libellé bouton « Voir le détail » selon l'état déplié du détail. */
@Composable
internal fun RowScope.MergeDetailToggleLabel(
    detailExpanded: MutableState<Boolean>,
) {
    Text(
        if (detailExpanded.value) {
            "▾ Masquer le détail / divergences"
        } else {
            "▸ Voir le détail / divergences"
        },
    )
}
