/*
 * Lists the user's tickets, or all tickets for a manager, and holds the status-label and date
 * helpers that the other ticket screens share. On entry the list loads in admin mode only when the
 * view model's admin-view flag and management right are both set. Managers switch between their
 * own tickets and all tickets with two tabs that call loadTickets again. Each card shows the
 * title, status, arm, author, date and message count, and opens the ticket by id.
 */
package fr.pelnerex.app

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/** Libellé d'un statut de ticket ("ouvert", "en_cours", "resolu", "ferme"). */
fun ticketStatusLabel(status: String) = when (status) {
    "ouvert" -> "Ouvert"
    "en_cours" -> "En cours"
    "resolu" -> "Résolu"
    "ferme" -> "Fermé"
    else -> status
}

/** "2024-03-15T10:42:00Z" → "2024-03-15 10:42". */
fun ticketDate(s: String) = s.take(16).replace('T', ' ')

/**
 * onOpen receives the ticket id, which the detail screen then loads itself.
 */
@Composable
fun TicketsListScreen(vm: AppViewModel, onOpen: (Int) -> Unit) {
    // Back from a ticket, a manager finds the list he had chosen.
    LaunchedEffect(Unit) { vm.loadTickets(vm.ticketAdminView && vm.canManageTickets) }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(16.dp)
            .verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // Each tab reloads when clicked, even if it is already selected. The highlighted tab
        // follows vm.ticketAdminView.
        if (vm.canManageTickets) {
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                TicketListTab("Mes signalements", !vm.ticketAdminView, Modifier.weight(1f)) { vm.loadTickets(false) }
                TicketListTab("Tous", vm.ticketAdminView, Modifier.weight(1f)) { vm.loadTickets(true) }
            }
        } else {
            Text("Mes signalements", style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold)
        }

        if (vm.loading) {
            CircularProgressIndicator(Modifier.align(Alignment.CenterHorizontally))
        }
        vm.error?.let {
            Text("Erreur : $it", color = MaterialTheme.colorScheme.error)
        }
        // All three conditions are needed so that "Aucun signalement." does not flash during
        // loading or appear next to an error.
        if (!vm.loading && vm.error == null && vm.tickets.isEmpty()) {
            Text("Aucun signalement.", style = MaterialTheme.typography.bodyMedium)
        }

        // Every ticket is composed at once inside the scrolling column, in the order of
        // vm.tickets.
        vm.tickets.forEach { t ->
            Card(
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable { onOpen(t.id) },
            ) {
                Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    Row(
                        Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // weight(1f) lets the title take the space left over, so the status label
                        // keeps its full width.
                        Text(t.title, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleSmall, modifier = Modifier.weight(1f))
                        Text(ticketStatusLabel(t.status), color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.labelMedium)
                    }
                    // A ticket without an arm name has no arm line.
                    t.armName?.let { Text("Arme : $it", style = MaterialTheme.typography.bodySmall) }
                    Text(
                        "${t.authorEmail} · ${ticketDate(t.createdAt)} · ${t.messageCount} message(s)",
                        style = MaterialTheme.typography.labelSmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
            }
        }
    }
}

/**
 * Both variants run the same onClick; only the filled or outlined style marks the selection.
 */
@Composable
private fun TicketListTab(label: String, selected: Boolean, modifier: Modifier, onClick: () -> Unit) {
    if (selected) Button(onClick = onClick, modifier = modifier) { Text(label) }
    else OutlinedButton(onClick = onClick, modifier = modifier) { Text(label) }
}
