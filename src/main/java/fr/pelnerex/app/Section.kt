/*
 * Lists nine sections, with LANDING first so its ordinal is zero.
 */
package fr.pelnerex.app

enum class Section {
    LANDING,
    ARMES, MUNITIONS, ALIMENTATION, MANUFRANCE, DOCTRINE, TICKETS, ACCOUNT, ADMIN,
}
