package com.soltanex

/**
 * The first primaryStages entries of stages are the primary ones; the rest are not.
 */
class ProtectedApiPlan @JvmOverloads constructor(
  val stages: List<List<ProtectedApiRoute>>,
  /** How many leading stages are primary. */
  val primaryStages: Int = 1,
  /** Per-stage deadline in milliseconds; `null` = no deadline. */
  val stageDeadlineMs: Long? = null,
  /** Optional per-call dispatch callback. */
  val outcome: ProtectedApiOutcome? = null
)
