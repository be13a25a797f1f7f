// Stand-in for com.vk.id.VKID of the VK ID SDK (VK sign-in): only init, which keeps the app context.
package com.vk.id

import android.content.Context

object VKID {
    @Volatile
    private var appContext: Context? = null

    fun init(context: Context) {
        appContext = context.applicationContext
    }
}
