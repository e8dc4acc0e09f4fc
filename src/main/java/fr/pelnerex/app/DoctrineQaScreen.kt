/*
 * Lets the user ask a free-text classification question and shows the doctrine passages that
 * vm.api.askDoctrine returns. The request state (passages, busy flag and error) is held in this
 * composable, not in the view model. The call runs in a coroutine scope that is cancelled when the
 * screen leaves composition. An ApiClient.UnauthorizedException goes to vm.handleUnauthorized, and
 * any other failure becomes the local error text. The busy flag is cleared in every case, so the
 * button comes back.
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
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch

/** Q&A doctrinaire : le serveur répond par les passages de doctrine qui portent sur la question. */
@Composable
fun DoctrineQaScreen(vm: AppViewModel) {
    // Opens a passage's source link outside the app.
    val uriHandler = LocalUriHandler.current
    val scope = rememberCoroutineScope()
    // Only the question is saveable. The passages, busy flag and error use plain remember, so
    // after a configuration change the question stays but the results and the error are lost.
    var question by rememberSaveable { mutableStateOf("") }
    var passages by remember { mutableStateOf<List<ApiClient.DoctrinePassage>?>(null) }
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(16.dp)
            .verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Text(
            "Pose une question de classement : les passages de doctrine et les textes qui y répondent sont cités.",
            style = MaterialTheme.typography.bodyMedium,
        )
        OutlinedTextField(
            value = question,
            onValueChange = { question = it },
            label = { Text("Question") },
            placeholder = { Text("ex. Une arme neutralisée reste-t-elle classée ?") },
            modifier = Modifier.fillMaxWidth(),
        )
        // The blank check is done on click rather than through enabled, so an empty question gets
        // an explanatory message.
        Button(
            onClick = {
                if (question.isBlank()) {
                    error = "Saisis une question."
                    return@Button
                }
                busy = true; error = null
                scope.launch {
                    try {
                        passages = vm.api.askDoctrine(question.trim())
                    } catch (e: ApiClient.UnauthorizedException) {
                        vm.handleUnauthorized(e)
                    } catch (e: Throwable) {
                        error = e.message ?: e.toString()
                    } finally {
                        // Runs after success and after either failure, so the button never stays
                        // disabled.
                        busy = false
                    }
                }
            },
            enabled = !busy,
            modifier = Modifier.fillMaxWidth(),
        ) {
            BusyLabel(busy, "Recherche…", "Demander")
        }
        error?.let { Text("Erreur : $it", color = MaterialTheme.colorScheme.error) }
        // null means no answer yet, and nothing is shown. An empty list means the server answered
        // with no passages, and a message says so.
        passages?.let { list ->
            if (list.isEmpty()) Text("Aucun passage de doctrine ne porte sur cette question.")
            list.forEach { p ->
                Card(Modifier.fillMaxWidth()) {
                    Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                        Text(p.title, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleSmall)
                        Text(p.excerpt, style = MaterialTheme.typography.bodySmall)
                        // The link button is shown only when the passage has a sourceUrl.
                        p.sourceUrl?.let { url ->
                            TextButton(onClick = { uriHandler.openUri(url) }) { Text("Voir le texte") }
                        }
                    }
                }
            }
        }
    }
}
