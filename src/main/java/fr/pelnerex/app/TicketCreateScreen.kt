/*
 * Shows a form for reporting a problem about one arm and sends it through the view model. The
 * title starts prefilled with the arm name, and the body starts empty. The categories of the
 * scenarios held in the context snapshot are listed as a reminder. The title, the body and the
 * untouched context map all go to vm.createTicket together with onCreated. The view model's
 * loading and error fields drive the button's state and the error line.
 */
package fr.pelnerex.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/**
 * context is used twice: it is read for its snapshot scenarios and then passed unchanged to
 * createTicket.
 */
@Composable
fun TicketCreateScreen(
    vm: AppViewModel,
    context: Map<String, Any?>,
    armName: String,
    onCreated: (Int) -> Unit,
) {
    // rememberSaveable keeps the typed title and body when the activity is recreated. armName is
    // read only when the state is first created, so a later armName does not rewrite the title.
    var title by rememberSaveable { mutableStateOf("Classement : $armName") }
    var body by rememberSaveable { mutableStateOf("") }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(16.dp)
            .verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Text("Signaler un problème", style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold)
        Text("Arme : $armName", style = MaterialTheme.typography.bodyMedium)
        // Each scenario becomes one label, for example category "B" with sub_category "1°" gives
        // "B 1°". With no snapshot, or a snapshot without scenarios, the list is empty and the
        // line below is left out.
        val cats = ticketSnapshotScenarios(context).map { ticketCategoryLabel(it["category"], it["sub_category"]) }
        if (cats.isNotEmpty()) {
            Text("Classement affiché : ${cats.joinToString(", ")}", style = MaterialTheme.typography.bodySmall)
        }

        OutlinedTextField(
            value = title,
            onValueChange = { title = it },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Titre") },
            singleLine = true,
        )
        OutlinedTextField(
            value = body,
            onValueChange = { body = it },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Description du problème") },
            minLines = 4,
        )
        // Both fields are trimmed before sending. Only the title must be non-blank, so a ticket
        // can be sent with an empty description. The button also stays disabled while any request
        // of the view model is loading.
        Button(
            onClick = { vm.createTicket(title.trim(), body.trim(), context, onCreated) },
            modifier = Modifier.fillMaxWidth(),
            enabled = !vm.loading && title.isNotBlank(),
        ) {
            BusyLabel(vm.loading, "Envoi…", "Envoyer le signalement")
        }

        // This shows the view model's single shared error, so it may come from a request other
        // than this form's.
        vm.error?.let {
            Text("Erreur : $it", color = MaterialTheme.colorScheme.error)
        }
    }
}
