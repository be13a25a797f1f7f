// Stand-in for the VK ID SDK's NoInternetDialog: a plain untitled dialog that NoInternetDialogFragment fills.
package com.vk.id.captcha.web.offline

import android.app.Activity
import android.app.Dialog
import android.view.Window

class NoInternetDialog(activity: Activity) : Dialog(activity) {
    init {
        requestWindowFeature(Window.FEATURE_NO_TITLE)
    }
}
