/*
 * Drives the Munitions section end to end under Robolectric and the Compose test APIs. It covers
 * catalogue search with a changed hypothesis, identification by characteristics and by photo, a
 * book scan whose session must survive a relaunch and then a reset, and the manual assistant with
 * photo extraction and a merge into an existing fiche. Every test starts through openMunitions,
 * which stores the ActivityScenario that pick needs to answer the gallery picker. Reference photos
 * come from the stub's image folder; photo copies them into the cache and hands them back as file
 * Uris, as the gallery would.
 */
package fr.pelnerex.app

import android.app.Activity
import android.content.ClipData
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onParent
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.espresso.Espresso.pressBack
import java.io.File
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** Munitions catalogue and fiche, identification, book scan, manual assistant and merge. */
class MunitionsTest : AppTest() {
    /**
     * The activity under test, set by openMunitions. pick answers results through it, and the
     * book-scan test closes it to simulate a restart.
     */
    private lateinit var sc: ActivityScenario<MainActivity>

    /**
     * Starts signed in and opens the Munitions section, then the entry whose label contains
     * [then]. Every test calls it first, so sc is set before pick runs.
     */
    private fun openMunitions(then: String) {
        sc = launch(signedInAs = "agent@pelnerex.test")
        click("Ouvrir la section Munitions", substring = true)
        click(then, substring = true)
    }

    /** A chip of a scrolling row: the row is scrolled into the page first (performScrollTo scrolls one level only). */
    private fun chip(text: String) {
        // Waits first so that index 0 exists. When the text appears more than once, the first
        // matching node is the one scrolled and clicked.
        waitFor(text)
        compose.onAllNodesWithText(text)[0].onParent().performScrollTo()
        click(text)
    }

    /** Answers the photo picker the screen just opened with these reference photos, as the gallery does. */
    private fun pick(vararg names: String) {
        // Lets the click that launched the picker settle, so that nextStartedActivityForResult
        // finds its intent.
        compose.waitForIdle()
        sc.onActivity { a ->
            val uris = names.map { photo(app, it) }
            val data = Intent().setData(uris[0])
            // The first Uri goes in both data and ClipData, and the rest only in ClipData. A
            // reader of either form therefore gets the photos; three names give a ClipData of
            // three items.
            data.clipData = ClipData.newRawUri(null, uris[0]).apply { uris.drop(1).forEach { addItem(ClipData.Item(it)) } }
            // Delivers RESULT_OK to the very request the screen started, as if the user had chosen
            // these photos.
            shadowOf(a).receiveResult(shadowOf(a).nextStartedActivityForResult.intent, Activity.RESULT_OK, data)
        }
    }

    @Test
    fun catalogueSearchOpensTheFiche_andAHypothesisChangesTheEvaluation() {
        openMunitions("Ouvrir la recherche")
        field("Calibre ou nom de la munition").performTextInput("parabellum")
        click("Chercher")
        click("9 mm Parabellum")
        waitFor("Profil technique")
        waitFor("Munition à percussion centrale pour arme de poing")
        // Switching the percussion hypothesis to rimfire must replace the centre-fire description
        // and give category C.
        chip("Annulaire")
        click("Réévaluer")
        waitFor("Munition à percussion annulaire")
        assertTrue(shown("Catégorie C", substring = true))
        assertFalse(shown("Munition à percussion centrale pour arme de poing"))
    }

    @Test
    fun identificationByCharacteristicsAndByPhotoLeadsToTheFiche() {
        openMunitions("Ouvrir la recherche")
        click("Identifier")
        chip("Grenaille / plombs")
        click("Identifier")
        // Shot alone narrows the catalogue to a single cartridge.
        waitFor("12/70")
        assertTrue(shown("1 affichée(s) sur 1"))
        chip("Grenaille / plombs") // unselected
        chip("Annulaire")
        click("Identifier")
        waitFor(".22 Long Rifle")
        assertTrue(shown("1 affichée(s) sur 1"))
        click("Accepter")
        waitFor("Profil technique")
        assertTrue(shown(".22 Long Rifle"))
        // Back returns to the identification screen, so the photo path starts from there.
        pressBack()
        click("Identifier")
        click("Galerie")
        pick("mun-308win")
        click(".308 Winchester")
        waitFor("Profil technique")
        assertTrue(shown("Cartouche .308 Winchester"))
    }

    @Test
    fun bookScanMergesCreatesAndSkips_keepsItsStatusesAcrossARestart_andResetEmptiesThem() {
        openMunitions("Ouvrir la recherche")
        click("Scanner un livre")
        field("Source (livre, édition)").performTextInput("Manuel d'essai")
        click("Pages de la galerie")
        pick("fiche-9mm-luger", "fiche-6-5x55", "photo-inconnue")
        // The three pages are all processed before the session header appears, hence the longer
        // timeout.
        waitFor("Session : 3 fiche(s)", timeoutMillis = 30_000)
        // One page per outcome: merged into an existing fiche, created as a new one, and rejected
        // as not a fiche.
        listOf("Fusionnée", "Créée", "Pas une fiche", "9 mm Parabellum").forEach { assertTrue(it, shown(it)) }
        click("6,5 x 55 mm Mauser")
        waitFor("Source : Manuel d'essai")

        // Closing the scenario and relaunching checks that the statuses and the source field
        // survive a restart.
        sc.close()
        openMunitions("Ouvrir la recherche")
        click("Scanner un livre")
        waitFor("Session : 3 fiche(s)")
        assertTrue(shown("Fusionnée") && shown("Créée") && shown("Pas une fiche"))
        assertTrue(compose.onAllNodes(hasSetTextAction() and hasText("Manuel d'essai")).fetchSemanticsNodes().isNotEmpty())
        click("Réinitialiser la session")
        waitFor("Aucune page traitée dans cette session.")
        // The reset must also remove the stored session from TokenStore, not only clear the
        // screen.
        assertNull(TokenStore(app).bookSessionJson)
    }

    @Test
    fun manualAssistantEvaluates_aPhotoFillsTheForm_andTheMergePanelCompletesTheFiche() {
        openMunitions("Lancer l'assistant")
        field("Nom / désignation *").performTextInput("Cartouche d'essai")
        chip("Annulaire")
        click("Évaluer")
        waitFor("Munition saisie dans l'assistant (hors catalogue).")
        waitFor("Munition à percussion annulaire")

        pressBack()
        click("Assistant — munition hors catalogue")
        click("Galerie")
        pick("fiche-9mm-luger")
        click("Extraire avec l'IA")
        // The extracted page matches a catalogue cartridge, so the form offers that fiche instead
        // of a blank evaluation.
        waitFor("✓ Cette munition existe déjà au catalogue")
        click("Appliquer quand même")
        assertTrue(compose.onAllNodes(hasSetTextAction() and hasText("9 mm Luger")).fetchSemanticsNodes().isNotEmpty())
        click("Ouvrir la fiche existante")
        waitFor("Compléter la fiche depuis la page de livre")
        // The panel counts three fields that the page has and the fiche lacks; the merge must
        // report exactly those three.
        click("Compléter (3 champs)")
        waitFor("Fusion effectuée")
        waitFor("Champs ajoutés : Pression CIP (bar), Vitesse initiale (m/s), Masse balle (g)")
        // The panel leaves once the merged fiche and its evaluations are reloaded.
        compose.waitUntil(15_000) { compose.onAllNodesWithText("Compléter la fiche depuis la page de livre").fetchSemanticsNodes().isEmpty() }
        // Once the fiche is reloaded, the merged values appear on the fiche itself.
        assertTrue(shown("Pression CIP (bar)") && shown("2350") && shown("480"))
    }

    companion object {
        /** A reference photo of the stub, copied where the gallery would hand it over (a file Uri). */
        fun photo(context: Context, name: String): Uri {
            val f = File(context.cacheDir, "$name.png")
            // The path is relative to the test JVM's working directory. overwrite lets the same
            // photo be copied again by a later call.
            File("stubs/data/images/$name.png").copyTo(f, overwrite = true)
            return Uri.fromFile(f)
        }
    }
}
