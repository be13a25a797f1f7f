package com.soltanex

import java.io.IOException

/** Signals that a request failed without having been sent. */
class ApiRequestNotSentException(
    cause: Throwable,
) : IOException("request not sent", cause)
