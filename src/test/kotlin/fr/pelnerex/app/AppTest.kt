package fr.pelnerex.app

import android.app.Application
import android.content.Intent
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import fr.pelnerex.host.AppHost
import fr.pelnerex.stub.StubBackend
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/** Base of the job tests: the stub backend, the app started as a device starts it, and a user's gestures. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
abstract class AppTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    lateinit var stub: StubBackend
    val app: Application get() = ApplicationProvider.getApplicationContext()
    private var scenario: ActivityScenario<MainActivity>? = null

    @Before
    fun startBackend() {
        stub = AppHost.start()
    }

    @After
    fun stopBackend() {
        scenario?.close()
        stub.close()
    }

    /** Starts MainActivity ([signedInAs]: with that account's session already stored). */
    fun launch(signedInAs: String? = null, intent: Intent = Intent(app, MainActivity::class.java)): ActivityScenario<MainActivity> {
        signedInAs?.let { AppHost.storeSession(it, PASSWORDS.getValue(it)) }
        return ActivityScenario.launch<MainActivity>(intent).also { scenario = it }
    }

    /** Signs in through the login screen. */
    fun signIn(email: String, password: String = PASSWORDS.getValue(email)) {
        field("E-mail").performTextInput(email)
        field("Mot de passe").performTextInput(password)
        click("Se connecter")
    }

    fun field(label: String): SemanticsNodeInteraction =
        compose.onNode(hasSetTextAction() and hasText(label)).also { it.scrollIntoView() }

    fun click(text: String, substring: Boolean = false) {
        waitFor(text, substring)
        compose.onAllNodesWithText(text, substring)[0].also { it.scrollIntoView() }.performClick()
    }

    /** Scrolls the node's scrolling parent, if it has one, to show it. */
    private fun SemanticsNodeInteraction.scrollIntoView() = runCatching { performScrollTo() }

    /** Opens the drawer and picks a section. */
    fun openSection(title: String) {
        compose.onNode(hasContentDescription("Menu")).performClick()
        // The drawer's entries are composed while it is shut (off screen): wait until it has slid in.
        compose.waitUntil(5_000) { compose.onAllNodesWithText(title).fetchSemanticsNodes().any { it.boundsInRoot.left >= 0f } }
        click(title)
    }

    /** Waits until [text] is shown, the backend's answers included. */
    fun waitFor(text: String, substring: Boolean = false, timeoutMillis: Long = 15_000) {
        compose.waitUntil(timeoutMillis) { compose.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() }
    }

    fun shown(text: String, substring: Boolean = false): Boolean {
        compose.waitForIdle()
        return compose.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty()
    }

    companion object {
        val PASSWORDS = mapOf(
            "admin@pelnerex.test" to "admin-pass",
            "expert@pelnerex.test" to "expert-pass",
            "agent@pelnerex.test" to "agent-pass",
            "lecteur@pelnerex.test" to "lecteur-pass",
            "nouveau@pelnerex.test" to "nouveau-pass",
        )
    }
}
