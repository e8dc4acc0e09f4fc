package fr.pelnerex.app

import android.content.Context
import android.net.Uri
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.launch

class AppViewModel(val api: ApiClient) : ViewModel() {

    fun mergeMunitionFiche(
        munitionId: Int,
        extraction: ApiClient.MunitionFicheExtraction,
        fields: List<String>,
        sourceLabel: String?,
        overwrite: Boolean,
        imageToken: String?,
        onDone: () -> Unit,
    ) {
        // Only one request runs at a time. A call made while loading is dropped, not queued, so
        // onDone never runs for it.
        if (loading) return
        loading = true
        error = null
        viewModelScope.launch {
            try {
                val report = api.mergeMunitionFiche(munitionId, extraction, fields, sourceLabel, overwrite, imageToken)
                pendingMergeReport = report
                // onDone runs only after a successful merge and after openMunition has been
                // called. On any failure it is skipped.
                openMunition(munitionId)
                onDone()
            } catch (e: ApiClient.UnauthorizedException) {
                handleUnauthorized(e)
            } catch (e: Throwable) {
                // Exceptions without a message fall back to toString(), so error is never set to
                // null here.
                error = e.message ?: e.toString()
            } finally {
                // Clearing loading here covers success and every failure alike.
                loading = false
            }
        }
    }

    fun extractMunitionFiche(context: Context, photoUri: Uri) {
        if (loading) return
        loading = true
        error = null
        viewModelScope.launch {
            try {
                munitionFicheExtraction = api.extractMunitionFicheFromPhoto(context, photoUri)
            } catch (e: ApiClient.UnauthorizedException) {
                handleUnauthorized(e)
            } catch (e: Throwable) {
                error = e.message ?: e.toString()
            } finally {
                loading = false
            }
        }
    }

    fun identifyMunition(filters: ApiClient.MunitionIdentifyFilters) {
        if (loading) return
        loading = true
        error = null
        // This flag is set before the request, so it stays true even if the request fails.
        munitionIdentifySearched = true
        viewModelScope.launch {
            try {
                val resp = api.identifyMunition(filters)
                munitionIdentifyHits = resp.results
                munitionIdentifyTotal = resp.total
            } catch (e: ApiClient.UnauthorizedException) {
                handleUnauthorized(e)
            } catch (e: Throwable) {
                error = e.message ?: e.toString()
            } finally {
                loading = false
            }
        }
    }

    fun searchManufrance(query: String) {
        // When a call is dropped while busy, manufranceQuery is left unchanged.
        if (loading) return
        manufranceQuery = query
        // A blank query clears the hits locally without a request and leaves error as it was.
        if (query.isBlank()) {
            manufranceHits = emptyList()
            return
        }
        loading = true
        error = null
        viewModelScope.launch {
            try {
                manufranceHits = api.searchManufrance(query)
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
