/*
 * Carries a failed account-link request's status and code, with code defaulting to request_failed.
 */
package com.soltanex

class AccountLinkApiException(val status: Int, val code: String = "request_failed") :
    Exception("Account link request failed ($status)")
