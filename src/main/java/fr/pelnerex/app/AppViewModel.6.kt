package fr.pelnerex.app

import android.content.Context
import android.net.Uri
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.launch

class AppViewModel(
    val api: ApiClient,
) : ViewModel() {

    // ── Recherche / identification ────────────────────────────────────────────

    /** Filtres du dernier identifyByFilters. */
    private var lastFilters: ApiClient.IdentifyFilters? = null

    fun identify(context: Context, photoUri: Uri) {
        // Drops the call while any request runs; all four actions share this flag, so only one
        // runs at a time.
        if (loading) return
        loading = true
        error = null
        viewModelScope.launch {
            try {
                identification = api.identifyPhoto(context, photoUri)
            } catch (e: ApiClient.UnauthorizedException) {
                // Must precede the Throwable catch, which would otherwise absorb it.
                handleUnauthorized(e)
            } catch (t: Throwable) {
                // Falls back to toString() when the exception has no message.
                error = t.message ?: t.toString()
            } finally {
                // Reset in finally so a failure never leaves the flag stuck.
                loading = false
            }
        }
    }

    fun search(query: String, onDone: () -> Unit) {
        if (loading) return
        loading = true
        error = null
        // Cleared so lastFilters only ever describes results that came from identifyByFilters.
        lastFilters = null
        viewModelScope.launch {
            try {
                searchResults = api.searchArms(query)
                searchTotal = searchResults.size
                onDone()
            } catch (e: ApiClient.UnauthorizedException) {
                handleUnauthorized(e)
            } catch (t: Throwable) {
                error = t.message ?: t.toString()
            } finally {
                loading = false
            }
        }
    }

    fun identifyByFilters(filters: ApiClient.IdentifyFilters, onDone: () -> Unit) {
        if (loading) return
        loading = true
        error = null
        lastFilters = filters
        viewModelScope.launch {
            try {
                // Always the first page, so page.total can exceed page.results.size.
                val page = api.identifyByFilters(filters, offset = 0)
                searchResults = page.results
                searchTotal = page.total
                // Runs only on success and before finally, so loading is still true here.
                onDone()
            } catch (e: ApiClient.UnauthorizedException) {
                handleUnauthorized(e)
            } catch (t: Throwable) {
                error = t.message ?: t.toString()
            } finally {
                loading = false
            }
        }
    }

    fun identifyMunitionPhoto(context: Context, photoUri: Uri) {
        if (loading) return
        loading = true
        error = null
        viewModelScope.launch {
            try {
                val identif = api.identifyMunitionPhoto(context, photoUri)
                munitionPhotoIdentif = identif
            } catch (e: ApiClient.UnauthorizedException) {
                handleUnauthorized(e)
            } catch (t: Throwable) {
                error = t.message ?: t.toString()
            } finally {
                loading = false
            }
        }
    }

}
