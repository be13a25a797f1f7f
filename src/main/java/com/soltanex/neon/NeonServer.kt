/*
 * Pairs a server uid with its display name as a value type with structural equality.
 */
package com.soltanex.neon

data class NeonServer(val uid: String, val name: String) {

}
