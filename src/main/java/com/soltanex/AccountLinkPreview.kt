/*
 * Turns a JSON account link preview response into one of a fixed set of outcomes by testing keys
 * in a set order, so the first matching rule wins. Outcomes that carry account ids fall back to
 * Error when an id is absent or positiveId gives null.
 */
package com.soltanex

import org.json.JSONObject

/**
 * Parsed result of an account link preview.
 */
sealed interface AccountLinkPreview {
    data class Completed(val owner: Long) : AccountLinkPreview
    data class Ready(val keeper: Long) : AccountLinkPreview
    data class Choice(val current: Long, val other: Long) : AccountLinkPreview
    data object SameAccount : AccountLinkPreview
    data object Support : AccountLinkPreview
    data object Pending : AccountLinkPreview
    data object Expired : AccountLinkPreview
    data object Error : AccountLinkPreview

    companion object {
        fun parse(json: JSONObject): AccountLinkPreview = when {
            // Only a JSON boolean true matches here, not the string "true", and this key is tested
            // before "result", so a completed response wins whatever its result says.
            json.opt("completed") == true -> positiveId(json.opt("primary_owner"))
                ?.let(::Completed)
                ?: Error
            json.optString("result") == "same_account" -> SameAccount
            json.optString("result") == "ready" -> positiveId(json.opt("keeper_user_id"))
                ?.let(::Ready)
                ?: Error
            json.optString("result") == "needs_choice" -> {
                val current = positiveId(json.opt("p_owner"))
                val other = positiveId(json.opt("q_owner"))
                // Both ids must be accepted and distinct: p_owner 5 with q_owner 5 gives Error.
                if (current != null && other != null && current != other) {
                    Choice(current, other)
                } else {
                    Error
                }
            }
            json.optString("result") == "ambiguous_support" ||
                json.optString("result") == "manual_support_required" -> Support
            // A missing or unrecognised result is not covered by these branches and falls through
            // to Pending.
            json.optString("result") == "error" -> when (json.optString("error")) {
                "expired" -> Expired
                "not_proven" -> Pending
                else -> Error
            }
            else -> Pending
        }
    }
}
