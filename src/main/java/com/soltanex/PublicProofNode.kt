package com.soltanex

/** Public internet endpoints used only as link proof. */
internal enum class PublicProofNode(val marker: String, val url: String) {
    YANDEX("yandex", "https://ya.ru/"),
    VK("vk", "https://vk.com/"),
    GOSUSLUGI("gosuslugi", "https://www.gosuslugi.ru/"),
    ;

    companion object {
        @JvmField
        val ALL = listOf(YANDEX, VK, GOSUSLUGI)
    }
}
