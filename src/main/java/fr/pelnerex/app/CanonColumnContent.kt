/*
 * Renders the editor for the canon entry at position idx of a shared snapshot list. It shows a
 * header with a remove button, then the calibre, percussion, type and length inputs that the
 * WizardVisibility flags allow. Each input writes back by replacing the whole entry at idx with a
 * copy of c that differs in one field. Because the list is snapshot state, that replacement is
 * what drives recomposition. A field is flagged as an error only when this index is in
 * errorCanonIndices and the field's key is in errorFields.
 */
package fr.pelnerex.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

internal class CanonColumnContent(
    private val errorCanonIndices: Set<Int>,
    private val idx: Int,
    private val viz: WizardVisibility,
    private val c: CanonEntry,
    private val vm: AppViewModel,
    private val errorFields: Set<String>,
    private val canons: SnapshotStateList<CanonEntry>
) {

    @Composable
    operator fun invoke(scope: ColumnScope) {
        Column(
            modifier = Modifier.padding(10.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The header number is one-based, so index 0 shows "Canon 1".
                Text("Canon ${idx + 1}", modifier = Modifier.weight(1f), fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.labelMedium)
                // The button appears only when there are two or more entries, so removing through
                // it never leaves the list empty.
                if (canons.size > 1) TextButton(onClick = { canons.removeAt(idx) }) { Text("Retirer", style = MaterialTheme.typography.bodySmall) }
            }
            val canonErr = idx in errorCanonIndices
            if (viz.showCanonCalibre) AutocompleteField(
                "Calibre",
                c.calibre,
                remember(idx, c) { { canons[idx] = c.copy(calibre = it) } },
                vm.calibres,
                modifier = Modifier.fillMaxWidth(),
                isError = canonErr && "canon_calibre" in errorFields
            )
            // Follows the same pattern: it replaces the whole entry at idx, and the remember keys
            // keep the copy based on the current c.
            if (viz.showCanonPercussion) DropdownEnum(
                "Percussion",
                PERCUSSIONS,
                c.percussion,
                isError = canonErr && "canon_percussion" in errorFields,
                onValueChange = remember(idx, c) { { canons[idx] = c.copy(percussion = it) } })
            if (viz.showCanonType) DropdownEnum(
                "Type de canon",
                CANON_TYPES,
                c.canonType,
                isError = canonErr && "canon_canon_type" in errorFields,
                onValueChange = remember(idx, c) { { canons[idx] = c.copy(canonType = it) } })
            if (viz.showCanonMm) {
                NumberField(
                    "Longueur du canon (mm)",
                    c.canonMm,
                    remember(idx, c) { { canons[idx] = c.copy(canonMm = it) } },
                    Modifier.fillMaxWidth(),
                    isError = canonErr && "canon_canon_mm" in errorFields
                )
            }
        }
    }
}
