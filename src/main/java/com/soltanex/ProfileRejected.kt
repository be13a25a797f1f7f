/*
 * Exception form of a profile rejection; its message is the code's name.
 */
package com.soltanex

class ProfileRejected(
    val code: ProfileRejectCode,
    val expected: String? = null,
    val got: String? = null,
) : IllegalArgumentException(code.name)
