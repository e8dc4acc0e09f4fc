package fr.pelnerex.app

// Maps a list index to the key computed for the item at that index.
internal class MunitionFicheItemsKeyLookup(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Any?) -> Any? {
    /**
     * A non-Number index throws ClassCastException; fractional numbers are truncated to Int.
     */
    override fun invoke(index: Any?) = invoke((index as Number).toInt())
    operator fun invoke(index: Int): Any? = key(items[index])
}
