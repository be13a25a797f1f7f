// Stand-in for com.vk.id.captcha.api.common.InternalVKCaptchaApi of the VK ID SDK: a plain marker.
package com.vk.id.captcha.api.common

annotation class InternalVKCaptchaApi
