/*
 * Shows a full-width dialog anchored to the bottom of the screen when the captcha has no network,
 * with a retry button. The fragment inflates its own layout into a NoInternetDialog. A retry
 * click, a dismiss and a cancel all lead into handleClose, which finishes the hosting activity
 * with a fade and reports a close reason to VKCaptcha. The state field is shared by these paths:
 * retry sets Retrying first, and every close sets Closed so later callbacks do nothing.
 */
package com.vk.id.captcha.web.offline

import android.app.Activity
import android.app.Dialog
import android.app.DialogFragment
import android.app.FragmentManager
import android.content.DialogInterface
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Build
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.Button
import android.widget.ImageView
import com.vk.id.captcha.CaptchaCloseReason
import com.vk.id.captcha.R
import com.vk.id.captcha.api.VKCaptcha
import com.vk.id.captcha.api.common.InternalVKCaptchaApi

@InternalVKCaptchaApi
internal class NoInternetDialogFragment : DialogFragment() {

    private var logoImage: ImageView? = null
    private var antennaImage: ImageView? = null
    private var retryButton: Button? = null
    private var state: CaptchaState = CaptchaState.Idle

    override fun onStart() {
        super.onStart()

        // Sizes the window on each start so the dialog spans the screen width, wraps its content
        // height and sits at the bottom edge.
        dialog?.window?.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT)
        dialog?.window?.setGravity(Gravity.BOTTOM)
    }

    override fun onCreateView(
        inflater: LayoutInflater?,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View? {
        // Inflated with no parent, so the root's layout params are not applied; onStart sizes the
        // window instead.
        val view = inflater?.inflate(R.layout.vk_captcha_no_internet_fragment, null)

        logoImage = view?.findViewById(R.id.vkid_logo)
        antennaImage = view?.findViewById(R.id.antenna)
        retryButton = view?.findViewById(R.id.retry_btn)

        logoImage?.setImageResource(R.drawable.logo_vkid)
        antennaImage?.setImageResource(R.drawable.antenna)

        // Clears the window's default background so only the inflated layout draws.
        dialog?.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        retryButton?.setOnClickListener {
            // Marks this close as a retry before handleClose runs, so it reports Dismissed rather
            // than Abandoned.
            state = CaptchaState.Retrying
            handleClose()
        }

        return view
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        return NoInternetDialog(activity)
    }

    override fun show(manager: FragmentManager?, tag: String?) {
        // Flushes pending transactions so a dialog added just before is found by tag; if one
        // exists, nothing new is shown.
        manager?.executePendingTransactions()
        if (manager?.findFragmentByTag(tag) != null) {
            return
        }
        super.show(manager, tag)
    }

    override fun onDismiss(dialog: DialogInterface?) {
        super.onDismiss(dialog)
        handleClose()
    }

    override fun onCancel(dialog: DialogInterface?) {
        super.onCancel(dialog)
        handleClose()
    }

    private fun handleClose() {
        // The retry click and the dialog's own dismissal, or a cancel and the dismissal after it,
        // can both reach this, so each close switches to Closed and later calls do nothing.
        when (state) {
            CaptchaState.Closed -> {
            }
            // Only the retry button sets Retrying; any other open state, such as the initial Idle,
            // reports Abandoned.
            CaptchaState.Retrying -> {
                finishWithTransition()
                state = CaptchaState.Closed
                VKCaptcha.closeCaptcha(CaptchaCloseReason.Dismissed)
            }
            else -> {
                finishWithTransition()
                state = CaptchaState.Closed
                VKCaptcha.closeCaptcha(CaptchaCloseReason.Abandoned)
            }
        }
    }

    private fun finishWithTransition() {
        activity.finish()
        // API 34 and above use overrideActivityTransition for the close; older versions call
        // overridePendingTransition right after finish so the fade applies to this exit.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            activity.overrideActivityTransition(
                Activity.OVERRIDE_TRANSITION_CLOSE,
                R.anim.fade_in,
                R.anim.fade_out
            )
        } else {
            @Suppress("DEPRECATION")
            activity.overridePendingTransition(
                R.anim.fade_in,
                R.anim.fade_out
            )
        }
    }
}
