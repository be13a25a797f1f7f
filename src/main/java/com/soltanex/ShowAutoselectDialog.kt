/*
 * Builds and shows a dialog where the user picks which servers autoselection may use. Servers are
 * split into four transport/type groups, and each non-empty group becomes a labelled run of
 * checkboxes preset from `checked`. Autoselect-flagged submarine entries are added under the VPN
 * Reality group. Each box is paired with its server index or special key. On OK, checked boxes
 * become a JSON array that is either saved as a customized list or collapsed back to the server
 * default in PrefsManager. The neutral button clears the same two prefs.
 */
package com.soltanex

import android.app.AlertDialog
import android.graphics.Color
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import org.json.JSONArray

/** Показать диалог выбора серверов для автоподбора. servers — полный список серверов.
 * Сохраняет в PrefsManager: настроено ли пользователем (выбранное ≠ полный список) и список хостов:port. */
internal fun showAutoselectDialog(
    activity: MainActivity,
    servers: List<ServerInfo>,
    checked: BooleanArray,
    userHosts: Set<String>,
) {
    val column = LinearLayout(activity).apply {
        orientation = LinearLayout.VERTICAL
        setPadding(48, 24, 48, 8)
    }

    // Заголовок с информацией о режиме
    val info = TextView(activity).apply {
        text = if (PrefsManager.userAutoselectCustomized) "Выбранные сервера (пользовательские)" else "По умолчанию (с сервера)"
        textSize = 13f
        setTextColor(Color.parseColor("#8899AA"))
        setPadding(0, 0, 0, 16)
    }
    column.addView(info)

    // Группируем серверы в 4 блока
    val hysteria = servers.filter { it.transport == "hysteria2" && it.type == "vpn" }
    val vpnReality = servers.filter { it.transport == "reality" && it.type == "vpn" }
    val mobileReality = servers.filter { it.transport == "reality" && it.type == "x5" }
    // Servers whose transport/type pair matches none of these four filters get no checkbox and are
    // not counted in the OK handler's total.
    val mobileXhttp = servers.filter { it.transport == "xhttp" && it.type == "x5" }

    val groups = listOf(
        "⚡ Hysteria" to hysteria,
        "VPN Reality" to vpnReality,
        "Мобильные Reality" to mobileReality,
        "Мобильные XHTTP" to mobileXhttp
    )

    // Специальные элементы для автоподбора (подводная лодка) — серверы с флагом autoselect.
    val specials = activity.submarineServers
        .filter { it.autoselect }
        .map { SpecialItem(it.name, it.uid) }

    // Чекбоксы для сохранения выбора
    val allCheckBoxes = mutableListOf<Pair<CheckBox, Int>>()
    val specialCheckBoxes = mutableListOf<Pair<CheckBox, String>>()

    for ((groupName, groupServers) in groups) {
        // A skipped VPN Reality group also drops the submarine section, so specials appear only
        // when at least one VPN Reality server exists.
        if (groupServers.isEmpty()) continue

        val groupLabel = TextView(activity).apply {
            text = "── $groupName ──"
            textSize = 13f
            setTextColor(Color.parseColor("#66AADD"))
            setPadding(0, 8, 0, 4)
        }
        column.addView(groupLabel)

        for (s in groupServers) {
            // indexOf maps the server back to its position in the full list, so `checked[i]` and
            // `servers[idx]` refer to the same entry; equal entries resolve to the first match.
            val i = servers.indexOf(s)
            if (i < 0) continue
            val cb = CheckBox(activity).apply {
                text = "${s.name}  (${s.host}:${s.port})"
                textSize = 13f
                setTextColor(Color.parseColor("#EAF2FF"))
                isChecked = checked[i]
            }
            allCheckBoxes.add(cb to i)
            column.addView(cb)
        }

        // Подводная лодка — только в VPN Reality
        if (groupName == "VPN Reality") {
            val specialLabel = TextView(activity).apply {
                text = "── 🚤 Подводная лодка ──"
                textSize = 13f
                setTextColor(Color.parseColor("#66AADD"))
                setPadding(0, 8, 0, 4)
            }
            column.addView(specialLabel)
            for (sp in specials) {
                val cb = CheckBox(activity).apply {
                    text = sp.label
                    textSize = 13f
                    setTextColor(Color.parseColor("#EAF2FF"))
                    // When not customized, every special starts checked, matching the default
                    // where everything is selected; otherwise membership of its key in userHosts
                    // decides.
                    isChecked = if (PrefsManager.userAutoselectCustomized) {
                        userHosts.contains(sp.key)
                    } else true
                }
                specialCheckBoxes.add(cb to sp.key)
                column.addView(cb)
            }
        }
    }

    val sv = ScrollView(activity).apply {
        addView(column)
        // Height is capped at 60% of the screen, e.g. 2400 px tall gives 1440 px, so long lists
        // scroll inside the dialog.
        layoutParams = FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
            (resources.displayMetrics.heightPixels * 0.6).toInt())
    }
    AlertDialog.Builder(activity)
        .setTitle("Сервера автоподбора")
        .setView(sv)
        .setPositiveButton("OK") { _, _ ->
            // Собираем выбранные хосты:port
            val sel = JSONArray()
            for ((cb, idx) in allCheckBoxes) {
                if (cb.isChecked) {
                    // Regular servers are stored as "host:port", while specials below are stored
                    // by their key alone, so both kinds share one array.
                    sel.put("${servers[idx].host}:${servers[idx].port}")
                }
            }
            // Спциальные: подводная лодка — используем ключ (UID)
            for ((cb, key) in specialCheckBoxes) {
                if (cb.isChecked) {
                    sel.put(key)
                }
            }
            // Ничего не выбрано или выбрано всё — возврат к дефолту: customized=false и пустая строка.
            // Иначе customized=true + список.
            val totalOptions = allCheckBoxes.size + specialCheckBoxes.size
            // Each box adds at most one entry, so the length equals the number of checked boxes;
            // e.g. with 5 servers and 2 specials, checking 0 or 7 resets to default, while
            // checking 3 saves a custom list.
            val isFull = sel.length() == 0 || sel.length() == totalOptions
            if (isFull) {
                PrefsManager.userAutoselectCustomized = false
                PrefsManager.userAutoselectServers = ""
            } else {
                PrefsManager.userAutoselectCustomized = true
                PrefsManager.userAutoselectServers = sel.toString()
            }
            VpnLogger.i("autoselectSettings: customized=${PrefsManager.userAutoselectCustomized}, items=${sel.length()}/$totalOptions")
        }
        .setNegativeButton("Отмена", null)
        .setNeutralButton("Сбросить") { _, _ ->
            // Вернуть к серверному дефолту
            PrefsManager.userAutoselectCustomized = false
            PrefsManager.userAutoselectServers = ""
            Toast.makeText(activity, "Сброшено на серверные настройки", Toast.LENGTH_SHORT).show()
        }
        .show()
}
