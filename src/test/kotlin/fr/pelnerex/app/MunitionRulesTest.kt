/*
 * Drives AppViewModel's munition logic directly, without a screen. Each test builds the view model
 * with the app's caches, calls an action, and pumps the main looper until a busy counter or flag
 * clears. The tests cover the book-photo session list, with its outcomes, persistence in
 * TokenStore and cap of 200 newest first. They also cover sorting extracted fields against a
 * stored profile, applying only the missing ones, the blank projectile reaching its rule, and
 * dropping a second action while one is loading.
 */
package fr.pelnerex.app

import android.os.Looper
import fr.pelnerex.app.AppViewModel.BookFicheStatus
import fr.pelnerex.app.AppViewModel.BookFicheStatus.Outcome
import fr.pelnerex.host.AppHost
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** The rules under the munition jobs: the blank projectile's rule, book status outcome and 200 cap, merge panel rows, one request at a time. */
class MunitionRulesTest : AppTest() {
    /**
     * A stored agent session lets the view model's calls through without a login screen.
     */
    @Before
    fun signIn() = AppHost.storeSession("agent@pelnerex.test", "agent-pass")

    /** The view model as AppRoot builds it. */
    private fun newVm(): AppViewModel {
        val tokens = TokenStore(app)
        return AppViewModel(tokens, ApiClient(tokens), StringListCache(app, "calibres"), StringListCache(app, "manufacturers"), SchemaCache(app))
    }

    /**
     * Polls the condition while idling the main looper, so posted results run; after 20 seconds,
     * check throws with "timeout".
     */
    private fun idleUntil(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 20_000
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timeout" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }

    @Test
    fun bookStatusOutcomes_andTheSessionKeeps200NewestFirst() {
        // Two hundred old entries fill the cap before the new photo is added.
        val old = (0 until 200).map { BookFicheStatus("old-$it", null, emptyList(), emptyList(), "low", Outcome.NOT_FICHE) }
        // Stored as JSON in TokenStore, so a new view model reads them at construction.
        TokenStore(app).bookSessionJson = AppViewModel.bookSessionStatusesToJson(old)
        val vm = newVm()
        assertEquals(old, vm.bookSessionStatuses)

        vm.processBookPhoto(app, MunitionsTest.photo(app, "fiche-357-magnum"))
        idleUntil { vm.bookProcessing == 0 }
        val s = vm.bookSessionStatuses
        // The count stays at 200: the new status goes first and the oldest stored entry is
        // dropped.
        assertEquals(200, s.size)
        // A matched fiche whose only new value conflicts merges nothing.
        assertEquals(BookFicheStatus(".357 Magnum", 6, emptyList(), listOf("energie_j_typique"), "medium", Outcome.CONFLICT_ONLY), s[0])
        // old-0 was stored first and is therefore the newest old entry; old-199 is the one pushed
        // out.
        assertEquals(listOf("old-0", "old-198"), listOf(s[1].canonicalName, s[199].canonicalName))
        // The persisted JSON matches the in-memory list after the update.
        assertEquals(s, AppViewModel.bookSessionStatusesFromJson(TokenStore(app).bookSessionJson))

        // A text file saved with a PNG name gives an ERROR status with its message. It also takes
        // a place in the list, so old-197 becomes the last entry.
        val notAPhoto = File(app.cacheDir, "page.png").apply { writeText("pas une image") }
        vm.processBookPhoto(app, android.net.Uri.fromFile(notAPhoto))
        idleUntil { vm.bookProcessing == 0 }
        assertEquals(Outcome.ERROR, vm.bookSessionStatuses[0].outcome)
        assertEquals("Format d'image non reconnu", vm.bookSessionStatuses[0].errorMessage)
        assertEquals("old-197", vm.bookSessionStatuses[199].canonicalName)
    }

    @Test
    fun mergeRowsClassifyTheFields_andApplyMissingSendsOnlyTheMissingOnes() {
        val vm = newVm()
        vm.openMunition(1)
        idleUntil { !vm.loading }
        // observations, _page and the null poudre give no row; only the five asserted fields do.
        val ext = ApiClient.MunitionFicheExtraction(true, "high", linkedMapOf(
            "canonical_name" to "9 mm Luger", "observations" to listOf("p. 37"), "_page" to 37, "poudre" to null,
            "percussion" to "Centrale ", "longueur_douille_mm" to 19.15, "energie_j_typique" to 520,
            "masse_balle_g" to 8.0, "pression_cip_bar" to 2350,
        ))
        // "Centrale " matches despite its trailing space, 19.15 matches, and 520 conflicts with
        // the stored 480.
        val rows = munitionMergeRows(ext, vm.munitionDetail!!.technicalProfile)
        assertEquals(
            mapOf("percussion" to "same", "longueur_douille_mm" to "same", "energie_j_typique" to "conflict",
                "masse_balle_g" to "missing", "pression_cip_bar" to "missing"),
            rows.associate { it.field to it.status },
        )
        // A blank stored value counts as missing; rows follow extraction order, so index 0 is
        // percussion.
        assertEquals("missing", munitionMergeRows(ext, mapOf("percussion" to " "))[0].status)

        // Set before applying, and asserted cleared once the merge has run.
        vm.pendingMergeExtraction = ext
        applyMissing(rows, vm, 1, ext)
        idleUntil { !vm.loading }
        val report = vm.pendingMergeReport!!
        // Only the missing fields are sent, so the conflicting energy keeps its stored 480.
        assertEquals(listOf("masse_balle_g", "pression_cip_bar"), report.applied)
        assertEquals(emptyList<String>(), report.skippedConflict + report.skippedSame)
        val profile = vm.munitionDetail!!.technicalProfile
        assertEquals(listOf(480, 2350), listOf(profile["energie_j_typique"], profile["pression_cip_bar"]))
        assertNull(vm.pendingMergeExtraction)
    }

    @Test
    fun theBlankProjectileChipReachesTheBlankRule() {
        val vm = newVm()
        // MUNITION_PROJECTILES pairs a code with its label; the code whose label is "À blanc" is
        // sent.
        vm.reevaluateMunition(1, mapOf("projectile_type" to MUNITION_PROJECTILES.first { it.second == "À blanc" }.first))
        idleUntil { !vm.loading }
        assertEquals(listOf("m_blanc"), vm.munitionEvaluations.map { it.ruleId })
    }

    @Test
    fun aSecondActionWhileLoadingIsDropped() {
        val vm = newVm()
        var merged = false
        vm.loading = true // a request in flight (a real one may answer before the next line runs)
        vm.openMunition(2)
        // Its completion callback would set merged.
        vm.mergeMunitionFiche(2, ApiClient.MunitionFicheExtraction(true, "high", mapOf("poudre" to "noire")), listOf("poudre"), null, false, null) { merged = true }
        // Nothing should finish, so a fixed wait replaces idleUntil, which would need a condition
        // to reach.
        repeat(20) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(25) } // time for any request to answer
        // Both the open and the merge were ignored: no detail is loaded and the callback never
        // ran.
        assertNull(vm.munitionDetail)
        assertFalse(merged)
        vm.loading = false
        vm.openMunition(2)
        idleUntil { !vm.loading }
        // The open now succeeds, and the null poudre shows the dropped merge never wrote its
        // value.
        assertEquals(null, vm.munitionDetail!!.technicalProfile["poudre"])
    }
}
