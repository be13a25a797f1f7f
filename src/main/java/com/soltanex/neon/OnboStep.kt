/*
 * Holds one step's integer icon, title and body text; private to this file.
 */
package com.soltanex.neon

private data class OnboStep(val icon: Int, val title: String, val body: String)
