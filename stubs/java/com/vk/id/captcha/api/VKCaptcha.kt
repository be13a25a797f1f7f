// Stand-in for com.vk.id.captcha.api.VKCaptcha of the VK ID SDK: closing a captcha only logs its reason.
package com.vk.id.captcha.api

import android.util.Log
import com.vk.id.captcha.CaptchaCloseReason

object VKCaptcha {
    fun closeCaptcha(reason: CaptchaCloseReason) {
        Log.i("VKCaptcha", "captcha closed: $reason")
    }
}
