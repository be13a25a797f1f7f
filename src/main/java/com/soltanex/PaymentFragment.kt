/*
 * Shows the linked device's remaining traffic and subscription end date, both read from
 * PrefsManager, and opens MainActivity's payment panel from either button. onCreateView inflates
 * the layout, onViewCreated looks up the views, fills them once and wires the clicks, and onResume
 * fills them again so values changed while the screen was hidden appear on return.
 * updateSubscriptionInfo is the only method that writes the two texts.
 */
package com.soltanex

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.fragment.app.Fragment
import java.text.SimpleDateFormat
import java.util.Locale

class PaymentFragment : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_payment, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val remainingGb = view.findViewById<TextView>(R.id.payment_remaining_gb)
        val subEnd = view.findViewById<TextView>(R.id.payment_sub_end)
        val btnPay = view.findViewById<Button>(R.id.btn_pay_subscription)
        val btnBuyGb = view.findViewById<Button>(R.id.btn_buy_gb)

        updateSubscriptionInfo(remainingGb, subEnd)

        // Открываем платёжную панель MainActivity
        btnPay.setOnClickListener {
            (activity as? MainActivity)?.showPaymentPanel()
        }
        // Both buttons call the same panel. When the host activity is not a MainActivity, the as?
        // cast gives null and the click does nothing.
        btnBuyGb.setOnClickListener {
            (activity as? MainActivity)?.showPaymentPanel()
        }
    }

    override fun onResume() {
        super.onResume()
        // Returns early when the fragment has no view yet, so the lookups below only run against
        // an inflated layout.
        val view = view ?: return
        val remainingGb = view.findViewById<TextView>(R.id.payment_remaining_gb)
        val subEnd = view.findViewById<TextView>(R.id.payment_sub_end)
        updateSubscriptionInfo(remainingGb, subEnd)
    }

    /**
     * There are three outcomes: not linked, linked with an empty expiresAt (inactive), or linked
     * with a date. subEnd is made visible in every branch.
     */
    private fun updateSubscriptionInfo(remainingGb: TextView, subEnd: TextView) {
        if (PrefsManager.isLinked) {
            val gb = PrefsManager.remainingGb
            val remaining = formatTraffic(gb)
            remainingGb.text = "Осталось: $remaining"

            val expiresAt = PrefsManager.expiresAt
            if (expiresAt.isNotEmpty()) {
                // The ISO date-time pattern is tried first, then a plain yyyy-MM-dd date; if both
                // fail, the raw string is shown. parse(String) ignores trailing text, so a
                // timestamp with extra fractional or zone characters still matches the first
                // pattern.
                val formatted = try {
                    val inputFmt = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US)
                    val outputFmt = SimpleDateFormat("dd.MM.yyyy", Locale.getDefault())
                    outputFmt.format(inputFmt.parse(expiresAt)!!)
                } catch (_: Exception) {
                    try {
                        val inputFmt = SimpleDateFormat("yyyy-MM-dd", Locale.US)
                        val outputFmt = SimpleDateFormat("dd.MM.yyyy", Locale.getDefault())
                        outputFmt.format(inputFmt.parse(expiresAt)!!)
                    } catch (_: Exception) {
                        expiresAt
                    }
                }
                subEnd.text = "Окончание: $formatted"
                subEnd.visibility = View.VISIBLE
            } else {
                subEnd.text = "Подписка не активна"
                subEnd.visibility = View.VISIBLE
            }
        } else {
            remainingGb.text = "Не привязано"
            subEnd.text = "Привяжите устройство для оплаты"
            subEnd.visibility = View.VISIBLE
        }
    }

    /**
     * Values of 1 or more stay in GB with one decimal. Smaller values are multiplied by 1024 and
     * printed as whole MB, e.g. 0.5 gives "512 МБ" and 1.5 gives "1.5 ГБ". String.format uses the
     * default locale, so the decimal separator may be a comma.
     */
    private fun formatTraffic(gb: Float): String {
        return when {
            gb >= 1.0f -> String.format("%.1f ГБ", gb)
            else -> String.format("%.0f МБ", gb * 1024f)
        }
    }
}
