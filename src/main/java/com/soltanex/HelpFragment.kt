/*
 * Collects a support request (a typed message, an optional picked image and a flag for attaching
 * logs) and hands it to the hosting MainActivity; a second button asks the activity to send logs
 * alone. A picked image flows from the picker launcher into handlePickedImage, which stores a
 * downscaled JPEG in pendingScreenshotData and shows a preview. The send handler reads that field
 * and then clears it, along with the message and the preview. refreshHistory pulls the log-send
 * history text from the activity when the view is created, on resume, and five seconds after a
 * logs send.
 */
package com.soltanex

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.Switch
import android.widget.TextView
import android.widget.Toast

import androidx.activity.result.contract.ActivityResultContracts
import androidx.fragment.app.Fragment

import com.google.android.material.textfield.TextInputEditText

import java.io.ByteArrayOutputStream

class HelpFragment : Fragment() {

    /**
     * Null means no attachment; picking another image replaces the bytes, and a send clears them.
     */
    private var pendingScreenshotData: ByteArray? = null
    private var screenshotPreview: ImageView? = null
    private var historyText: TextView? = null

    /**
     * A cancelled pick delivers a null uri, which is ignored and leaves any earlier attachment in
     * place.
     */
    private val pickImageLauncher = registerForActivityResult(
        ActivityResultContracts.GetContent()
    ) { uri ->
        uri?.let { handlePickedImage(it) }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_help, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val messageInput = view.findViewById<TextInputEditText>(R.id.help_message_input)
        val screenshotButton = view.findViewById<Button>(R.id.help_screenshot_button)
        screenshotPreview = view.findViewById(R.id.help_screenshot_preview)
        val attachLogsSwitch = view.findViewById<Switch>(R.id.help_logs_switch)
        val sendButton = view.findViewById<Button>(R.id.help_send_button)

        screenshotButton.setOnClickListener { pickImageLauncher.launch("image/*") }

        sendButton.setOnClickListener {
            // Whitespace-only input trims to empty and is rejected, so nothing is sent.
            val message = messageInput.text?.toString()?.trim().orEmpty()
            if (message.isEmpty()) {
                Toast.makeText(requireContext(), "Опишите проблему", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }

            Toast.makeText(requireContext(), "Отправка...", Toast.LENGTH_SHORT).show()
            val activity = activity as? MainActivity
            // If the host is not a MainActivity nothing is sent, but the form below is still
            // cleared.
            activity?.sendSupportTicket(message, pendingScreenshotData, attachLogsSwitch.isChecked)

            messageInput.text?.clear()
            pendingScreenshotData = null
            screenshotPreview?.visibility = View.GONE
        }

        // Send logs button
        val sendLogsButton = view.findViewById<Button>(R.id.help_send_logs_button)
        historyText = view.findViewById(R.id.help_log_history_text)
        // The button may be missing from the layout, so the listener is attached only when it
        // exists.
        sendLogsButton?.setOnClickListener {
            Toast.makeText(requireContext(), "Отправка логов...", Toast.LENGTH_SHORT).show()
            val activity = activity as? MainActivity
            activity?.sendLogsOnly(false)
            // Refresh history after a delay
            sendLogsButton.postDelayed({ refreshHistory() }, 5000)
        }

        // Populate history
        refreshHistory()
    }

    override fun onResume() {
        super.onResume()
        refreshHistory()
    }

    private fun refreshHistory() {
        // Without a MainActivity host the history text is left unchanged.
        val activity = activity as? MainActivity ?: return
        val history = activity.getLogSendHistoryText()
        historyText?.text = history.ifEmpty { "Нет записей" }
        historyText?.visibility = View.VISIBLE
    }

    private fun handlePickedImage(uri: Uri) {
        try {
            val stream = requireContext().contentResolver.openInputStream(uri) ?: return
            val bitmap = BitmapFactory.decodeStream(stream)
            stream.close()
            // An undecodable image returns silently, with no toast.
            if (bitmap == null) return

            // Downscale to at most 800 px on the longer side, then compress to JPEG
            val maxDim = 800
            // The longer side is fitted to 800 px: 1600x1200 gives a scale of 0.5 and 800x600,
            // while 600x400 gives 1.33 and is kept as is because images are never upscaled.
            val scale = if (bitmap.width > bitmap.height) maxDim.toFloat() / bitmap.width else maxDim.toFloat() / bitmap.height
            val scaled = if (scale < 1f) {
                Bitmap.createScaledBitmap(bitmap, (bitmap.width * scale).toInt(), (bitmap.height * scale).toInt(), true)
            } else bitmap

            val baos = ByteArrayOutputStream()
            scaled.compress(Bitmap.CompressFormat.JPEG, 70, baos)
            pendingScreenshotData = baos.toByteArray()

            screenshotPreview?.setImageBitmap(scaled)
            screenshotPreview?.visibility = View.VISIBLE
        } catch (e: Exception) {
            Toast.makeText(requireContext(), "Не удалось прикрепить изображение", Toast.LENGTH_SHORT).show()
        }
    }
}
