/*
 * Rule tests that need no screen. They cover the assistant's portable state through a real JSON
 * round trip and through hand-written JSON, and the handgun form gate. They also cover profile
 * derivation for a gauge absent from the index, and calibre normalisation and lookup.
 */
package fr.pelnerex.app

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The rules the assistant rests on: its portable state (saved in a ticket, read back for a relaunch) and the calibre lookup. */
@RunWith(RobolectricTestRunner::class)
class ArmsRulesTest {

    /**
     * Parses with org.json and converts through ApiClient.fromJson; the cast assumes the top-level
     * JSON is an object.
     */
    @Suppress("UNCHECKED_CAST")
    private fun viaJson(text: String) = ApiClient.fromJson(JSONObject(text)) as Map<String, Any?>

    /**
     * The reader does not restore rid, so both sides zero it and only the four barrel fields are
     * compared.
     */
    private fun List<CanonEntry>.noRid() = map { it.copy(rid = 0) }

    @Test
    fun portableWizardStateSurvivesAJsonRoundTrip_numbersAndNullsIncluded() {
        // A non-ASCII value and an empty value are included to check that they come back
        // unchanged.
        val donnee = linkedMapOf("legal_date" to "2024-01-02", "wizard_kind" to "epaule", "modele" to "Fusil « du grenier »",
            "annee_modele" to "1873", "_acf_auto_set" to "")
        val canons = listOf(CanonEntry(calibre = "12/70", percussion = "centrale", canonType = "lisse", canonMm = "710"), CanonEntry())
        // Map, then JSONObject, then text, then parse, then back to the form: the same route a
        // ticket's stored state takes.
        val (d, c) = fromPortableWizardState(viaJson(ApiClient.toJson(toPortableWizardState(donnee, canons)).toString()))
        assertEquals(donnee, d)
        assertEquals(canons.noRid(), c.noRid())

        // As another client may have written it: numbers and nulls.
        val (d2, c2) = fromPortableWizardState(viaJson(
            """{"donnee":{"annee_modele":1873,"capacite_magasin":30.0,"modele":null},
               "canons":[{"calibre":"12/70","percussion":null,"canon_mm":660.5}]}"""))
        // 1873 becomes "1873", 30.0 becomes "30", and the null modele is dropped.
        assertEquals(mapOf("annee_modele" to "1873", "capacite_magasin" to "30"), d2)
        // Null percussion and missing canon_type read as "", and 660.5 keeps its fraction.
        assertEquals(listOf(CanonEntry(rid = 0, calibre = "12/70", canonMm = "660.5")), c2.noRid())
    }

    @Test
    fun theHandgunFormGateStopsWhereTheFormFieldIsHidden() {
        // The handgun gate blocks until usage is the alarm/signal value.
        assertFalse(WizardSchema.blockingGateActive(mapOf("kind" to "poing", "usage" to "alarme_signalisation")))
        assertTrue(WizardSchema.blockingGateActive(mapOf("kind" to "poing")))
    }

    @Test
    fun aShoulderArmWithAHuntingGaugeMissingFromTheIndexStaysAFusil() {
        val profile = mapOf("wizard_kind" to "epaule", "arm_type" to "fusil", "canons" to listOf(mapOf("calibre" to "16/70")))
        // With an empty index, the declared fusil type stays and no derivation is recorded.
        val (derived, derivations) = deriveProfile(profile, emptyMap())
        assertEquals("fusil", derived["arm_type"])
        assertTrue(derivations.isEmpty())
    }

    @Test
    fun calibreLookupIgnoresCaseSpacesAndTheCalibrePrefix() {
        val para = ApiClient.CalibreInfo("centrale", false, null, false)
        val index = mapOf("9 mm Parabellum" to para, ".22 LR" to ApiClient.CalibreInfo("annulaire", false, null, false))
        // Normalisation lowercases, collapses runs of spaces and tabs, trims, and strips a leading
        // "calibre".
        assertEquals("9 mm parabellum", normalizeCalibre("  Calibre   9  MM\tParabellum "))
        listOf("9 mm Parabellum", "9 MM PARABELLUM", " 9  mm   parabellum ", "calibre 9 mm Parabellum")
            .forEach { assertEquals(it, para, lookupCalibre(index, it)) }
        assertEquals("annulaire", lookupCalibre(index, "Calibre .22 lr")?.percussion)
        // A prefix of a known name is no match, and blank input gives null.
        assertNull(lookupCalibre(index, "9 mm"))
        assertNull(lookupCalibre(index, "   "))
    }
}
