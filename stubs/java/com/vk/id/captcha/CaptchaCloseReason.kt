// Stand-in for com.vk.id.captcha.CaptchaCloseReason of the VK ID SDK's captcha.
package com.vk.id.captcha

enum class CaptchaCloseReason { Dismissed, Abandoned }
