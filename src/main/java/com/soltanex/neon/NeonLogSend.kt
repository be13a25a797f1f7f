/*
 * Holds Compose state for a log-upload progress panel. begin resets the panel and shows it, route
 * records a per-route status, and finish stops it and sets the result text.
 */
package com.soltanex.neon

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import com.soltanex.TenantManager

object NeonLogSend {
    const val ROUTE_API = "API"
    /**
     * Only one route exists, so begin seeds routes with just API at 0.
     */
    val routeOrder = listOf(ROUTE_API)
    var visible      by mutableStateOf(false)
    var active       by mutableStateOf(false)   // идёт отправка
    var phase        by mutableStateOf("")       // этап
    var pct          by mutableStateOf(0)
    val routes = mutableStateMapOf<String, Int>()// статус по маршрутам
    var finished     by mutableStateOf(false)
    var ok           by mutableStateOf(false)

    fun routeLabel(): String =
        TenantManager.currentCached.apiDirectHost
            .removePrefix("https://")
            .removePrefix("http://")

    fun begin() {
        routes.clear(); routeOrder.forEach { routes[it] = 0 }
        pct = 0; phase = "Сбор логов…"
        active = true; finished = false; ok = false
        visible = true
    }

    fun route(name: String, status: Int) {
        // Names not seeded by begin are ignored, so begin must run first.
        if (name in routes.keys) routes[name] = status
    }

    fun finish(success: Boolean) {
        active = false; finished = true; ok = success
        phase = if (success) "Логи отправлены ✅" else "Не удалось отправить ❌"
    }
}
