package com.soltanex

// Empty backport forwarding holder.
@Suppress("ClassName")
class MyVpnServiceExternalSyntheticBackportWithForwarding0
