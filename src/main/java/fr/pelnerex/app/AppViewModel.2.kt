package fr.pelnerex.app

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import java.io.IOException

class AppViewModel : ViewModel() {

    /**
     * Both must be assigned before any use. Reading bookSourceLabel or calling extractWithRetry
     * earlier throws UninitializedPropertyAccessException.
     */
    private lateinit var tokens: TokenStore
    private lateinit var api: ApiClient

    /**
     * Each public property reads and writes a Compose state holder, so composables that read it
     * recompose when it is reassigned.
     */
    private var identificationState = mutableStateOf<ApiClient.Identification?>(null)
    var identification
        get() = identificationState.value
        set(value) { identificationState.value = value }

    // Onglet Recherche — résultats par modèle d'arme.
    private var searchResultsState = mutableStateOf<List<ApiClient.ArmGroup>>(emptyList())
    var searchResults
        get() = searchResultsState.value
        set(v) { searchResultsState.value = v }
    private var searchTotalState = mutableStateOf(0)
    var searchTotal
        get() = searchTotalState.value
        set(v) { searchTotalState.value = v }

    private var classifyResultState = mutableStateOf<ApiClient.ClassifyResult?>(null)
    var classifyResult
        get() = classifyResultState.value
        set(value) { classifyResultState.value = value }

    // Détail modèle d'arme.
    private var armDetailState = mutableStateOf<ApiClient.ArmDetail?>(null)
    var armDetail
        get() = armDetailState.value
        set(value) { armDetailState.value = value }

    private var calibresState = mutableStateOf<List<String>>(emptyList())
    var calibres
        get() = calibresState.value
        set(v) { calibresState.value = v }
    private var manufacturersState = mutableStateOf<List<String>>(emptyList())
    var manufacturers
        get() = manufacturersState.value
        set(v) { manufacturersState.value = v }

    private var munitionResultsState = mutableStateOf<List<ApiClient.MunitionHit>>(emptyList())
    var munitionResults
        get() = munitionResultsState.value
        set(v) { munitionResultsState.value = v }

    /** Détail UI d'une fiche munition. */
    private var munitionDetailState = mutableStateOf<ApiClient.MunitionDetail?>(null)
    var munitionDetail
        get() = munitionDetailState.value
        set(v) { munitionDetailState.value = v }

    private var munitionEvaluationsState = mutableStateOf<List<ApiClient.MunitionEvaluation>>(emptyList())
    var munitionEvaluations
        get() = munitionEvaluationsState.value
        set(v) { munitionEvaluationsState.value = v }

    /** Requête Manufrance en cours. */
    private var manufranceQueryState = mutableStateOf("")
    var manufranceQuery
        get() = manufranceQueryState.value
        set(v) { manufranceQueryState.value = v }
    private var manufranceHitsState = mutableStateOf<List<ApiClient.ManufranceHit>>(emptyList())
    var manufranceHits
        get() = manufranceHitsState.value
        set(v) { manufranceHitsState.value = v }

    // Scan munitions par étiquette.
    private var munitionIdentifyHitsState = mutableStateOf<List<ApiClient.MunitionIdentifyHit>>(emptyList())
    var munitionIdentifyHits
        get() = munitionIdentifyHitsState.value
        set(v) { munitionIdentifyHitsState.value = v }
    private var munitionIdentifyTotalState = mutableStateOf(0)
    var munitionIdentifyTotal
        get() = munitionIdentifyTotalState.value
        set(v) { munitionIdentifyTotalState.value = v }
    private var munitionIdentifySearchedState = mutableStateOf(false)
    var munitionIdentifySearched
        get() = munitionIdentifySearchedState.value
        set(v) { munitionIdentifySearchedState.value = v }

    private var munitionFicheExtractionState = mutableStateOf<ApiClient.MunitionFicheExtractionResult?>(null)
    var munitionFicheExtraction
        get() = munitionFicheExtractionState.value
        set(v) { munitionFicheExtractionState.value = v }

    // Fusion en attente : extraction, fiche cible, image et rapport de fusion.
    private var pendingMergeExtractionState = mutableStateOf<ApiClient.MunitionFicheExtraction?>(null)
    var pendingMergeExtraction
        get() = pendingMergeExtractionState.value
        set(v) { pendingMergeExtractionState.value = v }
    private var pendingMergeMunitionIdState = mutableStateOf<Int?>(null)
    var pendingMergeMunitionId
        get() = pendingMergeMunitionIdState.value
        set(v) { pendingMergeMunitionIdState.value = v }
    private var pendingMergeImageTokenState = mutableStateOf<String?>(null)
    var pendingMergeImageToken
        get() = pendingMergeImageTokenState.value
        set(v) { pendingMergeImageTokenState.value = v }
    private var pendingMergeReportState = mutableStateOf<ApiClient.MunitionMergeReport?>(null)
    var pendingMergeReport
        get() = pendingMergeReportState.value
        set(v) { pendingMergeReportState.value = v }

    /**
     * A blank label is stored as null and null reads back as "". Setting "   " therefore reads
     * back as "".
     */
    var bookSourceLabel: String
        get() = tokens.bookSourceLabel.orEmpty()
        set(v) { tokens.bookSourceLabel = v.ifBlank { null } }

    private var bookSessionStatusesState = mutableStateOf<List<BookFicheStatus>>(emptyList())
    var bookSessionStatuses
        get() = bookSessionStatusesState.value
        /**
         * Within this class the list changes only through appendBookStatus, which keeps the 200
         * cap and persistence together.
         */
        private set(v) { bookSessionStatusesState.value = v }

    var bookProcessing by mutableStateOf(0)

    /** Ajoute un entry dans le compteur de session et persiste (max 200). */
    private fun appendBookStatus(s: BookFicheStatus) {
        // Newest status first. Past 200 entries the oldest are dropped, so the list never exceeds
        // 200.
        bookSessionStatuses = (listOf(s) + bookSessionStatuses).take(200)
        // The whole capped list is rewritten on every append, so the stored copy matches the
        // in-memory one.
        tokens.bookSessionJson = bookSessionStatusesToJson(bookSessionStatuses)
    }

    /**
     * Extraction de fiche depuis une photo, avec nouvelles tentatives sur IOException
     * (attentes 2s, 6s, 15s ; 4 tentatives au total). Les autres erreurs propagent
     * immédiatement.
     */
    private suspend fun extractWithRetry(
        context: android.content.Context,
        photoUri: android.net.Uri,
    ): ApiClient.MunitionFicheExtractionResult {
        // The leading 0 makes the first attempt immediate, so there are 4 attempts with waits of
        // 2s, 6s and 15s between them: about 23s of waiting on top of the request times.
        val backoffMs = listOf(0L, 2_000L, 6_000L, 15_000L)
        var lastError: IOException? = null
        for (delayMs in backoffMs) {
            if (delayMs > 0) kotlinx.coroutines.delay(delayMs)
            try {
                // Only IOException is retried. Any other exception, including coroutine
                // cancellation, leaves on the first failure without waiting.
                return api.extractMunitionFicheFromPhoto(context, photoUri)
            } catch (e: IOException) {
                lastError = e
            }
        }
        // Reached only after all four attempts threw IOException, so lastError is set here. The
        // null fallback exists only because its declared type is nullable.
        val humanMsg = when (lastError) {
            is java.net.UnknownHostException -> "Connexion réseau perdue (DNS) — vérifie le wifi/data et retente plus tard."
            is java.net.SocketTimeoutException -> "Timeout serveur (>2 min) — réseau lent ou serveur débordé."
            else -> lastError?.message ?: "erreur réseau"
        }
        // The last network error is kept as the cause, so its type and stack trace survive behind
        // the user-facing message.
        throw IOException(humanMsg, lastError)
    }

}
