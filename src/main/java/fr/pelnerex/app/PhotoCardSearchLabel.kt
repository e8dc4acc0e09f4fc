package fr.pelnerex.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/** Libellé bouton « Chercher … dans le catalogue » pour la requête `q`. */
@Composable
internal fun RowScope.PhotoCardSearchLabel(q: String) {
    // The query appears verbatim between guillemets, with no trimming or escaping.
    Text("Chercher « $q » dans le catalogue")
}
