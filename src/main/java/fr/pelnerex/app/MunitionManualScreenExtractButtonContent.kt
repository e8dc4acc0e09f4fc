/*
 * Fills the extraction button's row. While vm.loading is true it shows a small spinner, a 12 dp
 * gap and a progress label. Otherwise it shows a single call-to-action label.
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

// Label of the extraction button: a spinner while the view model is loading.
internal class MunitionManualScreenExtractButtonContent(
    private val vm: AppViewModel,
) {
    @Composable
    operator fun invoke(
        scope: RowScope,
    ) {
        if (vm.loading) {
            // The spinner is 20 dp with a 2 dp stroke, drawn in onPrimary, the theme colour for
            // content on a primary-coloured surface.
            CircularProgressIndicator(
                modifier = Modifier.size(20.dp),
                color = MaterialTheme.colorScheme.onPrimary,
                strokeWidth = 2.dp,
            )
            Spacer(
                modifier = Modifier.width(12.dp),
            )
            Text(
                text = "Extraction\u2026",
            )
        } else {
            Text(
                text = "Extraire les donn\u00E9es (IA)",
            )
        }
    }
}
