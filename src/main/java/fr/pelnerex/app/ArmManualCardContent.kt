/*
 * Renders the body of a card for one nominative weapon option as a column: an optional photo, a
 * model summary, the target category or an out-of-scope warning, a shortened description and the
 * criteria still to confirm. Everything comes from the option and the two parameters, and nothing
 * is kept between compositions. The photo, description and criteria blocks are skipped when their
 * data is missing or empty.
 */
package fr.pelnerex.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage

/**
 * As a ColumnScope extension it can only be called inside a Column; when isExcl is true the
 * warning replaces targetCat, which is then not shown.
 */
@Composable
internal fun ColumnScope.ArmManualCardContent(
    option: ApiClient.NominativeOption,
    isExcl: Boolean,
    targetCat: String,
) {
    Column(
        modifier = Modifier.padding(8.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // Photo de la première arme ayant une image
        option.matchedArms.firstOrNull { it.imageUrl != null }?.let { arm ->
            AsyncImage(
                model = arm.imageUrl,
                contentDescription = null,
                modifier = Modifier.fillMaxWidth().height(110.dp).padding(bottom = 4.dp),
                contentScale = ContentScale.Fit,
            )
        }
        // Nom de modèle
        val modelText = buildString {
            // Shows at most three models; five models gives "A, B, C (+2)", while three or fewer
            // make extra zero or negative, so no suffix is added.
            append(option.models.take(3).joinToString(", "))
            val extra = option.models.size - 3
            if (extra > 0) append(" (+$extra)")
        }
        Text(modelText, fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.bodyMedium)
        // Catégorie
        Text(
            text = if (isExcl) "⚠ sort du cadre" else "→ $targetCat",
            modifier = Modifier.padding(top = 2.dp),
            color = if (isExcl) Color(0xFF856404)
                    else Color(0xFF0D47A1),
            fontWeight = FontWeight.SemiBold,
            style = MaterialTheme.typography.labelSmall,
        )
        // Description courte
        if (option.description.isNotBlank()) {
            // The ellipsis is added only when text was cut, so a description of exactly 120
            // characters is shown whole without one.
            Text(
                text  = option.description.take(120) + if (option.description.length > 120) "…" else "",
                modifier = Modifier.padding(top = 3.dp),
                color = Color(0xFF555F70),
                style = MaterialTheme.typography.bodySmall,
            )
        }
        // Critères à confirmer
        if (option.criteriaToVerify.isNotEmpty()) {
            // Each criterion is turned into its display label by WizardSchema.criterionLabel
            // before joining.
            Text(
                text  = "À confirmer : ${option.criteriaToVerify.joinToString(", ") { WizardSchema.criterionLabel(it) }}",
                modifier = Modifier.padding(top = 3.dp),
                color = Color(0xFFB45309),
                style = MaterialTheme.typography.labelSmall,
            )
        }
    }
}
