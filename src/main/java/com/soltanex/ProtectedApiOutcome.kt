package com.soltanex

import org.json.JSONException

/**
 * Optional callback set on a [ProtectedApiPlan] to observe how a request was dispatched.
 *
 * - [enterEdge] — called before dispatching on a route; the default returns [EdgeEntry.GO].
 * - [answered] — a route answered with [ProtectedApiResponse].
 * - [failed] — the route did not answer.
 */
interface ProtectedApiOutcome {
  /**
   * Implementations may block up to waitMs and may throw InterruptedException; the default never
   * blocks.
   */
  @Throws(InterruptedException::class)
  fun enterEdge(route: ProtectedApiRoute, waitMs: Long): EdgeEntry = EdgeEntry.GO

  @Throws(JSONException::class)
  fun answered(route: ProtectedApiRoute, response: ProtectedApiResponse, accepted: Boolean)

  /**
   * A JSONException from either callback propagates to the caller.
   */
  @Throws(JSONException::class)
  fun failed(route: ProtectedApiRoute)

  /** Called when the dispatch is finished; does nothing by default. */
  fun finished() {}
}
