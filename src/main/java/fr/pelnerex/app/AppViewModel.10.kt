package fr.pelnerex.app

import android.app.Application
import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.launch

class AppViewModel(app: Application) : ViewModel() {
    private val tokens = TokenStore(app)
    val api = ApiClient(tokens) { handleUnauthorized(it) }
    private val calibresCache = StringListCache(app, "calibres_v1")
    private val manufacturersCache = StringListCache(app, "manufacturers_v1")

    /**
     * Failures other than an expired session are dropped, and armDetail keeps its previous value.
     */
    fun fetchArmDetail(armId: Int) {
        viewModelScope.launch {
            try {
                armDetail = api.armDetail(armId)
            } catch (e: ApiClient.UnauthorizedException) {
                handleUnauthorized(e)
            } catch (_: Throwable) {}
        }
    }

    fun ensureCalibres() = ensureStringList(
        calibres, calibresCache,
        fetcher = { api.calibres() },
        setter = { calibres = it },
    )
    fun ensureManufacturers() = ensureStringList(
        manufacturers, manufacturersCache,
        fetcher = { api.manufacturers() },
        setter = { manufacturers = it },
    )

    /**
     * Backed by Compose state so readers recompose on change; only this class writes it.
     */
    private val _coherenceRulesState = mutableStateOf<List<Coherence.CoherenceRule>>(emptyList())
    var coherenceRules: List<Coherence.CoherenceRule>
        get() = _coherenceRulesState.value
        private set(value) { _coherenceRulesState.value = value }
    fun ensureCoherenceRules() {
        // An empty list counts as not loaded, so an empty server answer is requested again on
        // every call.
        if (coherenceRules.isNotEmpty()) return
        viewModelScope.launch {
            try {
                coherenceRules = api.coherenceRules()
            } catch (e: ApiClient.UnauthorizedException) {
                handleUnauthorized(e)
            } catch (_: Throwable) {}
        }
    }

    data class BookFicheStatus(
        val canonicalName: String,
        val matchedMunitionId: Int?,
        val appliedFields: List<String>,
        val skippedConflict: List<String>,
        val confidence: String,
        val outcome: Outcome,
        val errorMessage: String? = null,
    ) {
        enum class Outcome { MERGED, CREATED, NO_MATCH, CONFLICT_ONLY, NOT_FICHE, ERROR }
    }

    /** Index calibre → [ApiClient.CalibreInfo], chargé depuis l'index munitions. */
    private val _calibreIndexState = mutableStateOf<Map<String, ApiClient.CalibreInfo>>(emptyMap())
    var calibreIndex: Map<String, ApiClient.CalibreInfo>
        get() = _calibreIndexState.value
        private set(value) { _calibreIndexState.value = value }
    /** Set de calibres chasse (issu de [ApiClient.deriveRules]). */
    private val _chasseGaugesState = mutableStateOf<Set<String>>(emptySet())
    var chasseGauges: Set<String>
        get() = _chasseGaugesState.value
        private set(value) { _chasseGaugesState.value = value }
    fun ensureCalibreIndex() {
        if (calibreIndex.isEmpty()) {
            viewModelScope.launch {
                try {
                    calibreIndex = api.munitionsIndex()
                } catch (e: ApiClient.UnauthorizedException) {
                    handleUnauthorized(e)
                } catch (_: Throwable) {}
            }
        }
        // Launched apart from the index load, so either one can fail without blocking the other;
        // each is skipped once filled.
        if (chasseGauges.isEmpty()) {
            viewModelScope.launch {
                try {
                    chasseGauges = api.deriveRules()
                } catch (e: ApiClient.UnauthorizedException) {
                    handleUnauthorized(e)
                } catch (_: Throwable) {}
            }
        }
    }

    /**
     * Helper générique pour les listes de référentiel (calibres, fabricants) :
     * ne fait rien si la mémoire et le [cache] sont tous deux remplis ; sinon
     * hydrate depuis le [cache], ou à défaut fetch réseau et persiste le résultat.
     */
    private fun ensureStringList(
        current: List<String>,
        cache: StringListCache,
        fetcher: suspend () -> List<String>,
        setter: (List<String>) -> Unit,
    ) {
        // Returns early only when memory and cache are both filled; a filled memory list with an
        // empty cache still runs the load below.
        if (current.isNotEmpty() && cache.get() != null) return
        viewModelScope.launch {
            try {
                // A cache hit wins and skips the network; a failing cache read falls through to
                // the fetch.
                cache.get()?.let { setter(it); return@launch }
            } catch (_: Throwable) {}
            try {
                val list = fetcher()
                // Memory is set before the cache write, so a failing write still leaves the
                // fetched list shown. A failed fetch changes nothing, and the next call tries
                // again.
                setter(list)
                cache.set(list)
            } catch (_: Throwable) {}
        }
    }

    private fun handleUnauthorized(e: ApiClient.UnauthorizedException) {
        // Session invalide : message d'erreur, déconnexion et purge des tokens.
        error = e.message ?: "Session expirée"
        loggedIn = false
        tokens.clear()
    }

    /**
     * Gives code outside this class the same logout path.
     */
    fun handleUnauthorizedPublic(e: ApiClient.UnauthorizedException) {
        handleUnauthorized(e)
    }

}
