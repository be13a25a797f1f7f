// Stand-in for com.vk.id.VKID of the VK ID SDK (VK sign-in): only init, which the app calls at start.
package com.vk.id

import android.content.Context

object VKID {
    fun init(context: Context) {
    }
}
