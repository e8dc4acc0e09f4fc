package fr.pelnerex.app

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.launch

class AppViewModel : ViewModel() {

    // ── Tickets ────────────────────────────────────────────────────────────────
    // Résultat de classification associé à la fiche ticket.
    var ticketFicheResult by mutableStateOf<ApiClient.ClassifyResult?>(null)

    fun loadTickets(all: Boolean) {
        loading = true; error = null
        // Set before the request, so the view mode follows the request even if the fetch fails.
        ticketAdminView = all
        viewModelScope.launch {
            try { tickets = api.listTickets(all) }
            catch (e: ApiClient.UnauthorizedException) { handleUnauthorized(e) }
            catch (e: Throwable) { error = e.message ?: e.toString() }
            finally { loading = false }
        }
    }

    fun createTicket(
        title: String,
        body: String,
        context: Map<String, Any?>,
        onDone: (Int) -> Unit,
    ) {
        // Rejects a second call while any request is in flight, so a repeated tap cannot create
        // two tickets.
        if (loading) return
        loading = true; error = null
        viewModelScope.launch {
            try {
                val t = api.createTicket(title, body, context)
                ticketDetail = t
                // ticketDetail is set before onDone, so a screen opened by the callback already
                // has the new ticket.
                onDone(t.id)
            } catch (e: ApiClient.UnauthorizedException) { handleUnauthorized(e) }
            catch (e: Throwable) { error = e.message ?: e.toString() }
            finally { loading = false }
        }
    }

    fun openTicket(id: Int) {
        // Clearing ticketDetail first stops the previous ticket from showing while this one loads
        // or if it fails.
        loading = true; error = null; ticketDetail = null
        viewModelScope.launch {
            try { ticketDetail = api.ticketDetail(id) }
            catch (e: ApiClient.UnauthorizedException) { handleUnauthorized(e) }
            catch (e: Throwable) { error = e.message ?: e.toString() }
            finally { loading = false }
        }
    }

    fun replyTicket(id: Int, body: String, context: Context? = null, imageUri: Uri? = null) {
        // Same in-flight guard as createTicket, so one reply is not posted twice.
        if (loading) return
        loading = true; error = null
        viewModelScope.launch {
            try { ticketDetail = api.addTicketMessage(id, body, context, imageUri) }
            catch (e: ApiClient.UnauthorizedException) { handleUnauthorized(e) }
            catch (e: Throwable) { error = e.message ?: e.toString() }
            finally { loading = false }
        }
    }

    fun setTicketStatus(id: Int, status: String) {
        loading = true; error = null
        viewModelScope.launch {
            try { ticketDetail = api.setTicketStatus(id, status) }
            catch (e: ApiClient.UnauthorizedException) { handleUnauthorized(e) }
            catch (e: Throwable) { error = e.message ?: e.toString() }
            finally { loading = false }
        }
    }

    /** Octets d'une pièce jointe. */
    suspend fun fetchAttachmentBytes(id: Int): ByteArray = api.attachmentBytes(id)
}
