package fr.pelnerex.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

// Label of the apply button; warns about creating a duplicate when a catalogue match exists.
internal class MunitionManualScreenApplyButtonLabel(
    private val match: ApiClient.MunitionMatch?,
) {
    @Composable
    operator fun invoke(
        scope: RowScope,
    ) {
        // A non-null match means the entry already exists, so applying would create a second one;
        // the label warns of it.
        Text(
            text = if (match != null) {
                "Pr\u00E9-remplir quand m\u00EAme (cr\u00E9er un doublon)"
            } else {
                "Appliquer aux champs ci-dessous"
            },
        )
    }
}
