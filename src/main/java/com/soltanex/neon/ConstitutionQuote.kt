package com.soltanex.neon

/** Цитата из трёх частей: ударная фраза, текст и статья. */
internal data class ConstitutionQuote(val punch: String, val body: String, val article: String)
