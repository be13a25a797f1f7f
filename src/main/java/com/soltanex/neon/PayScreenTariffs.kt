/*
 * Fetches the tariff list and replaces the state with it on the calling thread.
 */
package com.soltanex.neon

import androidx.compose.runtime.MutableState
import com.soltanex.TenantTariff

internal fun payScreenTariffs(tariffs: MutableState<List<TenantTariff>>) { tariffs.value = NeonNet.tariffs() }
