package fr.pelnerex.app

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit

// This file shows part 3 of 10 of the class AppViewModel. It holds the book photo
// processing pipeline and the accessors for the feeding, munition, search and ticket state.
// Members used here but declared in other parts:
// private fun setBookSessionStatuses(list: List<BookFicheStatus>)
// var bookProcessing: Int
// val bookSourceLabel: String
// private fun appendBookStatus(s: BookFicheStatus)
// private suspend fun extractWithRetry(context: Context, photoUri: Uri): ApiClient.MunitionFicheExtractionResult
// fun handleUnauthorized(e: ApiClient.UnauthorizedException)
// val searchResults: List<ApiClient.ArmGroup>
// val searchTotal: Int
// class BookFicheStatus
class AppViewModel : ViewModel() {

    val api: ApiClient
    private val tokens: TokenStore
    private val bookPhotoSemaphore: Semaphore

    // Derniers filtres de recherche utilisés.
    private var lastFilters: ApiClient.IdentifyFilters? = null

    /**
     * True only after a search has stored its filters and fewer results are loaded than the total.
     * For example, 20 of 57 gives true.
     */
    val canLoadMore: Boolean get() = lastFilters != null && searchResults.size < searchTotal

    var feedingResponse by mutableStateOf<ApiClient.FeedingClassifyResponse?>(null)

    var munitionPhotoIdentif by mutableStateOf<ApiClient.MunitionPhotoIdentif?>(null)

    var tickets by mutableStateOf<List<ApiClient.TicketSummary>>(emptyList())
    var ticketDetail by mutableStateOf<ApiClient.TicketDetail?>(null)
    var ticketAdminView by mutableStateOf(false)

    /**
     * Extrait une fiche depuis une photo de livre, puis la fusionne avec la munition
     * reconnue ou crée une nouvelle munition. Le résultat est ajouté au statut de session.
     */
    fun processBookPhoto(context: Context, photoUri: Uri) {
        // The counter goes up here, before the coroutine starts, so pending work is counted even
        // while the photo waits for a permit. The finally block brings it back down on every path.
        bookProcessing += 1
        viewModelScope.launch {
            // This caps how many photos are extracted and merged at the same time. Photos beyond
            // the available permits wait here in order.
            bookPhotoSemaphore.withPermit {
                try {
                    val result = extractWithRetry(context, photoUri)
                    val extraction = result.extraction
                    val match = result.match
                    // The branch order matters. A photo that is not a fiche stops first. A matched
                    // munition is merged even when the extracted name is blank. Only an unmatched
                    // fiche that has a name creates a new munition.
                    val status = when {
                        !extraction.isFiche -> BookFicheStatus(
                            extraction.canonicalName ?: "(non fiche)",
                            null,
                            emptyList(),
                            emptyList(),
                            extraction.confidence,
                            BookFicheStatus.Outcome.NOT_FICHE,
                        )
                        match != null -> {
                            // Only the listed fields are offered for merging. A blank source label
                            // is sent as null.
                            val report = api.mergeMunitionFiche(
                                match.munitionId,
                                extraction,
                                listOf(
                                    "diametre_balle_mm", "diametre_corps_mm", "diametre_culot_mm",
                                    "longueur_douille_mm", "longueur_totale_mm", "hauteur_bourrelet_mm",
                                    "etui_type", "percussion", "projectile_type", "chasse_gauge",
                                    "poudre", "energie_j_typique", "pression_cip_bar",
                                    "vitesse_initiale_ms", "masse_balle_g", "annee_creation",
                                    "pays_origine", "usage_principal", "origine_militaire",
                                    "description",
                                ),
                                bookSourceLabel.takeIf { it.isNotBlank() },
                                false,
                                result.imageToken,
                            )
                            // MERGED needs at least one applied field. If every offered field was
                            // skipped as a conflict, or none applied, the outcome is
                            // CONFLICT_ONLY.
                            BookFicheStatus(
                                match.canonicalName,
                                match.munitionId,
                                report.applied,
                                report.skippedConflict,
                                extraction.confidence,
                                if (report.applied.isNotEmpty()) BookFicheStatus.Outcome.MERGED
                                else BookFicheStatus.Outcome.CONFLICT_ONLY,
                            )
                        }
                        extraction.canonicalName.isNullOrBlank() -> BookFicheStatus(
                            "(inconnu)",
                            null,
                            emptyList(),
                            emptyList(),
                            extraction.confidence,
                            BookFicheStatus.Outcome.NO_MATCH,
                        )
                        else -> try {
                            // A failed creation is caught here, so it is recorded as NO_MATCH with
                            // the error message instead of ERROR.
                            val detail = api.createMunitionFromFiche(
                                extraction,
                                result.imageToken,
                                bookSourceLabel.takeIf { it.isNotBlank() },
                            )
                            detail.technicalProfile.keys.count { !it.startsWith("_") }
                            // Keys starting with "_" are left out of the reported fields. For
                            // example, {"_meta", "poudre"} reports ["poudre"].
                            BookFicheStatus(
                                detail.canonicalName,
                                detail.munitionId,
                                detail.technicalProfile.keys.filter { !it.startsWith("_") }.toList(),
                                emptyList(),
                                extraction.confidence,
                                BookFicheStatus.Outcome.CREATED,
                            )
                        } catch (e: Throwable) {
                            // Création impossible : la fiche reste sans correspondance.
                            BookFicheStatus(
                                extraction.canonicalName,
                                null,
                                emptyList(),
                                emptyList(),
                                extraction.confidence,
                                BookFicheStatus.Outcome.NO_MATCH,
                                e.message,
                            )
                        }
                    }
                    appendBookStatus(status)
                } catch (e: ApiClient.UnauthorizedException) {
                    // An unauthorized response adds no status entry for this photo.
                    handleUnauthorized(e)
                } catch (e: Throwable) {
                    // Any other failure still adds an ERROR entry with "low" confidence. When the
                    // exception has no message, its toString() is used.
                    appendBookStatus(
                        BookFicheStatus(
                            "(erreur)",
                            null,
                            emptyList(),
                            emptyList(),
                            "low",
                            BookFicheStatus.Outcome.ERROR,
                            e.message ?: e.toString(),
                        )
                    )
                } finally {
                    bookProcessing -= 1
                }
            }
        }
    }

    fun resetBookSession() {
        setBookSessionStatuses(emptyList())
        // The stored session JSON is cleared as well, not just the in-memory statuses.
        tokens.bookSessionJson = null
    }
}
