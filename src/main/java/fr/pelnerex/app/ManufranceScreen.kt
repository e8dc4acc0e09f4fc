/*
 * Shows a search screen over the OCR text of a Manufrance catalogue, reading all state from
 * AppViewModel and starting searches through its searchManufrance method. A query can arrive from
 * navigation and is searched automatically once. Otherwise the user types a query and presses the
 * button. Results are listed as cards that open the matching page in Gallica. Snippets come back
 * with `<mark>` tags, which renderManufranceSnippet turns into bold text.
 */
package fr.pelnerex.app

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.runtime.saveable.rememberSaveable

/**
 * onBack is accepted but not used in this body. Every visible status is derived on each
 * recomposition from vm.loading, vm.error, vm.manufranceQuery and vm.manufranceHits.
 */
@Composable
fun ManufranceScreen(vm: AppViewModel, initialQuery: String?, onBack: () -> Unit) {
    val uriHandler = LocalUriHandler.current
    // rememberSaveable keeps the typed text across configuration changes. The field starts from
    // the navigation query if one was given, otherwise from the view model's last query.
    var query by rememberSaveable { mutableStateOf(initialQuery ?: vm.manufranceQuery) }

    // Keyed on initialQuery, so this runs on first composition and again only when the navigation
    // argument changes. A blank query is skipped, and so is one equal to vm.manufranceQuery, so
    // coming back to the screen does not repeat a search already held by the view model.
    LaunchedEffect(initialQuery) {
        if (!initialQuery.isNullOrBlank() && initialQuery != vm.manufranceQuery) {
            vm.searchManufrance(initialQuery)
        }
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(16.dp)
            .verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Text("Catalogue Manufrance 1900 \u2014 source primaire pour d\u00e9montrer l'ant\u00e9riorit\u00e9 d'un mod\u00e8le. Si une arme y figure, elle est par construction ant\u00e9rieure ou contemporaine de 1900.", style = MaterialTheme.typography.bodyMedium)
        Text("Texte OCR fourni par Gallica BnF (ARK bpt6k9784241k, 654 pages).", style = MaterialTheme.typography.labelSmall)

        OutlinedTextField(
            value = query,
            onValueChange = { query = it },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Recherche dans le catalogue") },
            placeholder = { Text("ex. Lefaucheux") },
            singleLine = true,
        )
        // The button is enabled only when nothing is loading and the trimmed query has at least
        // two characters. For example, " a " trims to "a" and keeps it disabled.
        Button(
            onClick = { vm.searchManufrance(query.trim()) },
            modifier = Modifier.fillMaxWidth(),
            enabled = !vm.loading && query.trim().length >= 2,
        ) {
            if (vm.loading) {
                CircularProgressIndicator(
                    modifier = Modifier.size(20.dp),
                    color = MaterialTheme.colorScheme.onPrimary,
                    strokeWidth = 2.dp,
                )
                Spacer(modifier = Modifier.width(12.dp))
                Text("Recherche\u2026")
            } else {
                Text("Chercher")
            }
        }

        vm.error?.let {
            Text("Erreur : $it", color = MaterialTheme.colorScheme.error)
        }

        // The "no page found" text needs both a non-blank query in the view model and a finished
        // load. This keeps it from showing before the first search or while results are still
        // coming in.
        if (!vm.loading && vm.manufranceQuery.isNotBlank() && vm.manufranceHits.isEmpty()) {
            Text("Aucune page trouv\u00e9e pour \u00ab ${vm.manufranceQuery} \u00bb.", style = MaterialTheme.typography.bodyMedium)
        }

        if (vm.manufranceHits.isNotEmpty()) {
            Text("${vm.manufranceHits.size} page(s) avec \u00ab ${vm.manufranceQuery} \u00bb", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleSmall)
        }

        // Each card opens its hit's gallicaUrl through the platform URI handler when tapped.
        vm.manufranceHits.forEach { hit ->
            Card(
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable { uriHandler.openUri(hit.gallicaUrl) },
            ) {
                Column(modifier = Modifier.padding(12.dp)) {
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Text("Page ${hit.pageNum}", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleSmall)
                        Text("Voir sur Gallica \u203A", color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.labelSmall)
                    }
                    Spacer(modifier = Modifier.height(6.dp))
                    Text(renderManufranceSnippet(hit.snippet), style = MaterialTheme.typography.bodySmall)
                }
            }
        }
    }
}

// Les passages entourés de `<mark>...</mark>` dans le snippet sont rendus
// en gras via AnnotatedString.
@Composable
fun renderManufranceSnippet(snippet: String): AnnotatedString =
    buildAnnotatedString {
        // Walks the snippet from index i, copying plain text and bolding each marked span. For
        // example, "a<mark>b</mark>c" gives open=1, close=8, bold "b" taken from 7 to 8, then i=15
        // and the plain "c".
        var i = 0
        while (i < snippet.length) {
            val open = snippet.indexOf("<mark>", i)
            // With no further opening tag, the rest of the snippet is appended unchanged.
            if (open < 0) { append(snippet.substring(i)); break }
            append(snippet.substring(i, open))
            // The search starts at open + 6, just past the six characters of "<mark>".
            val close = snippet.indexOf("</mark>", open + 6)
            // An opening tag with no closing tag is appended literally, tag included, and parsing
            // stops.
            if (close < 0) { append(snippet.substring(open)); break }
            // The pushed style index is passed to pop so that only this span's bold style is
            // closed.
            val s = pushStyle(SpanStyle(fontWeight = FontWeight.Bold))
            append(snippet.substring(open + 6, close))
            pop(s)
            // The scan jumps past the seven characters of "</mark>".
            i = close + 7
        }
    }
