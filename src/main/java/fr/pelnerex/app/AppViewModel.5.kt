package fr.pelnerex.app

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.launch

/**
 * View model holding the login state and running the ticket re-evaluation, login, logout
 * and password change actions.
 */
class AppViewModel(val api: ApiClient) : ViewModel() {

    /** Onglet 3 / fiche ticket : re-évaluation 'et si…' d'une CL/CN/HC. Routage
     *  selon la source de l'arme du ticket :
     *  - catalogue (`arm_model_id` non null) → classify sur l'arme enregistrée.
     *  - arme virtuelle (`arm_model_id` null, `arm_model_name` saisi librement)
     *    → evaluateArmVirtual. La config d'origine (wizard_kind + hints) est
     *    renvoyée au backend pour que la simulation suive le parcours d'origine. */
    fun reevaluateTicket(context: Map<String, Any?>) {
        // A missing or non-map "reeval" gives an empty map. The arm id is then null, so the
        // virtual evaluation path runs with the default arm name.
        val reeval = context["reeval"] as? Map<String, Any?> ?: emptyMap()
        @Suppress("UNCHECKED_CAST")
        val overrides = (reeval["overrides"] as? Map<String, Any?> ?: emptyMap()).filterValues { it != null }.mapValues { it.value!! }
        // A missing or blank legal date falls back to today's date in ISO form, for example
        // 2024-03-15.
        val legalDate = (reeval["legal_date"] as? String)?.takeIf { it.isNotBlank() }
            ?: java.time.LocalDate.now().toString()
        // Number covers any numeric type the decoded map may hold. A value such as 12.0 becomes
        // arm id 12.
        val armId = (reeval["arm_model_id"] as? Number)?.toInt()
        val wizardKind = reeval["wizard_kind"] as? String
        @Suppress("UNCHECKED_CAST")
        val hints = reeval["hints"] as? Map<String, Any?> ?: emptyMap()
        val armModelName = context["arm_model_name"] as? String ?: "(arme personnalisée)"
        loading = true
        error = null
        // The previous result is cleared before the request, so an older re-evaluation is not
        // shown while this one loads.
        ticketFicheResult = null
        viewModelScope.launch {
            try {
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

    fun login(email: String, password: String, onDone: () -> Unit) {
        // A second call while a request is pending is ignored.
        if (loading) return
        loading = true
        error = null
        viewModelScope.launch {
            try {
                val user = api.login(email, password)
                currentEmail = user.email
                currentRole = user.role
                tokens.userRole = user.role
                mustChangePassword = user.mustChangePassword
                currentCapabilities = user.capabilities.toSet()
                loggedIn = true
                // Runs only after every login field has been stored.
                onDone()
            } catch (e: ApiClient.UnauthorizedException) {
                // The default message is used when the unauthorized error carries no message.
                error = e.message ?: "Identifiants invalides"
            } catch (e: Throwable) {
                error = e.message ?: e.toString()
            } finally {
                loading = false
            }
        }
    }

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
                handleUnauthorizedPublic(e)
            } catch (e: Throwable) {
                error = e.message ?: e.toString()
            } finally {
                loading = false
            }
        }
    }

}
