package com.soltanex.neon

/**
 * Invoked on every receipt change from the store's critical section; receipt is null when cleared.
 */
fun interface ManualTerminalSink { fun onReceiptChanged(receipt: ManualTerminalReceipt?) }
