/*
 * Zero-argument callback that forwards its captured rows, view model, munition id and extraction
 * to applyMissing when invoked.
 */
package fr.pelnerex.app

internal class MunitionMergePanelApplyMissingAction(
    private val rows: List<MunitionMergePanelRow>,
    private val vm: AppViewModel,
    private val munitionId: Int,
    private val extraction: ApiClient.MunitionFicheExtraction,
) : () -> Unit {
    override operator fun invoke () {
        applyMissing(rows, vm, munitionId, extraction)
    }
}
