/*
 * UI tests of the administration section, run against the stub backend. Each audit list is opened
 * from the drawer and, for most, one entry is followed to its detail screen, whose category and
 * rule lines are checked. One test restarts the stub with a page size of one to force paging.
 * Another creates an extra book fiche through the API before launching. The last checks that a
 * reader account's drawer has no administration entry.
 */
package fr.pelnerex.app

import android.net.Uri
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import fr.pelnerex.host.AppHost
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import java.io.File

/** Administration audits, each leading to the fiche it concerns. */
class AdminTest : AppTest() {


    /**
     * Starts with an administrator session already stored, and waits for the home screen before
     * opening the drawer.
     */
    private fun openAdmin() {
        launch(signedInAs = "admin@pelnerex.test")
        waitFor("Outils disponibles")
        openSection("Administration")
    }

    @Test
    fun rgaDivergenceBucketPagesThroughItsArmsToTheFiche() {
        // The property only matters while AppHost.start runs here, and `finally` clears it so
        // later stubs use the default page size.
        stub.close()
        System.setProperty("pelnerex.stub.pageSize", "1")
        stub = try { AppHost.start() } finally { System.clearProperty("pelnerex.stub.pageSize") }
        openAdmin()
        click("Divergences RGA")
        waitFor("RGA D → moteur C")
        click("RGA C → moteur D")
        // With one arm per page, the bucket's two arms split over two pages, so the second arm is
        // absent from page 1.
        waitFor("2 arme(s) · page 1 / 2")
        assertTrue(shown("Fusil Gras modèle 1874"))
        assertFalse(shown("Fusil Lebel modèle 1886"))
        click("Suivant")
        waitFor("2 arme(s) · page 2 / 2")
        click("Fusil Lebel modèle 1886")
        waitFor("Catégorie RGA : C")
        waitFor("Règle : historique")
    }

    @Test
    fun coherenceAuditCheckListsItsFindingsToTheFiche() {
        openAdmin()
        click("Audit de cohérence")
        click("Canon plus long que l'arme")
        click("Remington 870 Express")
        waitFor("Fabricant : Remington")
        waitFor("Règle : pompe_gros")
    }

    @Test
    fun huonConflictsAreListed() {
        openAdmin()
        click("Conflits Huon")
        waitFor("Huon : ", substring = true)
        // Counts the field lines across all listed conflicts; the stub's data gives four.
        assertEquals(4, compose.onAllNodesWithText("Champ : ", substring = true).fetchSemanticsNodes().size)
    }

    @Test
    fun livreAuditOnlySuspiciousToggle_opensTheMunitionFiche() {
        // A sound book fiche next to the two suspicious ones of the data set.
        val api = ApiClient(TokenStore(app))
        // The reference image is copied into the cache to get a file Uri. It then goes through
        // extraction, and the returned image token feeds the creation call, so the fiche exists
        // before the app starts.
        val png = File(app.cacheDir, "fiche.png").also { File("stubs/data/images/fiche-6-5x55.png").copyTo(it, overwrite = true) }
        runBlocking {
            api.login("admin@pelnerex.test", PASSWORDS.getValue("admin@pelnerex.test"))
            val read = api.extractMunitionFicheFromPhoto(app, Uri.fromFile(png))
            api.createMunitionFromFiche(read.extraction, read.imageToken, "Livre d'essai")
        }
        // No session is stored by launch() here; opening Administration relies on the login above
        // having left the admin's tokens in the app's TokenStore.
        launch()
        waitFor("Outils disponibles")
        openSection("Administration")
        click("Audit livre")
        waitFor("6,5 x 55 mm Mauser")
        waitFor("8 mm Lebel")
        // onNode needs exactly one match, so the suspicious-only switch must be the screen's
        // single toggleable node. Once it is on, the sound fiche is hidden while a suspicious one
        // stays.
        compose.onNode(isToggleable()).performClick()
        waitFor("8 mm Lebel")
        assertFalse(shown("6,5 x 55 mm Mauser"))
        click("11 mm 73")
        waitFor("Classement : D", substring = true)
    }

    @Test
    fun plainUserHasNoAdministration() {
        launch(signedInAs = "lecteur@pelnerex.test")
        waitFor("Outils disponibles")
        // The drawer is opened directly, not through openSection, because the check is that an
        // entry is absent.
        compose.onNode(hasContentDescription("Menu")).performClick()
        waitFor("Mon compte")
        assertFalse(shown("Administration"))
    }
}
