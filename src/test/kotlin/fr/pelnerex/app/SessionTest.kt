/*
 * Covers the signed-out start and sign-in errors, sign-out, a session that dies on the server, the
 * forced password change, the update banner, role-based sections with back navigation, and the
 * doctrine Q&A. Tests either start signed out and sign in through the form, or start with a stored
 * session. Some act on the stub server, through token expiry and revocation, before driving the
 * screen.
 */
package fr.pelnerex.app

import android.content.Intent
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.espresso.Espresso.pressBack
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** Start, sign in/out, expired session, password change, update banner, navigation, doctrine. */
class SessionTest : AppTest() {

    @Test
    fun signedOutStartShowsLogin_andBadPasswordShowsTheError() {
        launch()
        waitFor("Se connecter")
        // A wrong password must keep the login screen and show the error.
        signIn("agent@pelnerex.test", "mauvais")
        waitFor("Identifiants invalides", substring = true)
        assertFalse(shown("Outils disponibles"))
    }

    @Test
    fun signInLandsOnLanding_thenSignOutReturnsToLogin() {
        launch()
        signIn("agent@pelnerex.test")
        waitFor("Outils disponibles")
        waitFor("Base réglementaire à jour au", substring = true)
        compose.onNode(hasContentDescription("Se déconnecter")).performClick()
        waitFor("Se connecter")
    }

    @Test
    fun storedSessionStartsOnLanding_andAnExpiredSessionComesBackToLogin() {
        launch(signedInAs = "agent@pelnerex.test")
        waitFor("Outils disponibles")
        // Both the access and the refresh tokens are dead, so the next API call cannot renew the
        // session and must send the user back to login.
        stub.expireAccessTokens()
        stub.revokeRefreshTokens()
        openSection("Q&A doctrinaire")
        field("Question").performTextInput("arme neutralisée")
        click("Demander")
        waitFor("Se connecter")
        waitFor("Session expirée", substring = true)
    }

    @Test
    fun forcedPasswordChange_thenTheNewPasswordSignsIn() {
        launch()
        signIn("nouveau@pelnerex.test")
        waitFor("Un nouveau mot de passe est exigé avant de continuer.")
        field("Nouveau mot de passe").performTextInput("nouveau-secret-1")
        // A mismatched confirmation is refused with a message.
        field("Confirmation").performTextInput("autre")
        click("Changer le mot de passe")
        waitFor("La confirmation ne correspond pas.", substring = true)
        // Replacement rather than input, so the field holds only the new password.
        field("Confirmation").performTextReplacement("nouveau-secret-1")
        click("Changer le mot de passe")
        waitFor("Mot de passe modifié.")
        compose.onNode(hasContentDescription("Se déconnecter")).performClick()
        // Signing in with the new password shows that the change took effect.
        signIn("nouveau@pelnerex.test", "nouveau-secret-1")
        waitFor("Outils disponibles")
    }

    @Test
    fun updateBanner_downloadOpensTheApkAndLaterHidesIt() {
        launch()
        waitFor("Nouvelle version 0.2 disponible")
        click("Télécharger")
        // Read from the application shadow, which records the view intent that the download button
        // started.
        val opened = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, opened.action)
        assertTrue(opened.dataString!!.endsWith(".apk"))
        click("Plus tard")
        assertFalse(shown("Nouvelle version 0.2 disponible"))
    }

    @Test
    fun drawerShowsTheSectionsOfTheRole_andRetourClimbsToTheParent() {
        // A reader role: the administration and tickets sections must be absent from the landing.
        launch(signedInAs = "lecteur@pelnerex.test")
        waitFor("Outils disponibles")
        assertFalse(shown("Administration"))
        assertFalse(shown("Mes signalements"))
        click("Ouvrir la section Armes", substring = true)
        click("Ouvrir la recherche", substring = true)
        // Back climbs one level each time, from the search to the arms section and then to the
        // landing.
        pressBack()
        waitFor("Assistant de classement")
        pressBack()
        waitFor("Outils disponibles")
    }

    @Test
    fun doctrineQuestionGetsPassages_andABlankOneIsRefused() {
        launch(signedInAs = "agent@pelnerex.test")
        openSection("Q&A doctrinaire")
        // Asking with an empty field must show the prompt to type a question.
        click("Demander")
        waitFor("Saisis une question.", substring = true)
        field("Question").performTextInput("Une arme neutralisée est-elle classée ?")
        click("Demander")
        waitFor("Voir le texte")
    }
}
