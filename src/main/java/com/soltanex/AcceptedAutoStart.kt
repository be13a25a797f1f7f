/*
 * Groups an accepted auto-start request with its receipt, optional token, joined list and dispatch
 * ticket.
 */
package com.soltanex

data class AcceptedAutoStart(
    val request: AutoStartRequest,
    val receipt: AutoCommitReceipt,
    val token: AutoEpisodeToken?,
    val joined: List<Long>,
    val ticket: AutoDispatchTicket,
) {
    val userRetry: Boolean get() = request.kind == AutoRequestKind.EXPLICIT
}
