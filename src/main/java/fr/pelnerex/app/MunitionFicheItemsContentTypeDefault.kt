package fr.pelnerex.app

// Default per-item content type for the fiche image list: every image shares the same (null) type.
internal val munitionFicheItemsContentTypeDefault: (Any?) -> Any? = { null }
