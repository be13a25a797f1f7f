/*
 * Dims the activity's content, cuts a rounded hole around one target view per step, and places a
 * tooltip with a counter, text and a next button above or below it, joined by a dashed arrow. Show
 * attaches the overlay and starts at step zero. Each button press calls showStep with the next
 * index. showStep skips missing, hidden or zero-sized targets and removes the overlay once the
 * index passes the last step. onDraw repaints from the stored rectangle and tooltip.
 */
package com.soltanex

import android.app.Activity
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.DashPathEffect
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.RectF
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import kotlin.math.PI
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin

class TutorialOverlay(context: Context) : FrameLayout(context) {

    private var activity: Activity? = null
    private var steps: List<TutorialStep> = emptyList()
    /**
     * The click listener reads this field at click time, so after skipped steps the button
     * advances from the step actually shown.
     */
    private var currentStepIndex = 0
    /**
     * Target bounds in this overlay's coordinates, padded by 8dp. It starts empty, so no hole is
     * cut before the first step is laid out.
     */
    private var targetRect = RectF()
    private val overlayPaint = Paint().apply {
        color = Color.parseColor("#CC000000"); isAntiAlias = true
    }
    private val clearPaint = Paint().apply {
        isAntiAlias = true; xfermode = PorterDuffXfermode(PorterDuff.Mode.CLEAR)
    }
    private val arrowPaint = Paint().apply {
        color = Color.WHITE; strokeWidth = dpToPx(2f); style = Paint.Style.STROKE
        isAntiAlias = true; pathEffect = DashPathEffect(floatArrayOf(dpToPx(6f), dpToPx(4f)), 0f)
    }
    private val arrowHeadPaint = Paint().apply {
        color = Color.WHITE; style = Paint.Style.FILL; isAntiAlias = true
    }
    private var tooltipLayout: LinearLayout? = null

    init {
        // Software layer so the CLEAR xfermode cuts the highlight out of the dimmed background.
        setWillNotDraw(false); setLayerType(LAYER_TYPE_SOFTWARE, null)
        // Being clickable makes touches on the dimmed area stop here instead of reaching the views
        // beneath.
        isClickable = true; isFocusable = true
    }

    companion object {
        fun show(activity: Activity, steps: List<TutorialStep>) {
            // If every target fails the checks, the overlay is still added and is then removed
            // inside the first showStep.
            if (steps.isEmpty()) return
            val overlay = TutorialOverlay(activity)
            overlay.activity = activity
            overlay.steps = steps
            overlay.layoutParams = LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
            val decorView = activity.findViewById<ViewGroup>(android.R.id.content)
            decorView.addView(overlay)
            overlay.showStep(0)
        }
    }

    private fun showStep(index: Int) {
        currentStepIndex = index
        // The index is recorded before the end check so it matches the step shown, including after
        // skips.
        if (index >= steps.size) { dismiss(); return }
        val step = steps[index]
        val targetView = activity?.findViewById<View>(step.viewId)
        if (targetView == null || targetView.visibility != View.VISIBLE || targetView.width <= 0 || targetView.height <= 0) {
            showStep(index + 1); return
        }
        val location = IntArray(2); targetView.getLocationOnScreen(location)
        // Subtracting the overlay's screen position makes the target coordinates local. For
        // example, a target at y 400, the overlay at y 80 and 8dp padding at density 2 give a top
        // of 304.
        val decorLocation = IntArray(2); getLocationOnScreen(decorLocation)
        val padding = dpToPx(8f)
        targetRect = RectF(location[0] - decorLocation[0] - padding, location[1] - decorLocation[1] - padding,
            location[0] - decorLocation[0] + targetView.width + padding, location[1] - decorLocation[1] + targetView.height + padding)
        // The old tooltip is removed before a new one is built, so steps do not stack tooltips.
        if (tooltipLayout != null) removeView(tooltipLayout)
        tooltipLayout = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL; gravity = Gravity.CENTER
            setPadding(dpToPx(24f).toInt(), dpToPx(16f).toInt(), dpToPx(24f).toInt(), dpToPx(16f).toInt())
        }
        val numberView = TextView(context).apply {
            text = "${index + 1} / ${steps.size}"; setTextColor(Color.parseColor("#80FFFFFF")); textSize = 13f; gravity = Gravity.CENTER
        }
        tooltipLayout!!.addView(numberView)
        val textView = TextView(context).apply {
            text = step.text; setTextColor(Color.WHITE); textSize = 17f; gravity = Gravity.CENTER
            setPadding(0, dpToPx(12f).toInt(), 0, dpToPx(16f).toInt())
        }
        tooltipLayout!!.addView(textView)
        // On the last step the button's click calls showStep past the end, which dismisses the
        // overlay.
        val buttonLabel = if (index == steps.size - 1) "Готово!" else "Далее →"
        val nextButton = Button(context).apply {
            text = buttonLabel; setTextColor(Color.WHITE); textSize = 15f; isAllCaps = false
            setBackgroundColor(Color.parseColor("#22FF88")); setTextColor(Color.parseColor("#050A16"))
            setPadding(dpToPx(32f).toInt(), dpToPx(8f).toInt(), dpToPx(32f).toInt(), dpToPx(8f).toInt())
            setOnClickListener { showStep(currentStepIndex + 1) }
        }
        tooltipLayout!!.addView(nextButton)
        val screenHeight = resources.displayMetrics.heightPixels
        val centerY = (screenHeight / 2f)
        val tooltipParams = LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        // Screen height decides the side. A target centred in the upper half gets the tooltip 20dp
        // below it; otherwise the tooltip goes above it.
        if (targetRect.centerY() < centerY) {
            tooltipParams.topMargin = targetRect.bottom.toInt() + dpToPx(20f).toInt()
            tooltipParams.gravity = Gravity.TOP or Gravity.CENTER_HORIZONTAL
        } else {
            // With a screen height of 2000, a top of 1500 and density 2, the bottom margin is 500
            // + 40 = 540 pixels.
            tooltipParams.bottomMargin = (screenHeight - targetRect.top).toInt() + dpToPx(20f).toInt()
            tooltipParams.gravity = Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL
        }
        tooltipLayout!!.layoutParams = tooltipParams
        addView(tooltipLayout!!)
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // The translucent fill goes down first so the CLEAR shape has pixels to erase.
        canvas.drawRect(0f, 0f, width.toFloat(), height.toFloat(), overlayPaint)
        if (targetRect.width() > 0 && targetRect.height() > 0) {
            val cornerRadius = dpToPx(12f)
            canvas.drawRoundRect(targetRect, cornerRadius, cornerRadius, clearPaint)
            val borderPaint = Paint().apply { color = Color.WHITE; style = Paint.Style.STROKE; strokeWidth = dpToPx(2f); isAntiAlias = true }
            canvas.drawRoundRect(targetRect, cornerRadius, cornerRadius, borderPaint)
        }
        drawArrow(canvas)
    }

    private fun drawArrow(canvas: Canvas) {
        val tooltip = tooltipLayout ?: return
        // Until the tooltip has been laid out its height is zero, so the arrow waits for a posted
        // redraw.
        if (tooltip.height == 0) { post { invalidate() }; return }
        val center = targetRect.centerX()
        val screenHeight = resources.displayMetrics.heightPixels
        val centerY = (screenHeight / 2f)
        // The shaft runs from the overlay's horizontal centre at the tooltip's near edge to the
        // target's centre, stopping 2dp outside the highlight.
        val fromX = width / 2f
        val fromY: Float; val toY: Float
        if (targetRect.centerY() < centerY) {
            fromY = tooltip.top.toFloat(); toY = targetRect.bottom + dpToPx(2f)
        } else {
            fromY = tooltip.top.toFloat() + tooltip.height; toY = targetRect.top - dpToPx(2f)
        }
        val path = Path().apply { moveTo(fromX, fromY); lineTo(center, toY) }
        canvas.drawPath(path, arrowPaint)
        // The head's back corners sit 10dp behind the tip, 30 degrees either side of the shaft. A
        // straight-down shaft has angle π/2, giving corners 5dp left and right and about 8.7dp
        // above the tip.
        val angle = atan2((toY - fromY).toDouble(), (center - fromX).toDouble()).toFloat()
        val arrowLength = dpToPx(10f)
        val arrowPath = Path().apply {
            moveTo(center, toY)
            lineTo(center - arrowLength * cos((angle - PI / 6).toDouble()).toFloat(),
                toY - arrowLength * sin((angle - PI / 6).toDouble()).toFloat())
            lineTo(center - arrowLength * cos((angle + PI / 6).toDouble()).toFloat(),
                toY - arrowLength * sin((angle + PI / 6).toDouble()).toFloat())
            close()
        }
        canvas.drawPath(arrowPath, arrowHeadPaint)
    }

    /**
     * Does nothing if the overlay has no parent.
     */
    private fun dismiss() { (parent as? ViewGroup)?.removeView(this) }
    private fun dpToPx(dp: Float): Float = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, resources.displayMetrics)
}
