/*
 * Animation listener that hides the activity's marquee text once its animation ends, and ignores
 * the start and repeat events.
 */
package com.soltanex

import android.view.View
import android.view.animation.Animation

class MarqueeAnimationEndListener(private val activity: MainActivity) : Animation.AnimationListener {
    override fun onAnimationStart(animation: Animation) {}
    override fun onAnimationRepeat(animation: Animation) {}
    override fun onAnimationEnd(animation: Animation) {
        // Nothing happens if marqueeText is null at this point.
        activity.marqueeText?.visibility = View.GONE
    }
}
