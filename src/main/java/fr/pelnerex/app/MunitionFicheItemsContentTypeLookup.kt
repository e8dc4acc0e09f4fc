package fr.pelnerex.app

// Maps a list index to the content type computed for the item at that index.
internal class MunitionFicheItemsContentTypeLookup(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Any?) -> Any? {
    /**
     * The index must be a Number, truncated to Int; anything else throws ClassCastException.
     */
    override fun invoke(index: Any?) = invoke((index as Number).toInt())
    operator fun invoke(index: Int): Any? = contentType(items[index])
}
