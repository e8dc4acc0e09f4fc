/*
 * Keeps the Compose UI state for the app's screens and makes every server call through the shared
 * ApiClient, backed by TokenStore and three disk caches. Most screen actions follow one pattern:
 * they set `loading` and clear `error`, launch a coroutine in viewModelScope, write the result
 * into a mutableStateOf-backed property, and reset `loading` in `finally`. Most of them also
 * return early while `loading` is true, so only one guarded request runs at a time. An
 * UnauthorizedException from a call goes to handleUnauthorized, which logs the user out and clears
 * the tokens. Book photo processing works differently: up to two photos run at once under a
 * semaphore, `bookProcessing` counts them, and a capped status list is persisted as JSON in
 * TokenStore.
 */
package fr.pelnerex.app

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import java.io.IOException
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit
import org.json.JSONArray
import org.json.JSONObject

/**
 * Session status for the top-level screen. In this class `status` starts as Loading and is changed
 * only by handleUnauthorized, which sets LoggedOut with the error message.
 */
sealed interface Status {
    data object Loading : Status
    data class LoggedOut(val error: String? = null) : Status
    data class LoggedIn(val clearance: String, val clearanceLabel: String?) : Status
    data class Error(val message: String) : Status
}

/**
 * Every exposed value is read from a Compose state holder, so composables that read it recompose
 * when it changes. Property initializers and the two init blocks run in textual order, so each
 * init block may only use fields declared above it.
 */
class AppViewModel(
    val tokens: TokenStore,
    val api: ApiClient,
    /** Cache disque de la liste des calibres. */
    val calibresCache: StringListCache,
    /** Cache disque de la liste des fabricants. */
    val manufacturersCache: StringListCache,
    /** Cache disque du schéma wizard. */
    val schemaCache: SchemaCache,
) : ViewModel() {

    /**
     * Filters of the last identifyByFilters call. A non-null value enables paging through loadMore
     * and canLoadMore; search() resets it to null so text results are never paged.
     */
    private var lastFilters: ApiClient.IdentifyFilters? = null

    // Auth state
    private val _loggedIn = mutableStateOf(tokens.isLoggedIn)
    /**
     * An empty string means no known email; logout puts it back to "".
     */
    private val _currentEmail = mutableStateOf(tokens.userEmail ?: "")
    /**
     * isAdmin and canRaiseTickets compare this value against exact lowercase role strings.
     */
    private val _currentRole = mutableStateOf(tokens.userRole ?: "")
    /**
     * Liste des capabilities nominatives de l'utilisateur (même vocabulaire que
     * `User.capabilities` côté backend).
     */
    private val _currentCapabilities = mutableStateOf<Set<String>>(emptySet())

    /** Vrai tant que l'utilisateur doit changer son mot de passe ; mis à jour
     *  à chaque /me. */
    private val _mustChangePassword = mutableStateOf(false)

    // Freshness / "data as of" indicator — null = unknown/offline
    private val _freshness = mutableStateOf<ApiClient.Freshness?>(null)

    // Update available — null = app is up to date (or check never ran).
    private val _updateInfo = mutableStateOf<ApiClient.AppVersion?>(null)

    // Loading / error
    private val _loading = mutableStateOf(false)
    /**
     * Message for the UI; null means no error. Nearly every action clears it before starting and
     * sets it from the exception message on failure.
     */
    private val _error = mutableStateOf<String?>(null)

    /**
     * Runs only when TokenStore reports a stored session. It starts three independent coroutines,
     * so a failed profile call does not stop the freshness or schema loads.
     */
    init {
        // If a token survives from a previous session, populate user info silently.
        if (_loggedIn.value) {
            // Refreshes the profile from the server. On any failure, such as an expired token, the
            // fields keep the values seeded from TokenStore and the user stays logged in until
            // another call fails.
            viewModelScope.launch {
                try {
                    val me = api.me()
                    _currentEmail.value = me.email
                    _currentRole.value = me.role
                    // Writing the role back keeps the stored copy current for the next cold start,
                    // when _currentRole is seeded from it.
                    tokens.userRole = me.role
                    // Synchronise le flag must_change_password depuis /me.
                    _mustChangePassword.value = me.mustChangePassword
                    // Capabilities are not read from TokenStore, so after a restart they stay
                    // empty until this call succeeds. Until then canRaiseTickets and
                    // canManageTickets depend on the role alone.
                    _currentCapabilities.value = me.capabilities.toSet()
                } catch (_: Throwable) {
                    // Token might be expired — user info keeps its stored values.
                }
            }
            viewModelScope.launch {
                try {
                    // Stays null when the server cannot be reached, which the UI reads as unknown
                    // or offline.
                    _freshness.value = api.freshness()
                } catch (_: Throwable) {
                    // Offline / unreachable — leave null.
                }
            }
            // Schéma wizard : le cache disque est appliqué d'abord, puis la
            // version réseau le remplace et est sauvegardée en cache. Un échec
            // réseau laisse le schéma issu du cache en place.
            viewModelScope.launch(kotlinx.coroutines.Dispatchers.IO) {
                // Runs on the IO dispatcher. The cached raw text is parsed first so that a schema
                // exists offline; when parseSchema returns null, WizardSchema.schema is left
                // unchanged.
                val cached = schemaCache.load()
                if (cached != null) {
                    val parsed = api.parseSchema(cached)
                    if (parsed != null) WizardSchema.schema = parsed
                }
                try {
                    // A non-null result is a pair of the parsed schema and its raw text. The raw
                    // text is saved so the next start parses the same content; a null result keeps
                    // whatever came from the cache.
                    val fresh = api.wizardSchema()
                    if (fresh != null) {
                        val (parsed, raw) = fresh
                        WizardSchema.schema = parsed
                        // Saving happens after the schema is applied, so a failed save lands in
                        // the catch below with the fresh schema already in use.
                        schemaCache.save(raw)
                    }
                } catch (_: Throwable) {
                    // Réseau KO — on garde le cache affiché.
                }
            }
        }
    }

    /**
     * Public setter used by login, logout and handleUnauthorized; it only changes UI state, and
     * the token store is cleared separately.
     */
    var loggedIn: Boolean
        get() = _loggedIn.value
        set(value) { _loggedIn.value = value }
    var currentEmail: String
        get() = _currentEmail.value
        set(value) { _currentEmail.value = value }
    var currentRole: String
        get() = _currentRole.value
        set(value) { _currentRole.value = value }
    /**
     * Exact, case-sensitive match; "Admin" does not count.
     */
    fun isAdmin(): Boolean = currentRole == "admin"

    // ─── Matrice permissions nominatives ───
    // Source de vérité auth fine : la liste de capabilities retournée par /me.
    var currentCapabilities: Set<String>
        get() = _currentCapabilities.value
        set(value) {
            // The whole set is replaced; login and the profile refresh supply it as a Set built
            // from the server's list.
            _currentCapabilities.value = value
        }

    /**
     * Autorisation « ouvrir un ticket » : tous les admins, les experts,
     * OU les utilisateurs ayant la capability `raise_tickets`.
     */
    val canRaiseTickets: Boolean get() {
        // Worked cases: role "expert" with no capabilities gives true; role "user" with
        // {"raise_tickets"} gives true; role "user" with only {"manage_tickets"} gives false,
        // because manage does not imply raise here.
        if (isAdmin()) return true
        if (currentRole == "expert") return true
        return currentCapabilities.contains("raise_tickets")
    }

    /**
     * Autorisation gestion complète des tickets. Réservé aux admins ou aux
     * utilisateurs ayant la capability `manage_tickets`.
     */
    val canManageTickets: Boolean get() = isAdmin() || currentCapabilities.contains("manage_tickets")

    /**
     * Set from the login response, the profile refresh and the changePassword response; logout
     * resets it to false.
     */
    var mustChangePassword: Boolean
        get() = _mustChangePassword.value
        set(value) { _mustChangePassword.value = value }
    /**
     * Written at start-up and at login; null means unknown.
     */
    var freshness: ApiClient.Freshness?
        get() = _freshness.value
        set(value) { _freshness.value = value }

    /** Pose la version disponible ; null = aucune mise à jour à proposer. */
    var updateInfo: ApiClient.AppVersion?
        get() = _updateInfo.value
        /**
         * Private setter, so only checkForUpdate (set) and dismissUpdate (clear) change it.
         */
        private set(value) { _updateInfo.value = value }

    /** Publie la version du serveur si son versionCode dépasse [currentVersionCode].
     *  Best-effort, échecs silencieux (offline OK). */
    fun checkForUpdate(currentVersionCode: Long) {
        // Worked cases: installed 41 and server 42 sets updateInfo; server 41, or a null answer,
        // leaves it unchanged, so a value found earlier stays set.
        viewModelScope.launch {
            try {
                val info = api.appVersion()
                if (info != null && info.versionCode > currentVersionCode) {
                    updateInfo = info
                }
            } catch (_: Throwable) {
                // best effort
            }
        }
    }

    /**
     * The banner stays hidden until a later checkForUpdate finds a newer versionCode.
     */
    fun dismissUpdate() { updateInfo = null }
    /**
     * One busy flag shared by all guarded actions. A second guarded action started while it is
     * true is dropped, not queued; for example, a search typed during a classify does nothing.
     */
    var loading: Boolean
        get() = _loading.value
        set(value) { _loading.value = value }
    var error: String?
        get() = _error.value
        set(value) { _error.value = value }


    /**
     * Set by identify and cleared by logout.
     */
    private var identificationState = mutableStateOf<ApiClient.Identification?>(null)
    var identification
        get() = identificationState.value
        set(value) { identificationState.value = value }

    // Onglet Recherche — résultats par modèle d'arme.
    private var searchResultsState = mutableStateOf<List<ApiClient.ArmGroup>>(emptyList())
    /**
     * Shared by text search and filter identification; identifyByFilters and search replace the
     * list, while loadMore appends to it.
     */
    var searchResults
        get() = searchResultsState.value
        set(v) { searchResultsState.value = v }
    private var searchTotalState = mutableStateOf(0)
    /**
     * Server total used for paging. After a text search it equals the list size, so canLoadMore is
     * false.
     */
    var searchTotal
        get() = searchTotalState.value
        set(v) { searchTotalState.value = v }

    /**
     * Cleared before each classify or classifyArmVirtual request and on logout, so an old verdict
     * is never shown beside a new request.
     */
    private var classifyResultState = mutableStateOf<ApiClient.ClassifyResult?>(null)
    var classifyResult
        get() = classifyResultState.value
        set(value) { classifyResultState.value = value }

    // Détail modèle d'arme.
    private var armDetailState = mutableStateOf<ApiClient.ArmDetail?>(null)
    var armDetail
        get() = armDetailState.value
        set(value) { armDetailState.value = value }

    /**
     * Seeded by the second init block from calibresCache, then filled by ensureCalibres.
     */
    private var calibresState = mutableStateOf<List<String>>(emptyList())
    var calibres
        get() = calibresState.value
        set(v) { calibresState.value = v }
    private var manufacturersState = mutableStateOf<List<String>>(emptyList())
    var manufacturers
        get() = manufacturersState.value
        set(v) { manufacturersState.value = v }

    /**
     * Must stay below the calibres and manufacturers state declarations, because it writes through
     * their setters and initialization follows textual order. When a cache returns null, the list
     * keeps its empty initial value.
     */
    init {
        // Relit depuis le disque les listes de calibres et de fabricants en cache.
        calibresCache.get()?.let { calibres = it }
        manufacturersCache.get()?.let { manufacturers = it }
    }

    /**
     * Filled by searchMunitions.
     */
    private var munitionResultsState = mutableStateOf<List<ApiClient.MunitionHit>>(emptyList())
    var munitionResults
        get() = munitionResultsState.value
        set(v) { munitionResultsState.value = v }

    /** Détail UI d'une fiche munition. */
    private var munitionDetailState = mutableStateOf<ApiClient.MunitionDetail?>(null)
    /**
     * Cleared by openMunition and evaluateMunitionVirtual before their requests, and reloaded by
     * mergeMunitionFiche after a merge.
     */
    var munitionDetail
        get() = munitionDetailState.value
        set(v) { munitionDetailState.value = v }

    /**
     * Replaced by openMunition, reevaluateMunition, evaluateMunitionVirtual and
     * mergeMunitionFiche.
     */
    private var munitionEvaluationsState = mutableStateOf<List<ApiClient.MunitionEvaluation>>(emptyList())
    var munitionEvaluations
        get() = munitionEvaluationsState.value
        set(v) { munitionEvaluationsState.value = v }

    /** Requête Manufrance en cours. */
    private var manufranceQueryState = mutableStateOf("")
    /**
     * Written by searchManufrance before the blank check, so the field echoes what was typed even
     * when no request is made; it is not written when the call is dropped because `loading` is
     * true.
     */
    var manufranceQuery
        get() = manufranceQueryState.value
        set(v) { manufranceQueryState.value = v }
    private var manufranceHitsState = mutableStateOf<List<ApiClient.ManufranceHit>>(emptyList())
    var manufranceHits
        get() = manufranceHitsState.value
        set(v) { manufranceHitsState.value = v }

    // Scan munitions par étiquette.
    private var munitionIdentifyHitsState = mutableStateOf<List<ApiClient.MunitionIdentifyHit>>(emptyList())
    /**
     * Results of the first page of identifyMunition, at most MUNITION_IDENTIFY_LIMIT entries.
     */
    var munitionIdentifyHits
        get() = munitionIdentifyHitsState.value
        set(v) { munitionIdentifyHitsState.value = v }
    private var munitionIdentifyTotalState = mutableStateOf(0)
    /**
     * Server-side match count; it can exceed the list size, for example 130 matches with 50
     * listed.
     */
    var munitionIdentifyTotal
        get() = munitionIdentifyTotalState.value
        set(v) { munitionIdentifyTotalState.value = v }
    private var munitionIdentifySearchedState = mutableStateOf(false)
    /**
     * Set to true when identifyMunition starts, even if the request later fails, so the UI can
     * tell "never searched" from "no results"; nothing in this class resets it.
     */
    var munitionIdentifySearched
        get() = munitionIdentifySearchedState.value
        set(v) { munitionIdentifySearchedState.value = v }

    private var munitionFicheExtractionState = mutableStateOf<ApiClient.MunitionFicheExtractionResult?>(null)
    /**
     * Filled by extractMunitionFiche.
     */
    var munitionFicheExtraction
        get() = munitionFicheExtractionState.value
        set(v) { munitionFicheExtractionState.value = v }

    // Fusion en attente : extraction, fiche cible, image et rapport de fusion.
    private var pendingMergeExtractionState = mutableStateOf<ApiClient.MunitionFicheExtraction?>(null)
    /**
     * Of these four pending-merge values, only the report is written inside this class, by
     * mergeMunitionFiche; the others change only through their public setters.
     */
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
     * Stored in TokenStore, not in Compose state. A blank value is stored as null and null reads
     * back as "", so "  " becomes "". processBookPhoto turns "" into a null label.
     */
    var bookSourceLabel: String
        get() = tokens.bookSourceLabel.orEmpty()
        set(v) { tokens.bookSourceLabel = v.ifBlank { null } }

    // The session saved by appendBookStatus is read back, so the statuses survive a restart.
    private var bookSessionStatusesState = mutableStateOf(bookSessionStatusesFromJson(tokens.bookSessionJson))
    /**
     * Seeded from the persisted JSON; an unreadable value gives an empty list. The setter is
     * private, so only appendBookStatus and resetBookSession change the list, and each also
     * rewrites the persisted copy.
     */
    var bookSessionStatuses
        get() = bookSessionStatusesState.value
        private set(v) { bookSessionStatusesState.value = v }

    /**
     * Number of book photos submitted but not finished, including those still waiting for a
     * semaphore permit. It is raised before the launch so the UI sees it at once, and lowered in
     * `finally`.
     */
    var bookProcessing by mutableStateOf(0)

    /** Ajoute un entry dans le compteur de session et persiste (max 200). */
    private fun appendBookStatus(s: BookFicheStatus) {
        // Newest entry first. Example: with 200 entries, adding one puts it at index 0 and drops
        // the oldest.
        bookSessionStatuses = (listOf(s) + bookSessionStatuses).take(200)
        // The whole list is serialized again on each append.
        tokens.bookSessionJson = bookSessionStatusesToJson(bookSessionStatuses)
    }

    /**
     * Extraction de fiche depuis une photo, avec nouvelles tentatives sur IOException
     * (attentes 2s, 6s, 15s ; 4 tentatives au total). Les autres erreurs propagent
     * immédiatement.
     */
    private suspend fun extractWithRetry(
        context: Context,
        photoUri: Uri,
    ): ApiClient.MunitionFicheExtractionResult {
        // The first entry, 0, means the first attempt runs at once. Four entries give four
        // attempts and 2 + 6 + 15 = 23 s of waiting before the last failure is reported.
        val backoffMs = listOf(0L, 2_000L, 6_000L, 15_000L)
        var lastError: IOException? = null
        for (delayMs in backoffMs) {
            if (delayMs > 0) kotlinx.coroutines.delay(delayMs)
            try {
                // Only IOException is retried; any other exception, including cancellation, leaves
                // the loop at once.
                return api.extractMunitionFicheFromPhoto(context, photoUri)
            } catch (e: IOException) {
                lastError = e
            }
        }
        // The message depends only on the last failure. UnknownHostException and
        // SocketTimeoutException are IOException subclasses picked out for clearer text.
        val humanMsg = when (lastError) {
            is java.net.UnknownHostException -> "Connexion réseau perdue (DNS) — vérifie le wifi/data et retente plus tard."
            is java.net.SocketTimeoutException -> "Timeout serveur (>2 min) — réseau lent ou serveur débordé."
            else -> lastError?.message ?: "erreur réseau"
        }
        // The last IOException is kept as the cause of the rethrown one.
        throw IOException(humanMsg, lastError)
    }


    /**
     * Two permits. Further photos suspend in withPermit until a permit frees up; they are not
     * dropped the way the `loading` guard drops calls.
     */
    private val bookPhotoSemaphore = Semaphore(BOOK_PHOTOS_AT_ONCE)

    /**
     * Example: 50 groups loaded of a total of 120 gives true; at 120 it gives false. After a text
     * search lastFilters is null, so it is always false.
     */
    val canLoadMore: Boolean get() = lastFilters != null && searchResults.size < searchTotal

    /**
     * Set by classifyFeeding.
     */
    var feedingResponse by mutableStateOf<ApiClient.FeedingClassifyResponse?>(null)

    /**
     * Set by identifyMunitionPhoto.
     */
    var munitionPhotoIdentif by mutableStateOf<ApiClient.MunitionPhotoIdentif?>(null)

    /**
     * Set by loadTickets.
     */
    var tickets by mutableStateOf<List<ApiClient.TicketSummary>>(emptyList())
    /**
     * Replaced with the server's copy after openTicket, createTicket, replyTicket and
     * setTicketStatus.
     */
    var ticketDetail by mutableStateOf<ApiClient.TicketDetail?>(null)
    /**
     * Records the `all` flag of the last loadTickets call, set before the request completes.
     */
    var ticketAdminView by mutableStateOf(false)

    /**
     * Extrait une fiche depuis une photo de livre, puis la fusionne avec la munition
     * reconnue ou crée une nouvelle munition. Le résultat est ajouté au statut de session.
     */
    fun processBookPhoto(context: Context, photoUri: Uri) {
        // Does not check or set `loading`, so photo processing runs alongside the other actions.
        bookProcessing += 1
        viewModelScope.launch {
            bookPhotoSemaphore.withPermit {
                try {
                    // Retries happen inside the permit, so a photo keeps its permit during the
                    // backoff waits.
                    val result = extractWithRetry(context, photoUri)
                    val extraction = result.extraction
                    val match = result.match
                    // Branch order matters: non-fiches are handled first, and a server match is
                    // tried before the name check, so a matched fiche is merged even when its own
                    // extracted name is blank.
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
                            // Merges a fixed set of technical fields with overwrite=false. A blank
                            // book label is sent as null, and the extraction's image token is
                            // passed along with the merge.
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
                            // The outcome is MERGED when at least one field was applied, otherwise
                            // CONFLICT_ONLY. Example: applied=[] and skipped=["poudre"] gives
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
                        // With no match and no usable name, no creation is attempted.
                        extraction.canonicalName.isNullOrBlank() -> BookFicheStatus(
                            "(inconnu)",
                            null,
                            emptyList(),
                            emptyList(),
                            extraction.confidence,
                            BookFicheStatus.Outcome.NO_MATCH,
                        )
                        else -> try {
                            // Creates a new munition from the extraction. A failure here is
                            // recorded as NO_MATCH with the exception message instead of reaching
                            // the outer ERROR branch.
                            val detail = api.createMunitionFromFiche(
                                extraction,
                                result.imageToken,
                                bookSourceLabel.takeIf { it.isNotBlank() },
                            )
                            // Profile keys starting with "_" are left out of appliedFields; for
                            // example, keys {"poudre", "_src"} give ["poudre"].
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
                    // Exactly one status entry per photo that completes without an
                    // UnauthorizedException.
                    appendBookStatus(status)
                } catch (e: ApiClient.UnauthorizedException) {
                    // No status entry is recorded for this photo; the session is ended instead.
                    handleUnauthorized(e)
                } catch (e: Throwable) {
                    // Any other failure, including one left after all retries or a failed merge,
                    // is recorded as ERROR with confidence "low" and the exception text.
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
                    // Runs on every path, including cancellation, so the counter returns to zero
                    // once all jobs end.
                    bookProcessing -= 1
                }
            }
        }
    }

    /**
     * Clears both the in-memory list and the persisted JSON. Photos still in flight append their
     * status afterwards.
     */
    fun resetBookSession() {
        bookSessionStatuses = emptyList()
        tokens.bookSessionJson = null
    }


    // ── Tickets ────────────────────────────────────────────────────────────────
    // Résultat de classification associé à la fiche ticket.
    var ticketFicheResult by mutableStateOf<ApiClient.ClassifyResult?>(null)

    /**
     * Unlike most actions it has no `loading` guard, so overlapping calls both run and each resets
     * `loading` when it ends.
     */
    fun loadTickets(all: Boolean) {
        loading = true; error = null
        ticketAdminView = all
        viewModelScope.launch {
            try { tickets = api.listTickets(all) }
            catch (e: ApiClient.UnauthorizedException) { handleUnauthorized(e) }
            catch (e: Throwable) { error = e.message ?: e.toString() }
            finally { loading = false }
        }
    }

    /**
     * The context map is handed to api.createTicket unchanged. onDone receives the new ticket's id
     * only on success, after ticketDetail holds it.
     */
    fun createTicket(
        title: String,
        body: String,
        context: Map<String, Any?>,
        onDone: (Int) -> Unit,
    ) {
        if (loading) return
        loading = true; error = null
        viewModelScope.launch {
            try {
                val t = api.createTicket(title, body, context)
                ticketDetail = t
                onDone(t.id)
            } catch (e: ApiClient.UnauthorizedException) { handleUnauthorized(e) }
            catch (e: Throwable) { error = e.message ?: e.toString() }
            finally { loading = false }
        }
    }

    /**
     * ticketDetail is cleared first so the previous ticket is not shown while this one loads;
     * there is no `loading` guard.
     */
    fun openTicket(id: Int) {
        loading = true; error = null; ticketDetail = null
        viewModelScope.launch {
            try { ticketDetail = api.ticketDetail(id) }
            catch (e: ApiClient.UnauthorizedException) { handleUnauthorized(e) }
            catch (e: Throwable) { error = e.message ?: e.toString() }
            finally { loading = false }
        }
    }

    /**
     * The image attachment is optional; both context and imageUri default to null and are passed
     * through as given.
     */
    fun replyTicket(id: Int, body: String, context: Context? = null, imageUri: Uri? = null) {
        if (loading) return
        loading = true; error = null
        viewModelScope.launch {
            try { ticketDetail = api.addTicketMessage(id, body, context, imageUri) }
            catch (e: ApiClient.UnauthorizedException) { handleUnauthorized(e) }
            catch (e: Throwable) { error = e.message ?: e.toString() }
            finally { loading = false }
        }
    }

    /**
     * No `loading` guard; the server's updated ticket replaces ticketDetail.
     */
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


    /** Fiche ticket : re-évaluation 'et si…' d'une CL/CN/HC. Routage
     *  selon la source de l'arme du ticket :
     *  - catalogue (`arm_model_id` non null) → classify sur l'arme enregistrée.
     *  - arme virtuelle (`arm_model_id` null, `arm_model_name` saisi librement)
     *    → evaluateArmVirtual. La config d'origine (wizard_kind + hints) est
     *    renvoyée au backend pour que la simulation suive le parcours d'origine. */
    fun reevaluateTicket(context: Map<String, Any?>) {
        // Missing or wrongly typed entries fall back to defaults instead of throwing; an absent
        // "reeval" map gives an empty override set and today's date.
        val reeval = context["reeval"] as? Map<String, Any?> ?: emptyMap()
        // Null-valued overrides are dropped so the map can be non-null; for example, {"a": 1, "b":
        // null} becomes {"a": 1}.
        @Suppress("UNCHECKED_CAST")
        val overrides = (reeval["overrides"] as? Map<String, Any?> ?: emptyMap()).filterValues { it != null }.mapValues { it.value!! }
        // A blank or missing date becomes today's date in ISO form (yyyy-MM-dd), since that is
        // what LocalDate.toString gives.
        val legalDate = (reeval["legal_date"] as? String)?.takeIf { it.isNotBlank() }
            ?: java.time.LocalDate.now().toString()
        // Parsed JSON numbers may be Integer, Long or Double, so the value is read as Number; for
        // example, 12.0 gives 12.
        val armId = (reeval["arm_model_id"] as? Number)?.toInt()
        val wizardKind = reeval["wizard_kind"] as? String
        @Suppress("UNCHECKED_CAST")
        val hints = reeval["hints"] as? Map<String, Any?> ?: emptyMap()
        // The arm name is read from the top-level context, not from the "reeval" map.
        val armModelName = context["arm_model_name"] as? String ?: "(arme personnalisée)"
        loading = true
        error = null
        // Cleared before the request so a stale verdict is not shown while waiting.
        ticketFicheResult = null
        viewModelScope.launch {
            try {
                // A catalogue id selects classify on the stored arm; without one, the virtual
                // evaluation is fed the stored wizard kind and hints by name.
                ticketFicheResult = if (armId != null) {
                    api.classify(armId, legalDate, overrides)
                } else {
                    api.evaluateArmVirtual(
                        armModelName = armModelName,
                        overrides = overrides,
                        legalDate = legalDate,
                        wizardKind = wizardKind,
                        blancheMain = hints["blanche_main"] as? String,
                        couteauLame = hints["couteau_lame"] as? String,
                        tranchant = hints["tranchant"] as? String,
                        pointes = hints["pointes"] as? String,
                        coupPoingMixte = hints["coup_poing_mixte"] as? Boolean,
                    )
                }
            } catch (e: ApiClient.UnauthorizedException) {
                handleUnauthorized(e)
            } catch (e: Throwable) {
                error = e.message ?: e.toString()
            } finally {
                loading = false
            }
        }
    }

    /**
     * Guarded by `loading`; profile fields are filled from the login response before the user is
     * marked logged in.
     */
    fun login(email: String, password: String, onDone: () -> Unit) {
        if (loading) return
        loading = true
        error = null
        viewModelScope.launch {
            try {
                val user = api.login(email, password)
                currentEmail = user.email
                currentRole = user.role
                // Persisted so the next cold start seeds currentRole from it.
                tokens.userRole = user.role
                mustChangePassword = user.mustChangePassword
                currentCapabilities = user.capabilities.toSet()
                // Badge « base à jour » de l'accueil, comme au démarrage avec une session stockée.
                freshness = runCatching { api.freshness() }.getOrNull()
                // Set after all profile fields, so a screen that switches on loggedIn already sees
                // the filled profile; onDone follows.
                loggedIn = true
                onDone()
            } catch (e: ApiClient.UnauthorizedException) {
                // On login an UnauthorizedException means bad credentials, so handleUnauthorized
                // is not called and `status` stays as it was.
                error = e.message ?: "Identifiants invalides"
            } catch (e: Throwable) {
                error = e.message ?: e.toString()
            } finally {
                loading = false
            }
        }
    }

    /**
     * Not guarded by `loading`. After api.logout it resets the auth fields and the identification,
     * search and classification results.
     */
    fun logout() {
        api.logout()
        loggedIn = false
        currentEmail = ""
        currentRole = ""
        mustChangePassword = false
        identification = null
        searchResults = emptyList()
        classifyResult = null
        error = null
    }

    /**
     * oldPassword may be null and is passed as given. onSuccess runs after mustChangePassword has
     * taken the server's value.
     */
    fun changePassword(oldPassword: String?, newPassword: String, onSuccess: () -> Unit) {
        if (loading) return
        loading = true
        error = null
        viewModelScope.launch {
            try {
                val user = api.changePassword(oldPassword, newPassword)
                // On utilise la valeur renvoyée par le serveur.
                mustChangePassword = user.mustChangePassword
                onSuccess()
            } catch (e: ApiClient.UnauthorizedException) {
                handleUnauthorized(e)
            } catch (e: Throwable) {
                error = e.message ?: e.toString()
            } finally {
                loading = false
            }
        }
    }


    // ── Recherche / identification ────────────────────────────────────────────

    fun identify(context: Context, photoUri: Uri) {
        if (loading) return
        loading = true
        error = null
        viewModelScope.launch {
            try {
                identification = api.identifyPhoto(context, photoUri)
            } catch (e: ApiClient.UnauthorizedException) {
                handleUnauthorized(e)
            } catch (t: Throwable) {
                error = t.message ?: t.toString()
            } finally {
                loading = false
            }
        }
    }

    /**
     * Clearing lastFilters before the request turns off paging for these results.
     */
    fun search(query: String, onDone: () -> Unit) {
        if (loading) return
        loading = true
        error = null
        lastFilters = null
        viewModelScope.launch {
            try {
                searchResults = api.searchArms(query)
                // Example: 17 results give a total of 17, so canLoadMore is false.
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

    /**
     * Loads the first page at offset 0 and remembers the filters so loadMore can ask for the
     * following pages.
     */
    fun identifyByFilters(filters: ApiClient.IdentifyFilters, onDone: () -> Unit) {
        if (loading) return
        loading = true
        error = null
        lastFilters = filters
        viewModelScope.launch {
            try {
                val page = api.identifyByFilters(filters, offset = 0)
                searchResults = page.groups
                searchTotal = page.total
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
                munitionPhotoIdentif = api.identifyMunitionPhoto(context, photoUri)
            } catch (e: ApiClient.UnauthorizedException) {
                handleUnauthorized(e)
            } catch (t: Throwable) {
                error = t.message ?: t.toString()
            } finally {
                loading = false
            }
        }
    }


    /**
     * The caller chooses the fields and the overwrite flag. The server's report is kept in
     * pendingMergeReport, then the fiche and its evaluations are reloaded within the same
     * `loading` window.
     */
    fun mergeMunitionFiche(
        munitionId: Int,
        extraction: ApiClient.MunitionFicheExtraction,
        fields: List<String>,
        sourceLabel: String?,
        overwrite: Boolean,
        imageToken: String?,
        onDone: () -> Unit,
    ) {
        if (loading) return
        loading = true
        error = null
        viewModelScope.launch {
            try {
                pendingMergeReport = api.mergeMunitionFiche(munitionId, extraction, fields, sourceLabel, overwrite, imageToken)
                // onDone runs only after a successful merge and after the merged fiche has been
                // reloaded (openMunition would be dropped here: this request still holds loading).
                // On any failure it is skipped.
                munitionDetail = api.munitionDetail(munitionId)
                // Evaluations are reloaded too, since merged fields can change them.
                munitionEvaluations = api.evaluateMunition(munitionId)
                onDone()
            } catch (e: ApiClient.UnauthorizedException) {
                handleUnauthorized(e)
            } catch (e: Throwable) {
                error = e.message ?: e.toString()
            } finally {
                loading = false
            }
        }
    }

    /**
     * Single attempt, without the retry used by processBookPhoto.
     */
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

    /**
     * Asks for the first MUNITION_IDENTIFY_LIMIT results at offset 0; there is no paging beyond
     * that page here.
     */
    fun identifyMunition(filters: ApiClient.MunitionIdentifyFilters) {
        if (loading) return
        loading = true
        error = null
        munitionIdentifySearched = true
        viewModelScope.launch {
            try {
                val resp = api.identifyMunition(MUNITION_IDENTIFY_LIMIT, 0, filters)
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

    /**
     * A blank query clears the hits without a request and without touching `loading`.
     */
    fun searchManufrance(query: String) {
        if (loading) return
        manufranceQuery = query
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

    // Recherche de munitions au catalogue.
    fun searchMunitions(query: String) {
        // Guarded by `loading`; the result list replaces the previous one.
        if (loading) return
        loading = true; error = null
        viewModelScope.launch {
            try {
                munitionResults = api.searchMunitions(query)
            } catch (e: ApiClient.UnauthorizedException) {
                handleUnauthorized(e)
            } catch (e: Throwable) {
                error = e.message ?: e.toString()
            } finally {
                loading = false
            }
        }
    }

    // Ouvre une munition du catalogue : récupère sa fiche détaillée puis
    // évalue cette munition.
    fun openMunition(munitionId: Int) {
        // Both values are cleared first. Detail and evaluations load one after the other, so if
        // the evaluation fails the detail stays shown with `error` set.
        if (loading) return
        loading = true; error = null
        munitionDetail = null; munitionEvaluations = emptyList()
        viewModelScope.launch {
            try {
                munitionDetail = api.munitionDetail(munitionId)
                munitionEvaluations = api.evaluateMunition(munitionId)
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
        // Only the evaluations are replaced; munitionDetail is left as it is.
        if (loading) return
        loading = true; error = null
        viewModelScope.launch {
            try {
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
        // Arguments are forwarded positionally in the same order as this method's parameters.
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


    /**
     * Starts as Loading; only handleUnauthorized changes it.
     */
    var status: Status by mutableStateOf(Status.Loading)
        private set

    /** Bascule sur l'écran de connexion. */
    fun handleUnauthorized(e: ApiClient.UnauthorizedException) {
        // Session invalide : message d'erreur, déconnexion et purge des tokens. The login screen
        // shows only this message.
        error = e.message ?: "Session expirée"
        // Carries the same message as `error`.
        status = Status.LoggedOut(error)
        loggedIn = false
        // Clearing the tokens comes after the UI state change.
        tokens.clear()
    }

    // --- Données ---

    /** Évalue une munition virtuelle à partir de son profil. */
    fun evaluateMunitionVirtual(
        name: String,
        profile: Map<String, Any>,
        onDone: () -> Unit,
    ) {
        // munitionDetail is cleared because a virtual munition has no catalogue fiche, so the
        // evaluation screen shows no stale fiche; onDone runs only on success.
        if (loading) return
        loading = true
        error = null
        munitionDetail = null
        viewModelScope.launch {
            try {
                munitionEvaluations = api.evaluateMunitionVirtual(name, profile)
                onDone()
            } catch (e: ApiClient.UnauthorizedException) {
                handleUnauthorized(e)
            } catch (e: Throwable) {
                error = e.message ?: e.toString()
            } finally {
                loading = false
            }
        }
    }

    /** Classe une arme virtuelle à partir de son profil. */
    fun classifyArmVirtual(
        name: String,
        profile: Map<String, Any?>,
        legalDate: String,
        wizardKind: String? = null,
        wizardBlancheMain: String? = null,
        wizardCouteauLame: String? = null,
        wizardTranchant: String? = null,
        wizardPointes: String? = null,
        coupPoingMixte: Boolean? = null,
    ) {
        // Arguments are passed positionally, so their order must match api.evaluateArmVirtual's
        // parameters; reevaluateTicket calls the same method with named arguments.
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
        // Does nothing without remembered filters, while busy, or when everything is loaded.
        val filters = lastFilters ?: return
        if (loading || !canLoadMore) return
        loading = true
        error = null
        viewModelScope.launch {
            try {
                // The offset is the number of groups already held; for example, 50 loaded asks
                // from 50.
                val page = api.identifyByFilters(filters, offset = searchResults.size)
                // The new page is appended and the total refreshed from the server.
                searchResults = searchResults + page.groups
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

    /**
     * Overrides default to empty; the previous result is cleared before the request.
     */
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

    /**
     * No `loading` guard and no error message. Failures other than UnauthorizedException are
     * ignored, and armDetail keeps its previous value.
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

    /**
     * The in-memory list is passed by value at call time; the setter writes back through the
     * property.
     */
    fun ensureCalibres() = ensureStringList(
        calibres, calibresCache,
        fetcher = CalibresFetch(api),
        setter = { calibres = it },
    )
    /**
     * Same flow as ensureCalibres, for the manufacturer list and its cache.
     */
    fun ensureManufacturers() = ensureStringList(
        manufacturers, manufacturersCache,
        fetcher = ManufacturersFetch(api),
        setter = { manufacturers = it },
    )

    /**
     * Set only by ensureCoherenceRules.
     */
    private val _coherenceRulesState = mutableStateOf<List<Coherence.CoherenceRule>>(emptyList())
    var coherenceRules: List<Coherence.CoherenceRule>
        get() = _coherenceRulesState.value
        private set(value) { _coherenceRulesState.value = value }
    fun ensureCoherenceRules() {
        // An empty list counts as not loaded, so an empty server answer is fetched again on each
        // call, and two quick calls both launch a request.
        if (coherenceRules.isNotEmpty()) return
        viewModelScope.launch {
            try {
                coherenceRules = api.coherenceRules()
            } catch (e: ApiClient.UnauthorizedException) {
                handleUnauthorized(e)
            } catch (_: Throwable) {}
        }
    }

    /**
     * One row of the book session report. Its fields map to the JSON keys written by
     * bookSessionStatusesToJson.
     */
    data class BookFicheStatus(
        val canonicalName: String,
        val matchedMunitionId: Int?,
        val appliedFields: List<String>,
        val skippedConflict: List<String>,
        val confidence: String,
        val outcome: Outcome,
        val errorMessage: String? = null,
    ) {
        /**
         * Stored in the JSON by constant name. Renaming a constant makes earlier sessions
         * unreadable, and they then load as an empty list.
         */
        enum class Outcome { MERGED, CREATED, NO_MATCH, CONFLICT_ONLY, NOT_FICHE, ERROR }
    }

    /** Index calibre → [ApiClient.CalibreInfo], chargé depuis l'index munitions. */
    private val _calibreIndexState = mutableStateOf<Map<String, ApiClient.CalibreInfo>>(emptyMap())
    /**
     * Filled once by ensureCalibreIndex; the setter is private.
     */
    var calibreIndex: Map<String, ApiClient.CalibreInfo>
        get() = _calibreIndexState.value
        private set(value) { _calibreIndexState.value = value }
    /** Set de calibres chasse (issu de [ApiClient.deriveRules]). */
    private val _chasseGaugesState = mutableStateOf<Set<String>>(emptySet())
    var chasseGauges: Set<String>
        get() = _chasseGaugesState.value
        private set(value) { _chasseGaugesState.value = value }
    /**
     * The two loads are independent; each starts only while its own value is empty, and non-auth
     * failures leave it empty so a later call retries.
     */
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
        // Returns early only when memory is filled and the cache also has a value; with a filled
        // list but a null cache it still goes on.
        if (current.isNotEmpty() && cache.get() != null) return
        viewModelScope.launch {
            try {
                // A cache hit calls the setter and ends the coroutine. An exception while reading
                // the cache is ignored and falls through to the network path.
                cache.get()?.let { setter(it); return@launch }
            } catch (_: Throwable) {}
            // The fully qualified name calls the top-level ensureStringList of this package, not
            // this private member, and passes the view model itself.
            fr.pelnerex.app.ensureStringList(fetcher, setter, cache, this@AppViewModel)
        }
    }

    /**
     * BOOK_PHOTOS_AT_ONCE sizes bookPhotoSemaphore.
     */
    companion object {
        /** Photos de livre extraites et fusionnées en même temps. */
        private const val BOOK_PHOTOS_AT_ONCE = 2
        /**
         * Page size sent by identifyMunition.
         */
        private const val MUNITION_IDENTIFY_LIMIT = 50

        /**
         * With org.json, putting a null value removes the key, so a null munition id or error
         * leaves "munition_id" or "error" out; the reader's isNull is true for a missing key,
         * which brings null back.
         */
        fun bookSessionStatusesToJson(list: List<BookFicheStatus>): String = JSONArray().also { arr ->
            list.forEach { s ->
                arr.put(
                    JSONObject().put("canonical_name", s.canonicalName).put("munition_id", s.matchedMunitionId)
                        .put("applied", JSONArray(s.appliedFields)).put("skipped_conflict", JSONArray(s.skippedConflict))
                        .put("confidence", s.confidence).put("outcome", s.outcome.name).put("error", s.errorMessage)
                )
            }
        }.toString()

        /** Relecture de [bookSessionStatusesToJson] ; un contenu absent ou illisible donne une session vide. */
        fun bookSessionStatusesFromJson(json: String?): List<BookFicheStatus> = runCatching {
            // A null input returns from the function directly. Any parse error, missing key or
            // unknown outcome name makes runCatching fail and gives an empty list rather than a
            // partial one.
            val arr = JSONArray(json ?: return emptyList())
            (0 until arr.length()).map { i ->
                val o = arr.getJSONObject(i)
                // Local helper that reads a JSON array of strings under the given key.
                fun strings(key: String) = o.getJSONArray(key).let { a -> (0 until a.length()).map { a.getString(it) } }
                // Arguments follow the constructor's positional order.
                BookFicheStatus(
                    o.getString("canonical_name"),
                    if (o.isNull("munition_id")) null else o.getInt("munition_id"),
                    strings("applied"),
                    strings("skipped_conflict"),
                    o.getString("confidence"),
                    BookFicheStatus.Outcome.valueOf(o.getString("outcome")),
                    if (o.isNull("error")) null else o.getString("error"),
                )
            }
        }.getOrDefault(emptyList())
    }
}
