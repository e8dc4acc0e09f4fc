/*
 * End-to-end UI tests of the arms section against the stub backend, signed in as the agent. They
 * cover a photo shared into the app and photos returned by camera and gallery, text and filter
 * searches with paging, and the fiche with its classification and catalogue page. They also run
 * both assistants up to a reported problem, check the date cut-off with an acquisition date, and
 * exercise the feeding calculator and the catalogue search that opens an external page. Camera and
 * gallery are answered by hand through Robolectric's shadow activity, and dropdown entries are
 * picked by their last matching node.
 */
package fr.pelnerex.app

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.provider.MediaStore
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.espresso.Espresso.pressBack
import java.io.File
import java.time.LocalDate
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** A shared photo, arms search, photo and filter identification, fiche, assistants, feeding, Manufrance. */
class ArmsTest : AppTest() {

    /**
     * Launches signed in, follows the home screen's shortcut to the section, then the wanted
     * entry; both texts match by substring.
     */
    private fun openArms(then: String) = launch(signedInAs = "agent@pelnerex.test").also {
        click("Ouvrir la section Armes", substring = true)
        click(then, substring = true)
    }

    /** Opens the dropdown [label] and picks [item] (the menu's entry: the last node with that text). */
    private fun pick(label: String, item: String) {
        click(label)
        waitFor(item)
        compose.onAllNodesWithText(item).let { it[it.fetchSemanticsNodes().size - 1] }.performClick()
        // Lets the selection recompose before the next gesture reads the screen.
        compose.waitForIdle()
    }

    /** A reference photo of the stub copied into the app's cache, as a file Uri. */
    private fun photo(name: String): Uri =
        Uri.fromFile(File(app.cacheDir, "$name.png").also { File("stubs/data/images/$name.png").copyTo(it, overwrite = true) })

    /** Answers the activity the screen just started for a result (camera or gallery). */
    private fun answer(sc: ActivityScenario<MainActivity>, reply: (Intent) -> Intent?) {
        // Idling first ensures the click has started the activity. nextStartedActivityForResult
        // then yields its intent, and receiveResult replays RESULT_OK with the reply; a null reply
        // means no data intent.
        compose.waitForIdle()
        sc.onActivity { a ->
            val started = shadowOf(a).nextStartedActivityForResult.intent
            shadowOf(a).receiveResult(started, Activity.RESULT_OK, reply(started))
        }
    }

    @Test
    fun sharedCameraAndGalleryPhotosGiveTheirCandidates_andACandidateSearchesTheCatalogue() {
        // Built as another app's share would be: ACTION_SEND, a PNG type, and the image in
        // EXTRA_STREAM.
        val share = Intent(app, MainActivity::class.java).setAction(Intent.ACTION_SEND).setType("image/png")
            .putExtra(Intent.EXTRA_STREAM, photo("arm-glock17"))
        val sc = launch(signedInAs = "agent@pelnerex.test", intent = share)
        click("Chercher « Glock 17 » dans le catalogue")
        waitFor("Résultats pour « Glock 17 »")
        waitFor("1 modèle(s) affiché(s) sur 1")
        // Back from the results to the photo screen, where camera and gallery buttons remain.
        pressBack()
        // The camera permission is granted through the shadow application before the camera button
        // is used.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        click("Prendre une photo")
        answer(sc) { started ->
            @Suppress("DEPRECATION")
            val out = started.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!
            // A camera reply carries no data; the image is written to the EXTRA_OUTPUT Uri the app
            // passed.
            app.contentResolver.openOutputStream(out)!!.use { it.write(File("stubs/data/images/arm-sw686.png").readBytes()) }
            null
        }
        waitFor("Chercher « Smith & Wesson 686 » dans le catalogue")
        click("Galerie")
        answer(sc) { Intent().setData(photo("arm-rem870")) }
        waitFor("Chercher « Remington 870 Express » dans le catalogue")
        click("Galerie")
        // An unrecognised photo gives a message and no catalogue-search button at all.
        answer(sc) { Intent().setData(photo("photo-inconnue")) }
        waitFor("Aucune arme reconnue sur la photo.")
        assertFalse(shown("dans le catalogue", substring = true))
    }

    @Test
    fun textSearchOpensTheFicheWithItsClassification_andItsManufrancePage() {
        openArms("Ouvrir la recherche")
        field("Nom, fabricant, calibre…").performTextInput("revolver 1873")
        click("Rechercher")
        waitFor("Résultats pour « revolver 1873 »")
        click("Revolver modèle 1873")
        waitFor("Règle : historique")
        // The category chip and the dated classification line come with the rule.
        assertTrue(shown("D-e") && shown("Classement au", substring = true))
        waitFor("Fabricant : Manufacture d'armes de Saint-Étienne") // the arm detail comes apart
        click("Catalogue Manufrance 1900")
        waitFor("1 page(s) avec « Revolver modèle 1873 »")
        assertTrue(shown("Page 240"))
    }

    @Test
    fun identificationByFilters_usesTheCalibreList_andLoadsMore() {
        openArms("Ouvrir la recherche")
        click("Identifier par filtres")
        field("Calibre").performTextInput("parab")
        // Typing part of the name offers the full calibre as a suggestion, which fills the field.
        click("9 mm Parabellum") // the suggestion of the calibre list
        click("Identifier")
        waitFor("Résultats pour « Filtres : 9 mm Parabellum »")
        assertTrue(shown("2 modèle(s) affiché(s) sur 2") && shown("Glock 17") && shown("Beretta 92 FS"))
        pressBack()
        click("Identifier par filtres")
        // No filter matches all 14 models; the first page shows 8, and loading more shows the rest
        // and removes the button.
        click("Identifier")
        waitFor("8 modèle(s) affiché(s) sur 14")
        click("Charger plus")
        waitFor("14 modèle(s) affiché(s) sur 14")
        assertFalse(shown("Charger plus"))
    }

    @Test
    fun classicAndDataDrivenAssistantsClassify_andAProblemIsReported() {
        openArms("Lancer l'assistant")
        // Each switch button names the other form, so clicking the β one shows the classic form
        // and "classique" later brings back the data-driven one.
        click("β data-driven")
        waitFor("Assistant de classement — formulaire classique")
        pick("Type d'objet", "Arme à feu d'épaule (carabine, fusil)")
        field("Calibre").performTextInput("12/70")
        waitFor("Forme précise (fusil)", substring = true) // derived from the calibre
        pick("Mode de répétition", "Semi-automatique")
        click("Classer")
        waitFor("Règle : semi_cf_gros")
        click("classique")
        waitFor("Assistant de classement — formulaire data-driven (β)")
        pick("Type d'objet", "Arme à feu d'épaule (carabine, fusil)")
        field("Calibre").performTextInput("9 mm PAK")
        // A blank-cartridge calibre auto-sets the category, and replacing the calibre updates that
        // category.
        waitFor("(auto-détecté du calibre à blanc)")
        field("Calibre").performTextReplacement("44/83") // the auto-set category follows the calibre
        waitFor("(auto-détecté : lanceur de défense d'après le calibre)")
        field("Calibre").performTextReplacement(".22 LR")
        pick("Mode de répétition", "Semi-automatique")
        waitFor("Smith & Wesson M&P15", substring = true) // nominative option
        // Picking a percussion that disagrees with the calibre only adds a warning; classification
        // still runs.
        pick("Percussion", "centrale") // the calibre's is annulaire
        waitFor("• La percussion indiquée ne correspond pas à celle du calibre.")
        click("Classer")
        // Two scenarios remain, and capacity is named as the field that would decide between them.
        waitFor("⚠ 2 scénarios possibles — pour trancher : Capacité (magasin / barillet / bande)")
        assertTrue(shown("B-4") && shown("C-1"))
        assertFalse(shown("Numéro de série")) // not relevant to this profile
        click("Signaler un problème")
        // The report screen repeats the classification that was on display when the report was
        // opened.
        waitFor("Classement affiché : B 4, C 1")
        field("Titre").performTextReplacement("Carabine à revoir")
        field("Description du problème").performTextInput("Percussion douteuse.")
        click("Envoyer le signalement")
        waitFor("Statut : Ouvert")
        assertTrue(shown("Arme : (arme personnalisée) (depuis l'assistant)") && shown("Classement signalé : B 4, C 1"))
    }

    @Test
    fun dataDrivenAssistantGivesTheEarlierCategoryBeforeTheCutOff_andKeepsItForAnArmAcquiredThen() {
        openArms("Lancer l'assistant")
        // An evaluation date before the cut-off shows the category that applied then, marked
        // "ex-C".
        field("Date d'évaluation").performTextReplacement("01/01/2015")
        pick("Type d'objet", "Arme à feu d'épaule (carabine, fusil)")
        field("Calibre").performTextInput(".223 Remington")
        pick("Mode de répétition", "Semi-automatique")
        click("Classer")
        waitFor("ex-C")
        // isoDateToFr turns today's ISO date into the field's day/month/year form; the acquisition
        // field then appears.
        field("Date d'évaluation").performTextReplacement(isoDateToFr(LocalDate.now().toString()))
        waitFor("Date d'acquisition")
        field("Date d'acquisition").performTextInput("01/05/2010")
        click("Classer")
        // With an acquisition date before the cut-off, the earlier category is kept and dated.
        waitFor("C-1 (origine conservée)")
        assertTrue(shown("Catégorie d'origine conservée : C-1 (classement du 2010-05-01)"))
    }

    @Test
    fun feedingCalculatorGivesAVerdict_orAsksForTheCapacity() {
        launch(signedInAs = "agent@pelnerex.test")
        waitFor("Outils disponibles")
        openSection("Système d'alimentation")
        click("Lancer le calculateur", substring = true)
        pick("Contexte de l'arme", "Arme d'épaule B / C")
        pick("Mode de répétition", "Semi-automatique")
        pick("Percussion", "Centrale")
        field("Capacité réelle (optionnelle)").performTextInput("30")
        click("Classer")
        waitFor("Catégorie A1")
        assertTrue(shown("Verdict") && shown("Dispositif de plus de 10 coups"))
        // Emptying the optional capacity makes the verdict vanish and an error line appear in its
        // place.
        field("Capacité réelle (optionnelle)").performTextReplacement("")
        click("Classer")
        waitFor("Capacité réelle manquante ou invalide.")
        assertFalse(shown("Catégorie A1"))
    }

    @Test
    fun manufranceSearchOpensTheGallicaPage() {
        launch(signedInAs = "agent@pelnerex.test")
        waitFor("Outils disponibles")
        openSection("Catalogue Manufrance 1900")
        field("Recherche dans le catalogue").performTextInput("fusil")
        click("Chercher")
        waitFor("2 page(s) avec « fusil »")
        assertTrue(shown("Page 112") && shown("Page 113"))
        click("Voir sur Gallica ›")
        // The page opens as an ACTION_VIEW intent whose URL ends with the result's page number.
        val opened = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, opened.action)
        assertEquals("https://gallica.bnf.fr/ark:/12148/bpt6k9784241k/f112.item", opened.dataString)
    }
}
