/*
 * Builds the capture screen, which starts an arm lookup either by text search or by photo
 * identification and then lists the candidates that the view model returns. A photo can come from
 * three places: the pendingImageUri passed in, the camera launcher from rememberCamera, or the
 * system photo picker. Each of these ends in vm.identify with the context captured during
 * composition. The file-level WeakHashMap, keyed by view model, stores the last pending Uri that
 * was sent, so the same shared photo is identified only once. Text searches and candidate buttons
 * both go out through onSearch, and onIdentify leads to the filter form.
 */
package fr.pelnerex.app

import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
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
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import java.util.WeakHashMap

/** Photo partagée déjà identifiée, par view model : elle n'est envoyée qu'une fois par session. */
private val sharedPhotoIdentified = WeakHashMap<AppViewModel, Uri>()

@Composable
fun CaptureScreen(
    vm: AppViewModel,
    pendingImageUri: Uri?,
    onSearch: (String) -> Unit,
    onIdentify: () -> Unit,
) {
    // Read here during composition because the LaunchedEffect and the launcher callbacks run
    // outside composition, where a CompositionLocal cannot be read.
    val context = LocalContext.current
    // rememberSaveable keeps the typed query across configuration changes.
    var query by rememberSaveable { mutableStateOf("") }

    // The effect restarts when pendingImageUri changes and each time the screen re-enters
    // composition. The map check stops a repeat: coming back with the same Uri finds it already
    // stored and skips it, while a different Uri replaces the entry and is identified.
    LaunchedEffect(pendingImageUri) {
        if (pendingImageUri != null && sharedPhotoIdentified[vm] != pendingImageUri) {
            // A WeakHashMap drops an entry once its view model key is no longer referenced, so a
            // new view model will identify the same Uri again.
            sharedPhotoIdentified[vm] = pendingImageUri
            vm.identify(context, pendingImageUri)
        }
    }

    // A camera shot takes the same path as a shared photo or a gallery pick.
    val takePhoto = rememberCamera { uri -> vm.identify(context, uri) }
    // The picker returns null when the user cancels, and that case is ignored.
    val pickImage = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri ->
        if (uri != null) vm.identify(context, uri)
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(16.dp)
            .verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        OutlinedTextField(
            value = query,
            onValueChange = { query = it },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Nom, fabricant, calibre…") },
            placeholder = { Text("ex. Lebel 1886") },
            singleLine = true,
        )
        // The query is trimmed, and the button is enabled only for a non-blank query, so onSearch
        // never receives an empty string. It is also disabled while the view model is loading.
        Button(
            onClick = { onSearch(query.trim()) },
            modifier = Modifier.fillMaxWidth(),
            enabled = !vm.loading && query.isNotBlank(),
        ) {
            BusyLabel(vm.loading, "Recherche…", "Rechercher")
        }

        // Both photo buttons are disabled while loading, so a second identification cannot start
        // on top of the first. Equal weights split the row in half.
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            OutlinedButton(
                onClick = takePhoto,
                enabled = !vm.loading,
                modifier = Modifier.weight(1f),
            ) { Text("Prendre une photo") }
            OutlinedButton(
                onClick = { pickImage.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly)) },
                enabled = !vm.loading,
                modifier = Modifier.weight(1f),
            ) { Text("Galerie") }
        }
        // This button has no enabled condition and stays active while loading.
        OutlinedButton(onClick = onIdentify, modifier = Modifier.fillMaxWidth()) {
            Text("Identifier par filtres")
        }

        vm.error?.let {
            Text("Erreur : $it", color = MaterialTheme.colorScheme.error)
        }

        // The section appears only once vm.identification is set. Observations come first, then
        // one card per candidate, or a message if the candidate list is empty.
        vm.identification?.let { ident ->
            Text("Identification par photo", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleSmall)
            ident.observations.forEach { Text("• $it", style = MaterialTheme.typography.bodySmall) }
            if (ident.candidates.isEmpty()) Text("Aucune arme reconnue sur la photo.")
            ident.candidates.forEach { c ->
                Card(Modifier.fillMaxWidth()) {
                    Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                        Text(c.name, fontWeight = FontWeight.Bold)
                        c.manufacturer?.let { Text(it, style = MaterialTheme.typography.bodySmall) }
                        Text("Confiance : ${c.confidence}", style = MaterialTheme.typography.labelSmall)
                        // Each candidate sends its own searchQuery through onSearch, the same
                        // route as the text field.
                        Button(
                            onClick = { onSearch(c.searchQuery) },
                            enabled = !vm.loading,
                            modifier = Modifier.fillMaxWidth(),
                        ) { PhotoCardSearchLabel(c.searchQuery) }
                    }
                }
            }
        }
    }
}
