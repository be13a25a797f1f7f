package com.soltanex

/** The exception message is the code's name. */
class ConfigRejected(val code: ConfigRejectCode) : IllegalArgumentException(code.name)
