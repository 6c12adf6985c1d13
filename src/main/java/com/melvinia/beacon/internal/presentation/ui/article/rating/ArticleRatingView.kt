/*
 * A rating strip with a positive and a negative button, each tied to a Lottie animation that
 * follows the finger. A press held for 400 ms plays up to a hold range and loops there. Releasing
 * plays forward from the current frame and performs the click, while moving away reverses a
 * started hold. RatingTouchListener turns touch events into calls on RatingAnimation, whose update
 * listener reports start, reverse progress and forward completion back to the view's callbacks.
 * bind must run before touches reach finishRating, and dismiss waits while either animation is
 * playing.
 */
package com.melvinia.beacon.internal.presentation.ui.article.rating

import android.content.Context
import android.os.Handler
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.ViewPropertyAnimator
import androidx.constraintlayout.widget.ConstraintLayout
import com.airbnb.lottie.LottieAnimationView
import com.airbnb.lottie.LottieDrawable
import com.melvinia.beacon.ui.R
import databinding.ArticleRatingBinding
import di.BeaconKoinComponent
import feedback.FeedbackDialog
import utils.layoutInflater
import resolver.StringResolver
import views.animateAlphaTo
import views.animateFade
import views.crossFadeWith
import views.detach
import extensions.hide
import views.setOnClickWithDelay
import extensions.show
import kotlin.math.abs
import kotlin.math.round
import kotlin.properties.Delegates
import org.koin.core.component.inject

internal class ArticleRatingView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : ConstraintLayout(context, attrs, defStyleAttr), BeaconKoinComponent {

    private val binding = ArticleRatingBinding.inflate(layoutInflater, this, true)

    /**
     * Set only by bind, so reading it before bind throws IllegalStateException.
     */
    private var docsOnly: Boolean by Delegates.notNull()

    /**
     * Timing values are read from integer resources on first use, after resources are available.
     */
    private val thanksFeedbackAnimOutDelay by lazy {
        resources
            .getInteger(R.integer.hs_beacon_rating_feedback_thanks_delay_out)
            .toLong()
    }

    private val thanksFeedbackAnimOutDuration by lazy {
        resources
            .getInteger(R.integer.hs_beacon_rating_feedback_thanks_duration_out)
            .toLong()
    }

    private val thanksFeedbackAnimInDelay by lazy {
        resources
            .getInteger(R.integer.hs_beacon_rating_feedback_thanks_delay_in)
            .toLong()
    }

    /**
     * Used as a scale: a reverse at normalized progress 0.5 with a resource value of 300 gives a
     * 150 ms alpha animation.
     */
    private val revertAnimInDelay by lazy {
        resources
            .getInteger(R.integer.hs_beacon_rating_revert_duration_in)
            .toLong()
    }

    private val stringResolver: StringResolver by inject()

    /**
     * Keeps the fade animator started at each play so reset can cancel it, and runs a deferred
     * dismissal once the animation completes forward.
     */
    private val positiveAnimation = RatingAnimation(binding.positiveLottieRatingAnimation).apply {
        onStart = {
            positiveAnimator = binding.btnPositiveRating.animateFade(reverse = true)
        }

        onProgress = { progress ->
            binding.btnPositiveRating.animateAlphaTo(
                duration = (revertAnimInDelay * progress).toLong()
            )
        }

        onEnd = {
            if (dismissPending) animateOut()
        }
    }

    private val negativeAnimation = RatingAnimation(binding.negativeLottieRatingAnimation).apply {
        onStart = {
            negativeAnimator = binding.btnNegativeRating.animateFade(reverse = true)
        }

        onProgress = { progress ->
            binding.btnNegativeRating.animateAlphaTo(
                duration = (revertAnimInDelay * progress).toLong()
            )
        }

        // Unlike the positive side, completion also runs finishRating before any deferred
        // dismissal.
        onEnd = {
            finishRating()
            if (dismissPending) animateOut()
        }
    }

    /**
     * Assigned in bind and read by finishRating when the negative animation completes.
     */
    private lateinit var clickHandlers: RatingViewClicks

    /**
     * Set by dismiss while an animation runs and cleared by bind; its callback is cleared by
     * reset.
     */
    private var dismissPending = false
    private var pendingDismissFinished: (() -> Unit)? = null

    private var positiveAnimator: ViewPropertyAnimator? = null
    private var negativeAnimator: ViewPropertyAnimator? = null

    init {
        // Both listeners consume every event, so clicks reach the buttons only through
        // performClick.
        binding.btnPositiveRating.setOnTouchListener(RatingTouchListener(positiveAnimation))
        binding.btnNegativeRating.setOnTouchListener(RatingTouchListener(negativeAnimation))
    }

    fun bindText() {
        binding.ratingTitle.text = stringResolver.ratingQuestion()
        binding.feedbackInclude.feedbackText.text = stringResolver.feedbackQuestion()
    }

    /**
     * Forwards touches on the overlay to [container], so that it keeps
     * receiving them while this view covers it.
     */
    fun forwardTouches(container: ViewGroup) {
        // Returning true keeps all overlay touches away from views beneath it.
        binding.touchOverlay.setOnTouchListener { _, event ->
            container.onTouchEvent(event)
            true
        }
    }

    /**
     * A deferred dismissal only runs when an animation reaches progress 1 playing forward; a
     * reversal ending at 0 does not trigger it.
     */
    fun dismiss(onDismissFinished: () -> Unit) {
        if (isAnimating()) {
            dismissPending = true
            pendingDismissFinished = onDismissFinished
        } else {
            animateOut(onDismissFinished)
        }
    }

    /**
     * reset runs before the new click handlers are set, and the view ends hidden even though reset
     * showed it.
     */
    fun bind(docsOnly: Boolean, clickHandlers: RatingViewClicks) {
        this.docsOnly = docsOnly
        this.clickHandlers = clickHandlers
        dismissPending = false
        reset()
        binding.btnPositiveRating.setOnClickWithDelay { clickHandlers.positiveClick(it) }
        binding.btnNegativeRating.setOnClickWithDelay { clickHandlers.negativeClick(it) }
        hide()
    }

    /**
     * The default is read at call time, so it picks up the callback stored by dismiss, or null
     * after reset.
     */
    fun animateOut(onEnd: (() -> Unit)? = pendingDismissFinished) {
        animateFade(
            duration = thanksFeedbackAnimOutDuration,
            startDelay = thanksFeedbackAnimOutDelay,
            onEnd = onEnd
        )
    }

    fun isAnimating(): Boolean {
        return binding.positiveLottieRatingAnimation.isAnimating || binding.negativeLottieRatingAnimation.isAnimating
    }

    override fun onFinishInflate() {
        super.onFinishInflate()
        bindText()
    }

    /**
     * Cancels both Lottie animations and both button fades, hides the buttons, detaches the
     * feedback layout, then shows the view and its content again.
     */
    private fun reset() {
        pendingDismissFinished = null

        with(binding) {
            positiveLottieRatingAnimation.cancelAnimation()
            negativeLottieRatingAnimation.cancelAnimation()
            negativeAnimator?.cancel()
            positiveAnimator?.cancel()
            ratingViewContent.hide()
            btnPositiveRating.hide()
            btnNegativeRating.hide()
            feedbackInclude.root.detach()
            this@ArticleRatingView.show()
            ratingViewContent.show()
            feedbackInclude.root.show()
        }
    }

    /**
     * Skipped when docsOnly; otherwise opens the dialog wired to the search and talk handlers and
     * detaches this view, and the dialog's own callback detaches it too.
     */
    private fun finishRating() {
        if (!docsOnly) {
            FeedbackDialog(context).show(clickHandlers.onSearchClick, clickHandlers.onTalkClick) {
                detach()
            }
            detach()
        }
    }

    /**
     * Cross-fades the feedback layout with the rating content after the resource delay, returning
     * this for chaining.
     */
    fun showThanksFeedback(): ArticleRatingView {
        binding.feedbackInclude.root.crossFadeWith(
            other = binding.ratingViewContent,
            animate = true,
            delay = thanksFeedbackAnimInDelay
        )

        return this
    }

    /**
     * Drives one Lottie view through forward, hold-loop and backward runs, and reports frames
     * through three callbacks that do nothing until replaced.
     */
    private class RatingAnimation(
        val lottieView: LottieAnimationView
    ) {
        var onStart: () -> Unit = {}
        var onProgress: (Float) -> Unit = {}
        var onEnd: () -> Unit = {}

        val progress get() = lottieView.progress
        /**
         * playBackward sets a negative speed, the only way this class reverses.
         */
        val isReversing get() = lottieView.speed < 0
        /**
         * Counts as finished only when playing forward and exactly at the last frame.
         */
        val isFinished get() = !isReversing && progress == 1f

        var pressed = false

        private var progressNotified = false

        /**
         * Scales progress by the hold start, so 0.40 gives 1.0 and 0.55 gives 1.375.
         */
        val normalizedProgress get() = progress / holdRange.start

        init {
            lottieView.addAnimatorUpdateListener {
                // Rounding to two decimals lets a frame such as 0.3996 match the hold start 0.40
                // exactly.
                val sanitizedProgress = round(progress * 100f) / 100f
                // Fraction 0 marks the start of each play call, which re-arms the once-per-play
                // progress report.
                when (it.animatedFraction) {
                    0f -> {
                        progressNotified = false
                        onStart()
                    }
                    // Every run ends at fraction 1, including the stop at the hold start and the
                    // end of a reversal, so isFinished keeps onEnd to forward completion.
                    1f -> {
                        if (isFinished) {
                            onEnd()
                        }
                    }
                    else -> {
                        when {
                            // While held, reaching the hold start switches to the loop.
                            pressed ->
                                if (sanitizedProgress == holdRange.start) {
                                    loopHold()
                                }
                            // A reversal reports its progress once, on its first reversing frame.
                            isReversing ->
                                if (!progressNotified) {
                                    progressNotified = true
                                    onProgress(normalizedProgress)
                                }
                        }
                    }
                }
            }
        }

        /**
         * Plays a single run from the current frame to the end.
         */
        fun playForward() {
            lottieView.run {
                repeatCount = 0
                speed = 1f
                setMinAndMaxProgress(progress, 1f)
                playAnimation()
            }
        }

        /**
         * Plays from the beginning up to the hold start, where the update listener takes over.
         */
        fun playToHoldStart() {
            lottieView.run {
                repeatCount = 0
                speed = 1f
                setMinAndMaxProgress(0f, holdRange.start)
                playAnimation()
            }
        }

        /**
         * Bounces between 0.40 and 0.55 in reverse repeat mode until another play call replaces
         * it.
         */
        fun loopHold() {
            // Once the loop is running, later frames at the hold start do not restart it.
            if (pressed && lottieView.repeatCount != LottieDrawable.INFINITE) {
                lottieView.run {
                    repeatMode = LottieDrawable.REVERSE
                    repeatCount = LottieDrawable.INFINITE
                    speed = 1f
                    setMinAndMaxProgress(holdRange.start, holdRange.endInclusive)
                    playAnimation()
                }
            }
        }

        /**
         * Runs from the current frame back to 0 at speed -1.
         */
        fun playBackward() {
            lottieView.run {
                repeatCount = 0
                speed = -1f
                setMinAndMaxProgress(0f, progress)
                playAnimation()
            }
        }

        companion object {
            // Progress range that is looped while the button is held down
            private val holdRange = 0.40f..0.55f
        }
    }

    private class RatingTouchListener(
        private val animation: RatingAnimation
    ) : View.OnTouchListener {

        /**
         * Mirrored into the animation so its update listener knows whether to start the hold loop.
         */
        private var pressed = false

        /**
         * Set on each press and cleared only by cancel, so a release after a long press still
         * plays forward and clicks.
         */
        private var waitingForTap = false
        private var longPressed = false

        private var downX = 0f
        private var downY = 0f

        /**
         * Created without a looper, so it posts to the thread that constructed the view.
         */
        private val handler = Handler()

        /**
         * Reverses the animation only if the 400 ms hold had started it.
         */
        private fun cancel() {
            waitingForTap = false
            setPressed(false)
            if (longPressed) {
                longPressed = false
                animation.playBackward()
            }
        }

        private fun setPressed(value: Boolean) {
            pressed = value
            animation.pressed = value
        }

        override fun onTouch(v: View, event: MotionEvent): Boolean {
            when (event.actionMasked) {
                MotionEvent.ACTION_DOWN -> {
                    downX = event.x
                    downY = event.y
                    setPressed(true)
                    waitingForTap = true
                    // After 400 ms, starts the hold if the finger is still down and has not moved
                    // away.
                    handler.postDelayed(
                        {
                            if (pressed) {
                                longPressed = true
                                animation.playToHoldStart()
                            }
                        },
                        400L
                    )
                }
                MotionEvent.ACTION_UP -> {
                    setPressed(false)
                    // Plays forward from the current frame, whether tapped or held, and fires the
                    // click set in bind.
                    if (waitingForTap) {
                        animation.playForward()
                        v.performClick()
                    }
                }
                MotionEvent.ACTION_MOVE -> {
                    val differenceX = abs(event.x - downX)
                    val differenceY = abs(event.y - downY)
                    // Moving 100 px on either axis cancels, for example 60 px across and 120 px
                    // down.
                    if (differenceX >= 100f || differenceY >= 100f) {
                        cancel()
                    }
                }
                MotionEvent.ACTION_CANCEL -> cancel()
            }

            // Consumes every event so the listener keeps receiving the rest of the gesture.
            return true
        }
    }

    /**
     * The search and talk handlers are passed to the feedback dialog after a negative rating.
     */
    data class RatingViewClicks(
        val positiveClick: (View) -> Unit,
        val negativeClick: (View) -> Unit,
        val onSearchClick: (View) -> Unit,
        val onTalkClick: (View) -> Unit
    )
}
