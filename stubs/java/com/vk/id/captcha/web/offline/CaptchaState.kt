// Stand-in for the VK ID SDK's captcha state, as NoInternetDialogFragment reads it.
package com.vk.id.captcha.web.offline

enum class CaptchaState { Idle, Retrying, Closed }
