package com.soltanex

/** One tutorial step: the id of the view it points at and the text shown for it. */
data class TutorialStep(val viewId: Int, val text: String)
