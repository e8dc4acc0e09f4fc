/*
 * Robolectric tests of ApiClient against a freshly started stub backend. Each test begins with an
 * agent login in setUp, and tearDown closes the stub. They cover the shared refresh when access
 * tokens expire, and the session ending when refresh is refused. They also check that HTTP 403
 * from the admin audit calls surfaces as an exception, and that ticket, message and
 * catalogue-search calls all reach the configured backend.
 */
package fr.pelnerex.app

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import fr.pelnerex.host.AppHost
import fr.pelnerex.stub.StubBackend
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The session rules of authedCall and the backend address setting. */
@RunWith(RobolectricTestRunner::class)
class ApiClientTest {
    private lateinit var stub: StubBackend
    /**
     * The store the client writes to, so tests read session state from it directly.
     */
    private lateinit var tokens: TokenStore
    private lateinit var api: ApiClient

    @Before
    fun setUp() {
        stub = AppHost.start()
        tokens = TokenStore(ApplicationProvider.getApplicationContext<Application>())
        api = ApiClient(tokens)
        // login is a suspend call; every test therefore starts signed in with a valid refresh
        // token.
        runBlocking { api.login("agent@pelnerex.test", "agent-pass") }
    }

    @After
    fun tearDown() = stub.close()

    @Test
    fun expiredAccessTokenIsRefreshedOnceAndTheCallsRetried() = runBlocking {
        val before = tokens.accessToken
        stub.expireAccessTokens()
        // Calls answered 401 together share one refresh (the backend takes each refresh token once).
        val emails = List(3) { async(Dispatchers.IO) { api.me().email } }.awaitAll()
        // All three concurrent calls succeed with the agent's e-mail, and the stored access token
        // has changed.
        assertEquals(List(3) { "agent@pelnerex.test" }, emails)
        assertNotEquals(before, tokens.accessToken)
        assertTrue(tokens.isLoggedIn)
    }

    @Test
    fun refusedRefreshEndsTheSession() = runBlocking {
        stub.expireAccessTokens()
        stub.revokeRefreshTokens()
        // After UnauthorizedException the store reports logged out, so a refused refresh clears
        // the session and not just the one call.
        try {
            api.me()
            fail("the session should have ended")
        } catch (_: ApiClient.UnauthorizedException) {
        }
        assertFalse(tokens.isLoggedIn)
    }

    @Test
    fun refusedAdminAuditsAreErrorsNotEmptyLists() = runBlocking {
        // The agent has no administration rights: each audit answers 403.
        listOf<suspend () -> Any>({ api.adminCoherenceFindings("calibre_inconnu") }, { api.adminLivreAudit(false) },
            { api.adminRgaDivergenceBucket("C", "D", 1) }).forEach { audit ->
            try {
                // Each audit is a suspend lambda; any result, an empty list included, fails the
                // test.
                audit()
                fail("a refused audit should be an error")
            } catch (e: RuntimeException) {
                // The exception message must start with the HTTP status, and the message is
                // printed when the assertion fails.
                assertTrue(e.message, e.message!!.startsWith("HTTP 403"))
            }
        }
    }

    @Test
    fun everyHostOfTheCodeGoesToTheConfiguredBackend() = runBlocking {
        // api.service.example (tickets), classif.app.example (messages), classif.example (Manufrance).
        val ticket = api.createTicket("Adresse", "texte", mapOf("arm_model_name" to "x"))
        // Creating the ticket and adding one message leaves two messages on it.
        assertEquals(2, api.addTicketMessage(ticket.id, "suite", null, null).messages.size)
        // The fresh stub lists only the ticket just created for this agent.
        assertEquals(listOf(ticket.id), api.listTickets(false).map { it.id })
        assertTrue(api.searchManufrance("fusil").isNotEmpty())
    }
}
