/*
 * Reports whether the server speed check passes by delegating to verifyServerSpeed.
 */
package com.soltanex

fun MainActivity.isServerSpeedOk(): Boolean {
    return verifyServerSpeed()
}
