/*
 * Checks tickets end to end. It covers raising one from an arm fiche, listing them and answering
 * with an attached gallery photo, changing a status, following up a ticket raised from the
 * assistant, and which roles may raise or manage tickets. Some tickets are created beforehand
 * through ApiClient as a given user, whose stored session then makes launch() start signed in. The
 * UI is then driven through the Compose test APIs, with pickFromGallery answering the photo picker
 * through the scenario's shadow.
 */
package fr.pelnerex.app

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.espresso.Espresso.pressBack
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertFalse
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import java.io.File

/** Tickets raised from a fiche or the assistant, lists, replies with a photo, status, follow-up. */
class TicketsTest : AppTest() {


    /** Signs [email] in through the app's client (the session stays stored, as after a sign-in). */
    private fun apiAs(email: String) = ApiClient(TokenStore(app)).also { runBlocking { it.login(email, PASSWORDS.getValue(email)) } }

    /**
     * Waits for the landing, then searches the arms catalogue and opens the matching fiche. The
     * rule line confirms that its classification has loaded.
     */
    private fun openGlockFiche() {
        waitFor("Outils disponibles")
        click("Ouvrir la section Armes", substring = true)
        click("Ouvrir la recherche", substring = true)
        field("Nom, fabricant, calibre…").performTextInput("glock")
        click("Rechercher")
        click("Glock 17")
        waitFor("Règle : poing")
    }

    /** Answers the gallery (PickVisualMedia) the screen just launched with a copy of [png]. */
    private fun pickFromGallery(scenario: ActivityScenario<MainActivity>, png: String) {
        // Copies the picture from the stub's reference images into the cache, so the app receives
        // a readable file Uri.
        val file = File(app.cacheDir, png).also { File("stubs/data/images/$png").copyTo(it, overwrite = true) }
        compose.waitForIdle()
        scenario.onActivity { a ->
            val started = shadowOf(a).nextStartedActivityForResult.intent
            // Only the data Uri is set, which is what a single-photo picker result carries.
            shadowOf(a).receiveResult(started, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        }
    }

    @Test
    fun agentRaisesATicketFromAnArmFiche_aBlankTitleCannotBeSent() {
        launch(signedInAs = "agent@pelnerex.test")
        openGlockFiche()
        click("Signaler un problème")
        waitFor("Arme : Glock 17")
        waitFor("Classement affiché : B 1")
        // A title made only of spaces must leave the send button disabled.
        field("Titre").performTextReplacement("  ")
        compose.onNodeWithText("Envoyer le signalement").assertIsNotEnabled()
        field("Titre").performTextReplacement("Glock 17 : B-1 ou B-4 ?")
        field("Description du problème").performTextInput("Un collègue parle de B-4.")
        click("Envoyer le signalement")
        // Sending opens the new ticket with its stored context: the arm, where the ticket came
        // from, and the classification shown when it was raised.
        waitFor("Statut : Ouvert")
        waitFor("Glock 17 : B-1 ou B-4 ?")
        waitFor("Arme : Glock 17 (depuis une fiche)")
        waitFor("Classement signalé : B 1")
        waitFor("Un collègue parle de B-4.")
    }

    @Test
    fun agentSeesHisTicket_managerAnswersWithAPhotoAndChangesItsStatus() {
        // The agent's ticket is created through the API first. apiAs leaves that session stored,
        // so the plain launch() below starts already signed in as the agent.
        apiAs("agent@pelnerex.test").let { runBlocking { it.createTicket("Lebel : date du modèle", "Antérieur à 1900 ?", mapOf("arm_model_name" to "Fusil Lebel 1886")) } }
        val scenario = launch()
        waitFor("Outils disponibles")
        openSection("Mes signalements")
        waitFor("Lebel : date du modèle")
        // An agent gets no all-tickets filter and does not see a ticket raised by someone else.
        assertFalse(shown("Tous"))
        assertFalse(shown("Glock 17 : sous-catégorie à confirmer")) // the expert's
        compose.onNode(hasContentDescription("Se déconnecter")).performClick()
        signIn("admin@pelnerex.test")
        waitFor("Outils disponibles")
        openSection("Mes signalements")
        // The administrator's all-tickets filter lists every ticket, including the expert's.
        click("Tous")
        waitFor("Glock 17 : sous-catégorie à confirmer")
        click("Lebel : date du modèle")
        waitFor("Antérieur à 1900 ?")
        field("Réponse").performTextInput("Oui, modèle 1886.")
        click("Joindre une photo")
        // scenario is still the activity launched above, so its picker request is the one answered
        // after the second sign-in.
        pickFromGallery(scenario, "arm-lebel1886.png")
        waitFor("Photo jointe")
        click("Envoyer")
        waitFor("Oui, modèle 1886.")
        // The attachment loads after the reply, so the test waits up to 15 seconds for the image
        // node described as piece.jpg.
        compose.waitUntil(15_000) { compose.onAllNodes(hasContentDescription("piece.jpg")).fetchSemanticsNodes().isNotEmpty() }
        click("Résolu")
        waitFor("Statut : Résolu")
    }

    @Test
    fun ticketFromTheAssistant_reevaluatedRelaunchedAndCompared() {
        // Wizard answers for a handgun with one barrel, built in code the way the assistant would
        // hold them.
        val donnee = mapOf("legal_date" to "2026-07-01", "wizard_kind" to "poing", "modele" to "Pistolet du grenier",
            "mode_repetition" to "semi_automatique")
        val canons = listOf(CanonEntry(calibre = "9 mm Parabellum", percussion = "centrale", canonMm = "114"))
        val vis = visibilityFromState(donnee, false, null)
        // Only the fields visible for these answers feed the profile, as in the on-screen form.
        val fields = WizardSchema.displaySections().flatMap { it.fields }.filter { vis.isVisible(it) }.toSet()
        val prof = buildProfile("poing", donnee, canons, fields)
        val api = apiAs("agent@pelnerex.test")
        // Evaluates the virtual arm, then raises a ticket whose context carries the result, the
        // profile and a portable copy of the wizard state, which the relaunch below restores.
        runBlocking {
            val result = api.evaluateArmVirtual("Pistolet du grenier", prof.profile, "2026-07-01", "poing", null, null, null, null, null)
            api.createTicket("Pistolet à revoir", "Classement douteux.", buildTicketContext(result.armModelName, "2026-07-01", result,
                prof.profile, "poing", portableState = toPortableWizardState(donnee, canons)))
        }
        launch()
        waitFor("Outils disponibles")
        openSection("Mes signalements")
        click("Pistolet à revoir")
        waitFor("Arme : Pistolet du grenier (depuis l'assistant)")
        // Re-evaluation reuses the profile and legal date stored with the ticket.
        click("Réévaluer la fiche")
        waitFor("Réévaluation de la fiche")
        waitFor("Pistolet du grenier")
        waitFor("Classement au 2026-07-01")
        waitFor("Règle : poing")
        pressBack()
        click("Relancer l'assistant")
        waitFor("Assistant de classement — formulaire data-driven (β)")
        // The relaunched form fills in asynchronously, so the test waits until the model field
        // holds the stored name.
        compose.waitUntil(5_000) {
            compose.onAllNodes(hasSetTextAction() and hasText("Modèle") and hasText("Pistolet du grenier")).fetchSemanticsNodes().isNotEmpty()
        }
        pressBack()
        click("Comparer avec l'instantané")
        waitFor("Instantané (date légale 2026-07-01)")
        waitFor("Classement actuel (date légale 2026-07-01)")
        // Same profile and same legal date, so the comparison finds no change of category.
        waitFor("Catégorie inchangée.")
    }

    @Test
    fun onlyAllowedRolesRaiseOrManageTickets() {
        launch(signedInAs = "lecteur@pelnerex.test")
        openGlockFiche()
        // A reader gets no report button on the fiche.
        assertFalse(shown("Signaler un problème"))
        compose.onNode(hasContentDescription("Se déconnecter")).performClick()
        // The expert raises tickets by role, without managing them.
        signIn("expert@pelnerex.test")
        waitFor("Outils disponibles")
        openSection("Mes signalements")
        click("Glock 17 : sous-catégorie à confirmer")
        waitFor("Statut : Ouvert")
        // The expert can open the ticket but gets no status control.
        assertFalse(shown("Changer le statut"))
        pressBack()
        waitFor("Remington 870 : longueur de canon incohérente")
        // Back on the list, another ticket is shown and the all-tickets filter is absent.
        assertFalse(shown("Tous"))
    }
}
