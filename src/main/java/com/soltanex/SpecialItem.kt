package com.soltanex

/** Спциальный элемент списка автоподбора — подводная лодка (ключ = UID). */
data class SpecialItem(val label: String, val key: String)
