package fr.pelnerex.app

import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.launch

class AppViewModel(
    private val tokens: TokenStore,
    private val api: ApiClient,
    /** Cache disque de la liste des calibres. */
    private val calibresCache: StringListCache,
    /** Cache disque de la liste des fabricants. */
    private val manufacturersCache: StringListCache,
    /** Cache disque du schéma wizard. */
    private val schemaCache: SchemaCache,
) : ViewModel() {

    private var lastFilters: ApiClient.IdentifyFilters? = null

    // Auth state
    private val loggedIn = mutableStateOf(tokens.isLoggedIn)
    /**
     * Empty string, not null, when nothing is stored, so readers never handle null.
     */
    private val _currentEmail = mutableStateOf(tokens.userEmail ?: "")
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
    private val _error = mutableStateOf<String?>(null)

    init {
        // If a token survives from a previous session, populate user info silently.
        if (loggedIn.value) {
            // Separate coroutines, so a failing /me does not stop the freshness fetch.
            viewModelScope.launch {
                try {
                    val me = api.me()
                    _currentEmail.value = me.email
                    _currentRole.value = me.role
                    // Persisting the role lets the next cold start show it before /me answers.
                    tokens.userRole = me.role
                    // Synchronise le flag must_change_password depuis /me.
                    _mustChangePassword.value = me.mustChangePassword
                    // Capabilities are never persisted, so until /me succeeds they stay empty and
                    // only role-based permissions apply.
                    _currentCapabilities.value = me.capabilities.toSet()
                } catch (_: Throwable) {
                    // Token might be expired — user info keeps its stored values.
                }
            }
            viewModelScope.launch {
                try {
                    _freshness.value = api.freshness()
                } catch (_: Throwable) {
                    // Offline / unreachable — leave null.
                }
            }
            // Schéma wizard : le cache disque est appliqué d'abord, puis la
            // version réseau le remplace et est sauvegardée en cache. Un échec
            // réseau laisse le schéma issu du cache en place.
            viewModelScope.launch(kotlinx.coroutines.Dispatchers.IO) {
                val cached = schemaCache.load()
                if (cached != null) {
                    // A cached payload that no longer parses is ignored, and the network result
                    // decides.
                    val parsed = api.parseSchema(cached)
                    if (parsed != null) WizardSchema.setSchema(parsed)
                }
                try {
                    val fresh = api.wizardSchema()
                    if (fresh != null) {
                        val (parsed, raw) = fresh
                        WizardSchema.setSchema(parsed)
                        // The raw payload is stored rather than the parsed one, so every load goes
                        // through parseSchema again.
                        schemaCache.save(raw)
                    }
                } catch (_: Throwable) {
                    // Réseau KO — on garde le cache affiché.
                }
            }
        }
        // Relit depuis le disque les listes de calibres et de fabricants en cache.
        calibresCache.get()?.let { setCalibres(it) }
        manufacturersCache.get()?.let { setManufacturers(it) }
    }

    fun getTokens(): TokenStore = tokens
    fun getApi(): ApiClient = api

    fun getCalibresCache(): StringListCache = calibresCache

    fun getManufacturersCache(): StringListCache = manufacturersCache

    fun getSchemaCache(): SchemaCache = schemaCache
    fun getLoggedIn(): Boolean = loggedIn.value
    fun setLoggedIn(value: Boolean) { loggedIn.value = value }
    fun getCurrentEmail(): String = _currentEmail.value
    fun setCurrentEmail(value: String) { _currentEmail.value = value }
    fun getCurrentRole(): String = _currentRole.value
    fun setCurrentRole(value: String) { _currentRole.value = value }
    /**
     * Exact string match, so the empty role used when none is stored is never admin.
     */
    fun isAdmin(): Boolean = getCurrentRole() == "admin"

    // ─── Matrice permissions nominatives ───
    // Source de vérité auth fine : la liste de capabilities retournée par /me.
    fun getCurrentCapabilities(): Set<String> = _currentCapabilities.value
    fun setCurrentCapabilities(value: Set<String>) {
        _currentCapabilities.value = value
    }

    /**
     * Autorisation « ouvrir un ticket » : tous les admins, les experts,
     * OU les utilisateurs ayant la capability `raise_tickets`.
     */
    fun getCanRaiseTickets(): Boolean {
        if (isAdmin()) return true
        // Experts need no capability, while managing tickets still requires admin or
        // manage_tickets.
        if (getCurrentRole() == "expert") return true
        return getCurrentCapabilities().contains("raise_tickets")
    }

    /**
     * Autorisation gestion complète des tickets. Réservé aux admins ou aux
     * utilisateurs ayant la capability `manage_tickets`.
     */
    fun getCanManageTickets(): Boolean = isAdmin() || getCurrentCapabilities().contains("manage_tickets")

    fun getMustChangePassword(): Boolean = _mustChangePassword.value
    fun setMustChangePassword(value: Boolean) { _mustChangePassword.value = value }
    fun getFreshness(): ApiClient.Freshness? = _freshness.value
    fun setFreshness(value: ApiClient.Freshness?) { _freshness.value = value }

    /** Pose la version disponible ; null = aucune mise à jour à proposer. */
    private fun setUpdateInfo(value: ApiClient.AppVersion?) { _updateInfo.value = value }
    fun getUpdateInfo(): ApiClient.AppVersion? = _updateInfo.value

    /** Publie la version du serveur si son versionCode dépasse [currentVersionCode].
     *  Best-effort, échecs silencieux (offline OK). */
    fun checkForUpdate(currentVersionCode: Long) {
        viewModelScope.launch {
            try {
                val info = api.appVersion()
                // Strictly greater, so an equal versionCode offers nothing. A null or older answer
                // leaves any earlier offer in place.
                if (info != null && info.versionCode > currentVersionCode) {
                    setUpdateInfo(info)
                }
            } catch (_: Throwable) {
                // best effort
            }
        }
    }

    /**
     * Hides the offer until a later checkForUpdate finds a newer version again.
     */
    fun dismissUpdate() { setUpdateInfo(null) }
    fun getLoading(): Boolean = _loading.value
    fun setLoading(value: Boolean) { _loading.value = value }
    fun getError(): String? = _error.value
    fun setError(value: String?) { _error.value = value }
}
