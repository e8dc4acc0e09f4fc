package fr.pelnerex.app

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.launch

// This file shows one part of the AppViewModel class. This part holds the actions that start
// munition search, munition opening, munition re-evaluation and feeding classification, each
// run in the view model scope. The members used here that are declared in other parts:
//   var loading: Boolean
//   var error: String?
//   var munitionResults: List<ApiClient.MunitionHit>
//   var munitionDetail: ApiClient.MunitionDetail?
//   var munitionEvaluations: List<ApiClient.MunitionEvaluation>
//   var feedingResponse: ApiClient.FeedingClassifyResponse?
//   fun handleUnauthorized(e: ApiClient.UnauthorizedException)
class AppViewModel : ViewModel() {
    // Client du backend, initialisé à la construction du view model.
    val api: ApiClient

    // Recherche de munitions au catalogue.
    fun searchMunitions(query: String) {
        // Any call made while another action is running is dropped, not queued. All four actions
        // share this one flag.
        if (loading) return
        loading = true; error = null
        viewModelScope.launch {
            try {
                munitionResults = api.searchMunitions(query)
            } catch (e: ApiClient.UnauthorizedException) {
                handleUnauthorized(e)
            } catch (e: Throwable) {
                // A Throwable's message may be null, so the exception's text form is used instead.
                error = e.message ?: e.toString()
            } finally {
                // Reset on every outcome, otherwise every later action would return at the guard.
                loading = false
            }
        }
    }

    // Ouvre une munition du catalogue : récupère sa fiche détaillée puis
    // évalue cette munition.
    fun openMunition(munitionId: Int) {
        if (loading) return
        loading = true; error = null
        // Cleared before the launch so the previous munition's sheet and evaluations are never
        // shown under the new id.
        munitionDetail = null; munitionEvaluations = emptyList()
        viewModelScope.launch {
            try {
                val detail = api.munitionDetail(munitionId)
                // Stored before the evaluation call, so if the evaluation fails the sheet stays
                // shown with an empty evaluation list.
                munitionDetail = detail
                val evals = api.evaluateMunition(munitionId)
                munitionEvaluations = evals
            } catch (e: ApiClient.UnauthorizedException) {
                handleUnauthorized(e)
            } catch (e: Throwable) {
                error = e.message ?: e.toString()
            } finally {
                loading = false
            }
        }
    }

    // Ré-évalue la munition avec les hypothèses fournies (overrides).
    fun reevaluateMunition(munitionId: Int, overrides: Map<String, Any?>) {
        if (loading) return
        loading = true; error = null
        viewModelScope.launch {
            try {
                // On failure the previous evaluations stay in place.
                munitionEvaluations = api.evaluateMunition(munitionId, overrides)
            } catch (e: ApiClient.UnauthorizedException) {
                handleUnauthorized(e)
            } catch (e: Throwable) {
                error = e.message ?: e.toString()
            } finally {
                loading = false
            }
        }
    }

    // Classification d'un dispositif d'alimentation.
    fun classifyFeeding(
        armeContexte: String,
        kind: String,
        capacity: Int?,
        modeRepetition: String?,
        percussion: String?,
        calibreMaudit: Boolean
    ) {
        if (loading) return
        loading = true; error = null
        viewModelScope.launch {
            try {
                feedingResponse = api.feedingClassify(
                    armeContexte, kind, capacity, modeRepetition, percussion, calibreMaudit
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

}
