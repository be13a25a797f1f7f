/*
 * Pairs a link session string with the URL to open for it.
 */
package com.soltanex

data class AccountLinkStart(val session: String, val url: String)
