package com.soltanex

import java.util.Locale

import org.json.JSONObject

import kotlin.jvm.JvmStatic

/** Hysteria v2 client-credential policy, resolved from the tri-state personal_auth field. */
object HysteriaAuthPolicy {
  const val STATE_SHARED = 0
  const val STATE_PERSONAL = 1
  const val STATE_ABSENT = -1

  /** Int encoding of the tri-state posture (-1 absent, 0 shared, 1 personal). Inverse of decodeState. */
  @JvmStatic
  fun encodeState(personalAuth: Boolean?): Int = when (personalAuth) {
    null -> STATE_ABSENT
    true -> STATE_PERSONAL
    false -> STATE_SHARED
  }

  /** Inverse of encodeState: decodes a persisted int posture back to the tri-state. */
  @JvmStatic
  fun decodeState(state: Int): Boolean? = when (state) {
    // Any int other than 0 or 1 decodes as absent.
    STATE_PERSONAL -> true
    STATE_SHARED -> false
    else -> null
  }

  /** Absent-vs-explicit-false aware read of the posture field; null when the source is null or
   * the key is absent or JSON null. */
  @JvmStatic
  fun readState(source: JSONObject?, key: String): Boolean? {
    if (source == null || !source.has(key) || source.isNull(key)) return null
    // A present, non-null value goes through optBoolean with false as its fallback. Only an absent
    // key or JSON null yields null.
    return source.optBoolean(key, false)
  }

  /** Resolves the client password. Legacy = absent field: the device UUID
   * remains the password (compatibility mode). */
  @JvmStatic
  fun credential(personalAuth: Boolean?, deviceUuid: String?, configuredPassword: String?): Credential {
    // An explicit false uses the configured password and ignores the device UUID. True and absent
    // both use the UUID and differ only in source.
    if (personalAuth == false) {
      val configured = configuredPassword.orEmpty()
      return Credential(configured, if (configured.isEmpty()) Source.NONE else Source.CONFIGURED_PASSWORD)
    }
    val uuid = deviceUuid.orEmpty()
    val source = when {
      // An empty value gives NONE whatever the posture, so usable is false.
      uuid.isEmpty() -> Source.NONE
      personalAuth == true -> Source.PERSONAL_UUID
      else -> Source.LEGACY_UUID
    }
    return Credential(uuid, source)
  }

  enum class Source { PERSONAL_UUID, CONFIGURED_PASSWORD, LEGACY_UUID, NONE }

  data class Credential(
    val value: String,
    val source: Source,
  ) {
    val usable: Boolean get() = value.isNotEmpty()
    val legacyCompat: Boolean get() = source == Source.LEGACY_UUID

    /** Diagnostic line carrying only the source kind, presence and the compat flag, never the value:
     * HY_AUTH source=<personal_uuid|configured_password|legacy_uuid|none> present=<0|1> [compat=legacy_personal_auth_absent] */
    val marker: String
      get() = buildString {
        append("HY_AUTH source=")
        append(source.name.lowercase(Locale.ROOT))
        append(" present=")
        append(if (usable) 1 else 0)
        // The compat flag appears only for LEGACY_UUID, which needs a non-empty UUID and an absent
        // field.
        if (legacyCompat) append(" compat=legacy_personal_auth_absent")
      }
  }
}
