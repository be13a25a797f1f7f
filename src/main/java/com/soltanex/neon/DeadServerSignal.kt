package com.soltanex.neon

/**
 * Dead-server signal; only SERVER_SUSPECT extends a suspect streak.
 */
enum class DeadServerSignal { HEALTHY, SERVER_SUSPECT, LOCAL_PLANE_DOWN, SKIP }
