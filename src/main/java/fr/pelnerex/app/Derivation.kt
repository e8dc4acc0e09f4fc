/*
 * Records one derived field value with its source; canonIndex stays null unless given.
 */
package fr.pelnerex.app

data class Derivation(val field: String, val value: Any?, val source: String, val canonIndex: Int? = null)
