/*
 * Drives a fresh install from the launcher intent. With no tenant pinned, the launcher lands on
 * TenantPickerActivity, and choosing a tenant moves to NeonActivity with Tenant.hermes current.
 * Linking with the seeded code then fills the account, referral, payment, devices and help tabs
 * from the server's data. Reopening NeonActivity at the end checks that the notification
 * permission is asked for only on the first start.
 */
package com.soltanex.neon

import android.Manifest.permission.POST_NOTIFICATIONS
import android.content.Intent
import com.soltanex.AppRun
import com.soltanex.Tenant
import com.soltanex.TenantManager
import com.soltanex.TenantPickerActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class NeonStartTest {
    /**
     * Waits for all the texts, then asserts each one, with the whole screen in the failure
     * message.
     */
    private fun AppRun.shows(vararg texts: String) = await(*texts).let { screen -> texts.forEach { assertTrue("$it in:\n$screen", it in screen) } }

    @Test
    fun firstRunPicksTenantThenEachTabShowsServerContent() {
        AppRun.resetServer()
        val run = AppRun()
        // The !! fails the test if the package declares no launcher activity.
        run.start(run.app.packageManager.getLaunchIntentForPackage(run.app.packageName)!!)
        run.shows("Выберите проект", "Bluefield", "Stonegate")
        assertTrue(run.top is TenantPickerActivity)
        // This tenant name is the one that pins Tenant.hermes, as the assert two lines below
        // checks.
        run.click("Northwind")
        assertTrue(run.top is NeonActivity)
        assertEquals(Tenant.hermes, TenantManager.current(run.app))
        // Past the splash (2.7 s): the Vpn tab with the server's marquee; link the device with the seeded code.
        run.shows("Тестовый стенд", "Устройство не привязано")
        // The first start on Android 13+ asks for notifications once.
        assertEquals(POST_NOTIFICATIONS, shadowOf(run.top).lastRequestedPermission.requestedPermissions.single())
        run.click("Привязать по коду").type("K7X2AB").click("Link")
        run.shows("demo · до ", "Трафик: 42.5 из 100.0 ГБ")
        assertTrue(ShadowToast.showedToast("Готово! Устройство привязано к аккаунту."))
        run.click("Друзья").shows("Приглашено: 0 · подключились: 0", "QR-код")
        run.click("Оплата").shows("1 месяц", "3 месяца", "499 ₽ · 90 дн. · 300 ГБ")
        run.click("Устройства").shows("это устройство")
        run.click("Помощь").shows("Прокси для Telegram", "Доступно для прокси:")
        // A second NeonActivity, given 1 s so any permission request it makes can happen before
        // the check.
        run.start(Intent(run.app, NeonActivity::class.java)).settle(1_000)
        assertNull(shadowOf(run.top).lastRequestedPermission)
    }
}
