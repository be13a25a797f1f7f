/*
 * Pairs a session string with an optional Long keeper choice.
 */
package com.soltanex

data class AccountLinkConfirmation(val session: String, val keeperChoice: Long?)
