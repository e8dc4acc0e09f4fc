/*
 * Shows one ticket: it loads the ticket by id, summarises its context map, lists the message
 * thread with attachments, and offers a reply with an optional photo. The loaded ticket is used
 * only when its id matches, so a ticket left over from an earlier screen never shows. Three
 * follow-ups are built from the context entries: re-evaluating the fiche, relaunching the
 * assistant with the saved wizard state, and comparing against the snapshot. Managers also get
 * buttons to change the status. The two top-level helpers read snapshot scenarios and build
 * category labels for the create, detail and compare screens. Image attachments are fetched
 * through the view model and decoded off the main thread.
 */
package fr.pelnerex.app

import android.graphics.BitmapFactory
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Scénarios de l'instantané d'un contexte de ticket (context["snapshot"]["scenarios"]). */
fun ticketSnapshotScenarios(context: Map<String, Any?>): List<Map<*, *>> =
    ((context["snapshot"] as? Map<*, *>)?.get("scenarios") as? List<*>)?.filterIsInstance<Map<*, *>>() ?: emptyList()

/** "B 1°" à partir d'une catégorie et d'une sous-catégorie éventuelle. */
fun ticketCategoryLabel(category: Any?, subCategory: Any?): String =
    listOfNotNull(category?.toString(), subCategory?.toString()?.takeIf { it.isNotBlank() }).joinToString(" ")

/**
 * These are raw status values sent to setTicketStatus. Their order sets the button grid:
 * chunked(2) gives rows [ouvert, en_cours] and [resolu, ferme].
 */
private val TICKET_STATUSES = listOf("ouvert", "en_cours", "resolu", "ferme")

/**
 * onOpenAssistant runs right after reevaluateTicket is started. onRelance gets only the
 * wizard_state map, while onOpenComparison gets the whole ticket context.
 */
@Composable
fun TicketDetailScreen(
    vm: AppViewModel,
    id: Int,
    onOpenAssistant: () -> Unit,
    onRelance: (Map<String, Any?>) -> Unit,
    onOpenComparison: (Map<String, Any?>) -> Unit,
) {
    // The effect is keyed on id, so openTicket runs again when the screen moves to another ticket,
    // not on every recomposition.
    LaunchedEffect(id) { vm.openTicket(id) }
    val ctx = LocalContext.current
    // Keying on id drops a half-typed reply and a picked photo when the screen shows a different
    // ticket.
    var reply by remember(id) { mutableStateOf("") }
    var imageUri by remember(id) { mutableStateOf<Uri?>(null) }
    // A cancelled picker returns null, which leaves the previously picked photo in place.
    val pickMedia = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri ->
        if (uri != null) imageUri = uri
    }
    // While a new id loads, vm.ticketDetail may still hold the previous ticket. The id check turns
    // that case into null, so the spinner shows instead of the wrong thread.
    val ticket = vm.ticketDetail?.takeIf { it.id == id }
    // Un nouveau message dans le fil = réponse envoyée : on vide le formulaire.
    LaunchedEffect(ticket?.messages?.size) { reply = ""; imageUri = null }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(16.dp)
            .verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // When nothing is loading and there is no error, this branch draws nothing but the empty
        // column.
        if (ticket == null) {
            if (vm.loading) CircularProgressIndicator(Modifier.align(Alignment.CenterHorizontally))
            vm.error?.let { Text("Erreur : $it", color = MaterialTheme.colorScheme.error) }
        } else {
            val context = ticket.context

            Text(ticket.title, style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.SemiBold)
            Text("Statut : ${ticketStatusLabel(ticket.status)}", color = MaterialTheme.colorScheme.primary, fontWeight = FontWeight.Medium)
            Text("Par ${ticket.authorEmail} · ${ticketDate(ticket.createdAt)}", style = MaterialTheme.typography.labelSmall)

            // Résumé du contexte : arme, date légale, catégories de l'instantané.
            Card(Modifier.fillMaxWidth()) {
                Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    // Only the two known source values add a suffix; any other value, or none,
                    // adds nothing.
                    val source = when (context["source"]) {
                        "fiche" -> " (depuis une fiche)"
                        "assistant" -> " (depuis l'assistant)"
                        else -> ""
                    }
                    Text("Arme : ${context["arm_model_name"] ?: "—"}$source", style = MaterialTheme.typography.bodyMedium)
                    // The legal date of a re-evaluation is preferred over the snapshot's. If
                    // neither map has one, the line is left out.
                    val legalDate = (context["reeval"] as? Map<*, *>)?.get("legal_date")
                        ?: (context["snapshot"] as? Map<*, *>)?.get("legal_date")
                    legalDate?.let { Text("Date légale : $it", style = MaterialTheme.typography.bodySmall) }
                    val cats = ticketSnapshotScenarios(context).map { ticketCategoryLabel(it["category"], it["sub_category"]) }
                    if (cats.isNotEmpty()) {
                        Text("Classement signalé : ${cats.joinToString(", ")}", style = MaterialTheme.typography.bodySmall)
                    }
                }
            }

            // Suites possibles : réévaluer, relancer l'assistant, comparer.
            OutlinedButton(
                onClick = { vm.reevaluateTicket(context); onOpenAssistant() },
                modifier = Modifier.fillMaxWidth(),
            ) { Text("Réévaluer la fiche") }
            // as? only checks that the value is a Map, not that its keys are strings, hence the
            // suppressed warning.
            @Suppress("UNCHECKED_CAST")
            val wizardState = context["wizard_state"] as? Map<String, Any?>
            // The relaunch button appears only when wizard_state is a map. Likewise, the compare
            // button below needs snapshot to be a map.
            if (wizardState != null) {
                OutlinedButton(onClick = { onRelance(wizardState) }, modifier = Modifier.fillMaxWidth()) {
                    Text("Relancer l'assistant")
                }
            }
            if (context["snapshot"] is Map<*, *>) {
                OutlinedButton(onClick = { onOpenComparison(context) }, modifier = Modifier.fillMaxWidth()) {
                    Text("Comparer avec l'instantané")
                }
            }

            Text("Messages", style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold)
            // Messages are shown in the order of ticket.messages. A blank body is skipped, so a
            // photo-only message shows just its header and attachments.
            ticket.messages.forEach { m ->
                Card(Modifier.fillMaxWidth()) {
                    Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                        Text("${m.authorEmail} · ${ticketDate(m.createdAt)}", style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
                        if (m.body.isNotBlank()) Text(m.body, style = MaterialTheme.typography.bodyMedium)
                        m.attachments.forEach { TicketAttachmentView(vm, it) }
                    }
                }
            }

            // Réponse, avec photo facultative.
            OutlinedTextField(
                value = reply,
                onValueChange = { reply = it },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("Réponse") },
                minLines = 3,
            )
            // The button label tells whether a photo is already attached. "Retirer" clears it
            // without opening the picker.
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedButton(onClick = {
                    pickMedia.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))
                }) { Text(if (imageUri == null) "Joindre une photo" else "Changer la photo") }
                if (imageUri != null) {
                    TextButton(onClick = { imageUri = null }) { Text("Retirer") }
                }
            }
            if (imageUri != null) Text("Photo jointe", style = MaterialTheme.typography.labelSmall)
            // The form is not cleared on click. The effect keyed on the message count clears it
            // once the thread grows, so a failed send keeps the text and the photo.
            Button(
                onClick = { vm.replyTicket(id, reply.trim(), ctx, imageUri) },
                modifier = Modifier.fillMaxWidth(),
                enabled = !vm.loading && reply.isNotBlank(),
            ) {
                BusyLabel(vm.loading, "Envoi…", "Envoyer")
            }

            vm.error?.let { Text("Erreur : $it", color = MaterialTheme.colorScheme.error) }

            // Changement de statut : gestionnaires uniquement.
            if (vm.canManageTickets) {
                Text("Changer le statut", style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold)
                TICKET_STATUSES.chunked(2).forEach { row ->
                    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        // The button for the current status is disabled, so every click asks for a
                        // real change.
                        row.forEach { st ->
                            OutlinedButton(
                                onClick = { vm.setTicketStatus(id, st) },
                                modifier = Modifier.weight(1f),
                                enabled = !vm.loading && ticket.status != st,
                            ) { Text(ticketStatusLabel(st)) }
                        }
                    }
                }
            }
        }
    }
}

/** Pièce jointe : une image est téléchargée et affichée, le reste est montré par son nom. */
@Composable
private fun TicketAttachmentView(vm: AppViewModel, att: ApiClient.TicketAttachment) {
    // Only a content type starting with "image/" is downloaded, for example "image/png". Any other
    // type shows just its file name.
    if (!att.contentType.startsWith("image/")) {
        Text("Pièce jointe : ${att.filename}", style = MaterialTheme.typography.bodySmall)
        return
    }
    // The state is keyed on att.id, so a different attachment composed in the same place starts
    // again from "loading".
    var bitmap by remember(att.id) { mutableStateOf<ImageBitmap?>(null) }
    var failed by remember(att.id) { mutableStateOf(false) }
    LaunchedEffect(att.id) {
        try {
            val bytes = vm.fetchAttachmentBytes(att.id)
            // decodeByteArray returns null for bytes it cannot decode, and that case is treated as
            // an unreadable image.
            val bmp = withContext(Dispatchers.Default) { BitmapFactory.decodeByteArray(bytes, 0, bytes.size) }
            if (bmp != null) bitmap = bmp.asImageBitmap() else failed = true
        } catch (e: ApiClient.UnauthorizedException) {
            vm.handleUnauthorized(e)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            failed = true
        }
    }
    // Copying the delegated state into a local val allows the smart cast to a non-null bitmap.
    val img = bitmap
    when {
        img != null -> Image(
            bitmap = img,
            contentDescription = att.filename,
            modifier = Modifier.fillMaxWidth().heightIn(max = 320.dp),
            contentScale = ContentScale.Fit,
        )
        failed -> Text("Pièce jointe : ${att.filename} (image illisible)", style = MaterialTheme.typography.bodySmall)
        else -> Text("Chargement de ${att.filename}…", style = MaterialTheme.typography.bodySmall)
    }
}
