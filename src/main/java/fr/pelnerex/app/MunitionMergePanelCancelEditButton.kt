package fr.pelnerex.app

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

// Leaves source editing mode; only offered once a book source label is set.
internal class MunitionMergePanelCancelEditButton(
    private val vm: AppViewModel,
    private val editSourceState: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke() {
        // Hidden while the label is blank, so editing mode cannot be left until a label is
        // entered.
        if (!vm.bookSourceLabel.isBlank()) {
            TextButton(
                onClick = { editSourceState.value = false },
            ) {
                Text("Annuler")
            }
        }
    }
}
