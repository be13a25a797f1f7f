package com.soltanex

/**
 * Generation, physical identity, committed transport and on/off intent captured together
 * for a proof request.
 */
data class ProofStamp(
  val generation: Long,
  val physicalIdentity: String?,
  val committedTransport: String?,
  val wantsOn: Boolean
)
