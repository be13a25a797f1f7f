/*
 * Declares the three ring states: Off, Connecting and On.
 */
package com.soltanex.neon

enum class VpnRingState { Off, Connecting, On }
