package com.soltanex

import android.net.Network

// Orders networks with a true flag first
class PhysicalNetworkOrder : Comparator<Pair<Network, Boolean>> {
    /**
     * Arguments are swapped so true sorts before false, reversing Boolean order.
     */
    override fun compare(a: Pair<Network, Boolean>, b: Pair<Network, Boolean>) = b.second.compareTo(a.second)
}
