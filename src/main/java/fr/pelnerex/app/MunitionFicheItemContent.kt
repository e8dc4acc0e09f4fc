/*
 * Renders the lazy-list item at a given index as a munition image, passing the shared view model
 * to MunitionImageView.
 */
package fr.pelnerex.app

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

// Renders one image of the fiche image list.
internal class MunitionFicheItemContent(
    private val items: List<Any?>,
    private val vm: AppViewModel,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        // The cast throws if the item at this index is not a MunitionImage.
        val img = items[index] as ApiClient.MunitionImage
        MunitionImageView(
            vm,
            img,
            false,
        )
    }
}
