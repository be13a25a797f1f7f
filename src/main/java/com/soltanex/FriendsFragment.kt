/*
 * Shows this device's referral link and referral stats, and has buttons to share an APK, share or
 * copy the link, and open the device list. The view references are bound once in onViewCreated.
 * loadReferralStats then runs there and on every resume: it fetches the stats on an IO coroutine
 * and switches to the main thread to show either the link and stats cards or the not-linked
 * warning. The fetched link is kept in cachedReferralLink, which the share and copy buttons read,
 * so both do nothing until a linked response has arrived.
 */
package com.soltanex

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.Fragment
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class FriendsFragment : Fragment() {

    /**
     * These view references stay null until onViewCreated binds them, and every later use goes
     * through safe calls.
     */
    private var referralLinkCard: View? = null
    private var statsCard: View? = null
    private var notLinkedWarning: View? = null
    private var loadingIndicator: ProgressBar? = null

    private var referralLinkText: TextView? = null
    private var refTotalText: TextView? = null
    private var refSuccessText: TextView? = null
    private var refBonusGbText: TextView? = null
    private var refBonusDaysText: TextView? = null

    /**
     * Written from the IO coroutine once a linked response is parsed; while it is null the share
     * and copy listeners return without acting.
     */
    private var cachedReferralLink: String? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_friends, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        referralLinkCard = view.findViewById(R.id.referral_link_card)
        statsCard = view.findViewById(R.id.stats_card)
        notLinkedWarning = view.findViewById(R.id.not_linked_warning)
        loadingIndicator = view.findViewById(R.id.loading_indicator)

        referralLinkText = view.findViewById(R.id.referral_link_text)
        refTotalText = view.findViewById(R.id.ref_total_text)
        refSuccessText = view.findViewById(R.id.ref_success_text)
        refBonusGbText = view.findViewById(R.id.ref_bonus_gb_text)
        refBonusDaysText = view.findViewById(R.id.ref_bonus_days_text)

        // Кнопка "Отправить APK" - делимся APK через MainActivity
        val btnSendApk = view.findViewById<Button>(R.id.btn_send_apk)
        btnSendApk.setOnClickListener {
            // The safe cast makes the listener return when the host is not MainActivity, so the
            // button then does nothing.
            val act = activity as? MainActivity ?: return@setOnClickListener
            act.shareApkViaIntent()
        }

        // Кнопка "Поделиться реф-ссылкой"
        val btnShareLink = view.findViewById<Button>(R.id.btn_share_link)
        btnShareLink.setOnClickListener {
            val link = cachedReferralLink ?: return@setOnClickListener
            val shareIntent = Intent(Intent.ACTION_SEND).apply {
                type = "text/plain"
                putExtra(Intent.EXTRA_TEXT,
                    "\uD83D\uDD25 Работает когда ничего не работает! Подключись к VPN по моей ссылке: $link")
            }
            // Wrapping the send intent in a chooser lets the user pick the target app on each
            // share.
            startActivity(Intent.createChooser(shareIntent, "Поделиться ссылкой"))
        }

        // Кнопка "Копировать"
        val btnCopyLink = view.findViewById<Button>(R.id.btn_copy_link)
        btnCopyLink.setOnClickListener {
            val link = cachedReferralLink ?: return@setOnClickListener
            val clipboard = requireContext().getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            clipboard.setPrimaryClip(ClipData.newPlainText("Referral", link))
            Toast.makeText(requireContext(), "Ссылка скопирована", Toast.LENGTH_SHORT).show()
        }

        // Кнопка "Мои устройства" (через MainActivity)
        val btnMyDevices = view.findViewById<Button>(R.id.btn_my_devices)
        btnMyDevices.setOnClickListener {
            val act = activity as? MainActivity ?: return@setOnClickListener
            act.showMyDevices()
        }

        // onResume also calls this, and it follows onViewCreated, so the first display issues the
        // request twice.
        loadReferralStats()
    }

    override fun onResume() {
        super.onResume()
        loadReferralStats()
    }

    private fun loadReferralStats() {
        // Returns silently when the fragment is detached, the host is not MainActivity, or hwid is
        // null; the panels keep their current state and no spinner is shown.
        if (!isAdded) return
        val act = activity as? MainActivity ?: return
        val hwid = act.hwid ?: return
        // All three result panels are hidden before the request, so afterwards only the outcome of
        // this load is visible.
        loadingIndicator?.visibility = View.VISIBLE
        referralLinkCard?.visibility = View.GONE
        statsCard?.visibility = View.GONE
        notLinkedWarning?.visibility = View.GONE

        CoroutineScope(Dispatchers.IO).launch {
            try {
                // API base from TenantManager
                val baseUrl = TenantManager.currentCached.apiDirectHost
                // The hwid is sent as the device query parameter, and the URL string passes
                // through overrideUrl before it is opened.
                val url = URL(AndroidProtectedApiTransport.overrideUrl("$baseUrl/api/apk/referral-stats?device=$hwid"))
                val conn = url.openConnection() as HttpURLConnection
                conn.connectTimeout = 8000
                conn.readTimeout = 8000
                // Any status other than 200 only hides the spinner, which leaves all three panels
                // hidden.
                if (conn.responseCode == 200) {
                    // Disconnected even when the body read fails.
                    val json = try { conn.inputStream.bufferedReader().readText() } finally { conn.disconnect() }

                    // Linked status is found by substring, and only the spellings "linked":true
                    // and "linked": true count as linked.
                    val linked = json.contains("\"linked\":true") || json.contains("\"linked\": true")
                    if (linked) {
                        // Each field is pulled out by regex. For "referrals_total": 12 the
                        // captured group is "12", which gives 12. A missing or non-digit value
                        // falls back to 0, and a missing link falls back to an empty string.
                        val refLink = Regex("\"referral_link\"\\s*:\\s*\"([^\"]*)\"").find(json)?.groupValues?.get(1) ?: ""
                        val total = Regex("\"referrals_total\"\\s*:\\s*(\\d+)").find(json)?.groupValues?.get(1)?.toIntOrNull() ?: 0
                        val success = Regex("\"referrals_success\"\\s*:\\s*(\\d+)").find(json)?.groupValues?.get(1)?.toIntOrNull() ?: 0
                        val bonusGb = Regex("\"bonus_gb\"\\s*:\\s*(\\d+)").find(json)?.groupValues?.get(1)?.toIntOrNull() ?: 0
                        val bonusDays = Regex("\"bonus_days\"\\s*:\\s*(\\d+)").find(json)?.groupValues?.get(1)?.toIntOrNull() ?: 0

                        // Set before the thread switch, so the buttons get the link even when the
                        // UI update below is skipped.
                        cachedReferralLink = refLink

                        withContext(Dispatchers.Main) {
                            // Every main-thread block checks isAdded, because the fragment may
                            // have been detached while the request was running.
                            if (!isAdded) return@withContext
                            loadingIndicator?.visibility = View.GONE
                            // The link card appears only for a non-empty link, while the stats
                            // card is always shown for a linked device, with zeros for any missing
                            // counts.
                            if (refLink.isNotEmpty()) {
                                referralLinkCard?.visibility = View.VISIBLE
                                referralLinkText?.text = refLink
                            }
                            statsCard?.visibility = View.VISIBLE
                            refTotalText?.text = total.toString()
                            refSuccessText?.text = success.toString()
                            refBonusGbText?.text = "$bonusGb ГБ"
                            refBonusDaysText?.text = "$bonusDays дней"
                        }
                    } else {
                        withContext(Dispatchers.Main) {
                            if (!isAdded) return@withContext
                            loadingIndicator?.visibility = View.GONE
                            notLinkedWarning?.visibility = View.VISIBLE
                        }
                    }
                } else {
                    conn.disconnect()
                    withContext(Dispatchers.Main) {
                        if (!isAdded) return@withContext
                        loadingIndicator?.visibility = View.GONE
                    }
                }
            } catch (_: Exception) {
                withContext(Dispatchers.Main) {
                    if (!isAdded) return@withContext
                    loadingIndicator?.visibility = View.GONE
                }
            }
        }
    }
}
