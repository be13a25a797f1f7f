/*
 * Models the account-link flow as a sealed set of phases; only Preview, Done and Error carry data,
 * so an exhaustive when must handle every phase.
 */
package com.soltanex

sealed interface AccountLinkPhase {
    data object Checking : AccountLinkPhase
    data object Starting : AccountLinkPhase
    data object Waiting : AccountLinkPhase
    data class Preview(val result: AccountLinkPreview) : AccountLinkPhase
    data object Uncertain : AccountLinkPhase
    data object Choose : AccountLinkPhase
    data object Confirming : AccountLinkPhase
    data class Done(val owner: Long, val refreshed: Boolean) : AccountLinkPhase
    data class Error(val message: String) : AccountLinkPhase
}
