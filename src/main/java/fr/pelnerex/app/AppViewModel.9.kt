package fr.pelnerex.app

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.launch

/**
 * Screen state. Loading is the initial value and LoggedOut carries the message to show on the
 * login screen.
 */
sealed interface Status {
    data object Loading : Status
    data class LoggedOut(val error: String? = null) : Status
    data class LoggedIn(val clearance: String, val clearanceLabel: String?) : Status
    data class Error(val message: String) : Status
}

class AppViewModel(val api: ApiClient) : ViewModel() {

    var status: Status by mutableStateOf(Status.Loading)
        private set

    var loading by mutableStateOf(false)

    var error by mutableStateOf<String?>(null)

    /** Résultats paginés de la recherche d'armes. */
    var searchResults by mutableStateOf<List<ApiClient.ArmGroup>>(emptyList())
    var searchTotal by mutableStateOf(0)

    var munitionDetail by mutableStateOf<ApiClient.MunitionDetail?>(null)
    var munitionEvaluations by mutableStateOf<List<ApiClient.MunitionEvaluation>?>(null)

    var classifyResult by mutableStateOf<ApiClient.ClassifyResult?>(null)

    private var lastFilters: ApiClient.IdentifyFilters? = null
    /**
     * More pages remain while fewer rows are loaded than the server total, e.g. 20 of 45 gives
     * true. A total of 0 gives false.
     */
    val canLoadMore: Boolean get() = searchResults.size < searchTotal

    /** Bascule sur l'écran de connexion. */
    fun handleUnauthorized(e: ApiClient.UnauthorizedException) {
        // The general error is cleared so the login screen shows only the unauthorized message.
        error = null
        status = Status.LoggedOut(e.message)
    }

    // --- Données ---

    /** Évalue une munition virtuelle à partir de son profil. */
    fun evaluateMunitionVirtual(
        name: String,
        profile: Map<String, Any>,
        onDone: () -> Unit,
    ) {
        // One loading flag covers every request, so a call made while another runs is dropped, not
        // queued.
        if (loading) return
        loading = true
        error = null
        munitionDetail = null
        viewModelScope.launch {
            try {
                munitionEvaluations = api.evaluateMunitionVirtual(name, profile)
                onDone()
            } catch (e: ApiClient.UnauthorizedException) {
                // This must come before the Throwable catch, or a session loss would show as an
                // ordinary error instead of the login screen.
                handleUnauthorized(e)
            } catch (e: Throwable) {
                // Exceptions may carry no message, so toString is the fallback.
                error = e.message ?: e.toString()
            } finally {
                // The flag is reset on success, failure and cancellation; otherwise every later
                // call would return early.
                loading = false
            }
        }
    }

    /** Classe une arme virtuelle à partir de son profil. */
    fun classifyArmVirtual(
        name: String,
        profile: Map<String, Any>,
        legalDate: String,
        wizardKind: String? = null,
        wizardBlancheMain: String? = null,
        wizardCouteauLame: String? = null,
        wizardTranchant: String? = null,
        wizardPointes: String? = null,
        coupPoingMixte: Boolean? = null,
    ) {
        if (loading) return
        loading = true
        error = null
        classifyResult = null
        viewModelScope.launch {
            try {
                classifyResult = api.evaluateArmVirtual(
                    name, profile, legalDate, wizardKind,
                    wizardBlancheMain, wizardCouteauLame, wizardTranchant, wizardPointes, coupPoingMixte,
                )
            } catch (e: ApiClient.UnauthorizedException) {
                handleUnauthorized(e)
            } catch (e: Throwable) {
                error = e.message ?: e.toString()
            } finally {
                loading = false
            }
        }
    }

    /** Charge la page suivante des résultats d'identification. */
    fun loadMore() {
        // Paging needs filters from an earlier search; without them nothing happens.
        val filters = lastFilters ?: return
        if (loading || !canLoadMore) return
        loading = true
        error = null
        viewModelScope.launch {
            try {
                // The offset is the count already loaded, so the new page is appended after it and
                // the total is refreshed.
                val page = api.identifyByFilters(filters, offset = searchResults.size)
                searchResults = searchResults + page.results
                searchTotal = page.total
            } catch (e: ApiClient.UnauthorizedException) {
                handleUnauthorized(e)
            } catch (e: Throwable) {
                error = e.message ?: e.toString()
            } finally {
                loading = false
            }
        }
    }

    fun classify(armId: Int, legalDate: String, overrides: Map<String, Any?> = emptyMap()) {
        if (loading) return
        loading = true
        error = null
        classifyResult = null
        viewModelScope.launch {
            try {
                classifyResult = api.classify(armId, legalDate, overrides)
            } catch (e: ApiClient.UnauthorizedException) {
                handleUnauthorized(e)
            } catch (e: Throwable) {
                error = e.message ?: e.toString()
            } finally {
                loading = false
            }
        }
    }

}
