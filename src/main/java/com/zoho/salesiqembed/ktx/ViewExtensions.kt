/*
 * Extension helpers that restyle and animate views: background builders, visibility toggles,
 * margin edits and height or slide animations. setRippleDrawable and applyRoundedCorners build
 * their fill through getRoundedCornersDrawable, while applyRoundedCorner and applyGradient build
 * their own GradientDrawable. The three corner helpers take the outline from the background, so
 * clipping follows the rounded shape. slideUp and slideDown load an XML animation and use
 * isVisible, isGone, show and hide to decide whether to run it. expand and collapse measure the
 * wrap-content height at the parent's width, drive layoutParams.height frame by frame with a
 * ValueAnimator, then reset it to WRAP_CONTENT; they need an attached view with layout params.
 */
package com.zoho.salesiqembed.ktx

import android.animation.Animator
import android.animation.PropertyValuesHolder
import android.animation.ValueAnimator
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.GradientDrawable.Orientation
import android.graphics.drawable.RippleDrawable
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.MarginLayoutParams
import android.view.ViewOutlineProvider
import android.view.animation.Animation
import android.view.animation.AnimationUtils

import com.zoho.livechat.android.R
import com.zoho.livechat.android.utils.LiveChatUtil
import com.zoho.livechat.android.utils.ResourceUtil

@JvmOverloads
internal fun View.setRippleDrawable(backgroundColor: Int,
                                    radii: FloatArray? = null,
                                    radius: Int? = null,
                                    clipView: Boolean = true,
                                    rippleColor: Int = ResourceUtil.getColorAttribute(context, R.attr.siq_ripple_color)) {
    // Any throwable is logged and swallowed. The view keeps whatever was applied before the
    // failure.
    try {
        // The mask is null, so the ripple is bounded by the rounded content drawable and follows
        // its corners.
        background = RippleDrawable(ColorStateList.valueOf(rippleColor), getRoundedCornersDrawable(radii, radius, backgroundColor), null)
        // The outline comes from the background, so clipToOutline clips children to the rounded
        // shape. With clipView false, only the background is rounded.
        outlineProvider = ViewOutlineProvider.BACKGROUND
        clipToOutline = clipView
    } catch (e: Throwable) {
        LiveChatUtil.log(e)
    }
}

/**
 * Builds its drawable directly rather than through getRoundedCornersDrawable, so unlike
 * applyRoundedCorners it can draw a border and fills black by default. Example: radius 10 with
 * only a colour gives a 10-pixel rounded fill with no stroke, because strokeWidth defaults to 0.
 */
internal fun View.applyRoundedCorner(radius: Int,
                                     backgroundColor: Int? = Color.BLACK,
                                     strokeWidth: Int = 0,
                                     strokeColor: Int? = Color.BLACK,
                                     clipView: Boolean = true) {
    val roundedBackground = GradientDrawable().apply {
        cornerRadius = radius.toFloat()

        // A null backgroundColor leaves the fill unset.
        backgroundColor?.let {
            setColor(it)
        }

        setDither(true)
        shape = GradientDrawable.RECTANGLE
        // A null color or a non-positive width means no border.
        if (strokeColor != null && strokeWidth > 0) {
            setStroke(strokeWidth, strokeColor)
        }
    }

    // Setting the background replaces any earlier drawable, ripple included.
    background = roundedBackground
    outlineProvider = ViewOutlineProvider.BACKGROUND
    clipToOutline = clipView
}

/**
 * Every argument is optional; with all of them null the result is a plain rectangle with no fill,
 * no corners and no stroke. Nothing is attached to a view here, so callers decide the outline and
 * clipping.
 */
internal fun getRoundedCornersDrawable(radii: FloatArray? = null,
                                       radius: Int? = null,
                                       backgroundColor: Int? = null,
                                       strokeWidth: Int? = null,
                                       strokeColor: Int? = null,
                                       orientation: Orientation? = null,
                                       gradientColors: IntArray? = null): GradientDrawable {
    val shape = GradientDrawable()

    backgroundColor?.let {
        // The fill is set as a single-colour ColorStateList.
        shape.setColor(ColorStateList.valueOf(it))
    }

    // These colors are set after the solid backgroundColor, so the gradient takes over the fill.
    // Orientation defaults to left-to-right.
    gradientColors?.let {
        shape.setColors(gradientColors)
        shape.setOrientation(orientation ?: Orientation.LEFT_RIGHT)
    }
    shape.setDither(true)

    // radii wins over radius when both are given. GradientDrawable reads radii as 8 values, an x
    // and a y radius for each corner.
    if (radii != null) {
        // The array is handed over as is, so its length must suit GradientDrawable. Example:
        // 1,1,2,2,3,3,4,4 gives each corner an equal x and y radius.
        shape.cornerRadii = radii
    } else if (radius != null) {
        shape.cornerRadius = radius.toFloat()
    }

    // A stroke is drawn only when both width and color are given. applyRoundedCorners passes
    // neither, so it never draws a border.
    if (strokeWidth.isNotNull() && strokeColor.isNotNull()) {
        // The !! cannot throw because both values were checked just above; the extension call
        // gives Kotlin no smart cast, hence the assertions.
        shape.setStroke(strokeWidth!!, strokeColor!!)
    }
    shape.shape = GradientDrawable.RECTANGLE
    return shape
}

/**
 * Forwards to getRoundedCornersDrawable without stroke arguments, then makes the outline follow
 * the new background as the other corner helpers do.
 */
@JvmOverloads
internal fun View.applyRoundedCorners(radii: FloatArray? = null,
                                      radius: Int? = null,
                                      backgroundColor: Int? = null,
                                      gradientColors: IntArray? = null,
                                      orientation: Orientation? = null,
                                      clipView: Boolean = true) {
    background = getRoundedCornersDrawable(radii, radius, backgroundColor, gradientColors = gradientColors, orientation = orientation)
    outlineProvider = ViewOutlineProvider.BACKGROUND
    clipToOutline = clipView
}

/**
 * Only the background changes: no corners, and outlineProvider and clipToOutline keep whatever
 * earlier calls set.
 */
internal fun View.applyGradient(orientation: Orientation, vararg colors: Int) {
    background = GradientDrawable(orientation, colors)
}

/**
 * A null receiver makes this and show do nothing.
 */
internal fun View?.hide() {
    this?.visibility = View.GONE
}

internal fun View?.show() {
    this?.visibility = View.VISIBLE
}

/**
 * A null view counts as neither visible nor gone, and so does INVISIBLE.
 */
internal fun View?.isVisible(): Boolean {
    return this?.visibility == View.VISIBLE
}

internal fun View?.isGone(): Boolean {
    return this?.visibility == View.GONE
}

/**
 * Each side that is not passed keeps its current margin. Example: margins 1, 2, 3, 4 with top = 20
 * become 1, 20, 3, 4.
 */
internal fun View.updateMargins(left: Int = (layoutParams as? MarginLayoutParams)?.marginStart
        ?: 0,
                                top: Int = (layoutParams as? MarginLayoutParams)?.topMargin ?: 0,
                                right: Int = (layoutParams as? MarginLayoutParams)?.marginEnd
                                        ?: 0,
                                bottom: Int = (layoutParams as? MarginLayoutParams)?.bottomMargin
                                        ?: 0) {
    // layoutParams must be MarginLayoutParams, or this cast throws, even though the defaults fall
    // back to 0.
    with(layoutParams as MarginLayoutParams) {
        setMargins(left, top, right, bottom)
    }
}

/**
 * The direction only picks the animation resource. shouldExpand alone decides whether the view is
 * shown first or hidden at the end.
 */
internal fun View.slideDown(duration: Long? = null, shouldExpand: Boolean, onEnd: (() -> Unit)? = null) {
    slideAnimation(false, duration, shouldExpand, onEnd)
}

internal fun View.slideUp(duration: Long? = null, shouldExpand: Boolean, onEnd: (() -> Unit)? = null) {
    slideAnimation(true, duration, shouldExpand, onEnd)
}

private fun View.slideAnimation(towardsUp: Boolean, duration: Long?, shouldExpand: Boolean, onEnd: (() -> Unit)? = null) {
    // loadAnimation inflates a new Animation on each call, so the duration override below touches
    // only this slide.
    val animation = AnimationUtils.loadAnimation(context, if (towardsUp) R.anim.siq_slide_up else R.anim.siq_slide_down)

    // Expanding an already visible view, or collapsing an already gone one, skips the animation
    // and calls onEnd immediately. An INVISIBLE view still animates.
    if (shouldExpand) {
        if (isVisible()) {
            onEnd?.invoke()
            return
        } else {
            // The view is shown first so it is visible while sliding in.
            this@slideAnimation.show()
        }
    } else {
        if (this@slideAnimation.isGone()) {
            onEnd?.invoke()
            return
        }
    }

    // When a duration is given, it overrides the one from the animation resource.
    duration?.let { animation?.duration = it }
    // The animation only begins drawing on a later frame, so the listener set after this call is
    // still in place before it ends.
    startAnimation(animation)
    animation.setAnimationListener(object : Animation.AnimationListener {
        override fun onAnimationStart(animation: Animation?) {
        }

        // Only a collapse hides the view when the slide finishes, and onEnd runs after that.
        override fun onAnimationEnd(animation: Animation?) {
            if (!shouldExpand) {
                this@slideAnimation.hide()
            }
            onEnd?.invoke()
        }

        override fun onAnimationRepeat(animation: Animation?) {
        }
    })
}

// Expand Animation
internal fun View.expand(duration: Long, onEnd: (() -> Unit)? = null) {
    // A detached view does nothing, and onEnd is never called.
    if (parent != null) {
        // Animate from the current height to the height needed to wrap the content
        val initialHeight = this@expand.measuredHeight
        // The width is fixed to the parent's and the height is unspecified, which yields the
        // height that wraps the content.
        val matchParentMeasureSpec = View.MeasureSpec.makeMeasureSpec((this@expand.parent as ViewGroup).width, View.MeasureSpec.EXACTLY)
        // The measure at the parent's width with unspecified height yields the content height.
        // initialHeight was read before this measure overwrites measuredHeight.
        val wrapContentMeasureSpec = View.MeasureSpec.makeMeasureSpec(
            0,
            View.MeasureSpec.UNSPECIFIED
        )
        this@expand.measure(matchParentMeasureSpec, wrapContentMeasureSpec)
        // Example: a view laid out at 0 whose content is 50 pixels tall gets a targetHeight of 50.
        val targetHeight = this@expand.measuredHeight

        // Leaves the view measured at 0 height until the first animated frame sets
        // layoutParams.height and requests a layout.
        this@expand.measure(matchParentMeasureSpec, View.MeasureSpec.makeMeasureSpec(
            0,
            View.MeasureSpec.EXACTLY
        ))

        // "height" only labels the values. The animator has no target, so nothing is set by name,
        // and the update listener reads animatedValue instead. Example: 0 to 50 over 100 ms.
        val valueAnimator = ValueAnimator.ofPropertyValuesHolder(PropertyValuesHolder.ofInt("height", initialHeight, targetHeight))
        valueAnimator.duration = duration
        valueAnimator.addUpdateListener { animation ->
            val value = animation.animatedValue as Int
            // layoutParams is dereferenced without a null check; an attached view has one from its
            // parent.
            this@expand.layoutParams.height = value
            // Reassigning layoutParams requests a layout, so each frame's height is applied.
            this@expand.layoutParams = this@expand.layoutParams
        }
        valueAnimator.addListener(object : Animator.AnimatorListener {
            override fun onAnimationRepeat(animation: Animator) {
            }

            override fun onAnimationEnd(animation: Animator) {
                // Height returns to WRAP_CONTENT so later content changes resize the view.
                // ValueAnimator.cancel() also ends the animation, so this and onEnd run after a
                // cancel too.
                this@expand.layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT
                this@expand.requestLayout()
                onEnd?.invoke()
            }

            override fun onAnimationCancel(animation: Animator) {
            }

            override fun onAnimationStart(animation: Animator) {
            }
        })

        // Values are delivered through animation frames, so the view keeps its old height until
        // the first frame.
        valueAnimator.start()
    }
}

// Collapse Animation
internal fun View.collapse(currentHeight: Int = measuredHeight, duration: Long, doBeforeAnimationStart: () -> Unit, doOnEnd: () -> Unit) {
    // Without a parent, neither callback runs.
    if (parent != null) {
        // currentHeight was fixed when the call began, before the measures below overwrite
        // measuredHeight. Measurement uses the parent's width, as in expand.
        val matchParentMeasureSpec = View.MeasureSpec.makeMeasureSpec((this@collapse.parent as ViewGroup).width, View.MeasureSpec.EXACTLY)
        val wrapContentMeasureSpec = View.MeasureSpec.makeMeasureSpec(
            0,
            View.MeasureSpec.UNSPECIFIED
        )
        // The target is measured before doBeforeAnimationStart, so changes made by that callback
        // only show after the final WRAP_CONTENT layout.
        this@collapse.measure(matchParentMeasureSpec, wrapContentMeasureSpec)
        // The target is the content height, so the view moves toward its wrap-content size.
        // Example: from 150 with 50 pixels of content it shrinks to 50. If the content were
        // taller, the view would grow.
        val targetHeight = this@collapse.measuredHeight

        // Runs synchronously inside collapse, before any frame; doOnEnd comes only after the
        // animation has played.
        doBeforeAnimationStart.invoke()

        this@collapse.measure(matchParentMeasureSpec, View.MeasureSpec.makeMeasureSpec(
            0,
            View.MeasureSpec.EXACTLY
        ))

        // Starts from the caller's currentHeight, not from any measured value, so the first frame
        // can differ from the height the view was laid out at.
        val valueAnimator = ValueAnimator.ofPropertyValuesHolder(PropertyValuesHolder.ofInt("height", currentHeight, targetHeight))
        valueAnimator.duration = duration
        valueAnimator.addUpdateListener { animation ->
            val value = animation.animatedValue as Int
            this@collapse.layoutParams.height = value
            // The reassignment requests a layout so each frame's height takes effect.
            this@collapse.layoutParams = this@collapse.layoutParams
        }
        valueAnimator.addListener(object : Animator.AnimatorListener {
            override fun onAnimationRepeat(animation: Animator) {
            }

            override fun onAnimationEnd(animation: Animator) {
                // As in expand, the height is reset and doOnEnd runs after a cancel too, since
                // cancel also ends the animator.
                this@collapse.layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT
                this@collapse.requestLayout()
                doOnEnd.invoke()
            }

            override fun onAnimationCancel(animation: Animator) {
            }

            override fun onAnimationStart(animation: Animator) {
            }
        })

        valueAnimator.start()
    }
}
