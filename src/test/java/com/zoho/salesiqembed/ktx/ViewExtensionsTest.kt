/*
 * Robolectric tests that pin down the view extension helpers: the drawables they install, their
 * visibility and margin rules, and the timing and heights of the slide, expand and collapse
 * animations. setUp gives each test a resumed activity whose content is a vertical LinearLayout.
 * attachedView adds a FrameLayout with 50 pixels of content to it at a chosen height. The
 * animation tests check state before and after idle(), which runs the main looper's queued work,
 * to tell which callbacks fire synchronously and which fire only once the animation has played.
 */
package com.zoho.salesiqembed.ktx

import android.app.Activity
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.GradientDrawable.Orientation
import android.graphics.drawable.RippleDrawable
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.view.animation.Animation
import android.view.animation.Transformation
import android.widget.FrameLayout
import android.widget.LinearLayout
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class ViewExtensionsTest {

    private lateinit var activity: Activity
    private lateinit var root: LinearLayout

    @Before
    fun setUp() {
        // setup() drives the activity through its start-up lifecycle, so views added to it are
        // attached to a window and get laid out.
        activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        // Vertical orientation gives each attached view the root's full width and its own
        // requested height.
        root = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL }
        activity.setContentView(root)
    }

    /**
     * Runs the main looper's pending tasks; the animation tests rely on it to carry queued layouts
     * and animation frames through to their end.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    // The heights the view is laid out at from now on, frame by frame.
    private fun laidOutHeights(view: View): List<Int> {
        val heights = mutableListOf<Int>()
        // Each layout records bottom minus top. Only layouts after registration count, so the list
        // starts at the first animated frame.
        view.addOnLayoutChangeListener { _, _, top, _, bottom, _, _, _, _ -> heights += bottom - top }
        return heights
    }

    // A view whose content is 50 pixels high, attached with the given height.
    private fun attachedView(height: Int): FrameLayout {
        val view = FrameLayout(activity)
        // The 50-pixel child is the content height that expand and collapse measure toward.
        view.addView(View(activity), FrameLayout.LayoutParams(MATCH_PARENT, 50))
        // The given height is the starting size: 0 for expand, 200 for collapse, WRAP_CONTENT for
        // slides.
        root.addView(view, LinearLayout.LayoutParams(MATCH_PARENT, height))
        // A layout pass runs here, so the view has a parent width and a real measured height
        // before any helper measures it.
        idle()
        return view
    }

    // The view's Y offset at the start and at the end of a slide that has run.
    private fun slideOffsets(animation: Animation): List<Float> = listOf(0L, animation.duration).map {
        val transformation = Transformation()
        // startTime is only set once the animation has begun, so this is called after idle().
        animation.getTransformation(animation.startTime + it, transformation)
        FloatArray(9).also { values -> transformation.matrix.getValues(values) }[Matrix.MTRANS_Y]
    }

    @Test
    fun rippleIsDrawnOverTheRoundedFillInTheThemeColour() {
        val view = View(activity)
        view.setRippleDrawable(Color.RED, radius = 12, clipView = false)

        val ripple = view.background as RippleDrawable
        val content = ripple.getDrawable(0) as GradientDrawable
        assertEquals(Color.RED, content.color!!.defaultColor)
        assertEquals(12f, content.cornerRadius)
        val state = ReflectionHelpers.getField<Any>(ripple, "mState")
        // The expected colour is what the test theme resolves for siq_ripple_color. It is read
        // from RippleDrawable's private state by reflection.
        assertEquals(0x4D0066CC, ReflectionHelpers.getField<ColorStateList>(state, "mColor").defaultColor)
        assertFalse(view.clipToOutline)

        // The second call omits clipView, so the default true applies. rippleColor is passed, so
        // the theme lookup is skipped.
        view.setRippleDrawable(Color.RED, rippleColor = Color.GREEN)
        assertTrue(view.clipToOutline)
    }

    @Test
    fun rippleFailureIsLoggedNotThrown() {
        val view = object : View(activity) {
            // Throwing from setBackground makes the first assignment inside setRippleDrawable's
            // try fail, so the catch path runs.
            override fun setBackground(background: Drawable?) = throw IllegalStateException("no background")
        }
        view.setRippleDrawable(Color.RED)

        // single() also asserts that exactly one entry was logged under that tag.
        assertEquals("no background", ShadowLog.getLogsForTag("LiveChatUtil").single().throwable.message)
    }

    @Test
    fun roundedCornerSetsRadiusAndOptionalFill() {
        val view = View(activity)
        view.applyRoundedCorner(10, Color.BLUE)

        val background = view.background as GradientDrawable
        assertEquals(10f, background.cornerRadius)
        assertEquals(Color.BLUE, background.color!!.defaultColor)
        assertTrue(view.clipToOutline)

        // A null fill leaves the GradientDrawable without a colour, so color reads back null.
        view.applyRoundedCorner(10, null, clipView = false)
        assertNull((view.background as GradientDrawable).color)
        assertFalse(view.clipToOutline)
    }

    @Test
    fun roundedCornersDrawableAsBackground() {
        val view = View(activity)
        view.applyRoundedCorners(radius = 8, backgroundColor = Color.GREEN, clipView = false)

        val background = view.background as GradientDrawable
        assertEquals(8f, background.cornerRadius)
        assertEquals(Color.GREEN, background.color!!.defaultColor)
        assertFalse(view.clipToOutline)
    }

    @Test
    fun radiiWinOverRadiusAndGradientTakesOverTheFill() {
        val radii = floatArrayOf(1f, 1f, 2f, 2f, 3f, 3f, 4f, 4f)
        // Both radii and radius 20 are passed; the array comes back unchanged, so radius was
        // ignored.
        assertArrayEquals(radii, getRoundedCornersDrawable(radii, 20).cornerRadii, 0f)

        val gradient = getRoundedCornersDrawable(radius = 5, backgroundColor = Color.RED, gradientColors = intArrayOf(Color.BLACK, Color.WHITE))
        assertArrayEquals(intArrayOf(Color.BLACK, Color.WHITE), gradient.colors)
        // Setting gradient colours clears the earlier solid fill, so color is null even though red
        // was passed.
        assertNull(gradient.color)
        assertEquals(Orientation.LEFT_RIGHT, gradient.orientation)
    }

    @Test
    fun gradientBackground() {
        val view = View(activity)
        view.applyGradient(Orientation.TOP_BOTTOM, Color.RED, Color.BLUE)

        val background = view.background as GradientDrawable
        assertEquals(Orientation.TOP_BOTTOM, background.orientation)
        assertArrayEquals(intArrayOf(Color.RED, Color.BLUE), background.colors)
    }

    @Test
    fun visibilityIsNullSafeAndInvisibleIsNeither() {
        val view = View(activity)
        view.hide()
        assertTrue(view.isGone())
        view.show()
        assertTrue(view.isVisible())

        view.visibility = View.INVISIBLE
        // INVISIBLE is neither visible nor gone, matching the rule on isVisible.
        assertFalse(view.isVisible() || view.isGone())

        val none: View? = null
        none.hide()
        none.show()
        // The null receiver neither throws nor reports a state.
        assertFalse(none.isVisible() || none.isGone())
    }

    @Test
    fun updateMarginsKeepsTheSidesNotGiven() {
        val view = View(activity)
        view.layoutParams = ViewGroup.MarginLayoutParams(0, 0).apply { setMargins(1, 2, 3, 4) }
        view.updateMargins(top = 20)

        val params = view.layoutParams as ViewGroup.MarginLayoutParams
        // Only top changed; the other three kept the values set just before.
        assertEquals(listOf(1, 20, 3, 4), listOf(params.leftMargin, params.topMargin, params.rightMargin, params.bottomMargin))
    }

    @Test
    fun slideUpShowsTheViewWithTheGivenDuration() {
        val view = attachedView(WRAP_CONTENT)
        view.hide()
        var ended = 0
        // The view was gone and shouldExpand is true, so slideUp shows it before starting the
        // slide.
        view.slideUp(42, shouldExpand = true) { ended++ }

        assertTrue(view.isVisible())
        val animation = view.animation
        assertEquals(42L, animation.duration)
        // onEnd has not run yet because the slide only plays once the looper runs.
        assertEquals(0, ended)
        idle()
        assertEquals(listOf(50f, 0f), slideOffsets(animation))
        assertEquals(1, ended)
        assertTrue(view.isVisible())
    }

    @Test
    fun slideDownHidesTheViewAfterTheSlide() {
        val view = attachedView(WRAP_CONTENT)
        var ended = 0
        view.slideDown(shouldExpand = false) { ended++ }

        val animation = view.animation
        // With no duration passed, the length comes from the animation resource.
        assertEquals(300L, animation.duration)
        // During a collapse the view stays visible; it is hidden only when the slide ends.
        assertTrue(view.isVisible())
        idle()
        assertEquals(listOf(0f, 50f), slideOffsets(animation))
        assertTrue(view.isGone())
        assertEquals(1, ended)
    }

    @Test
    fun nothingToSlideEndsAtOnce() {
        val view = attachedView(WRAP_CONTENT)
        var ended = 0
        view.slideUp(shouldExpand = true) { ended++ }
        // The view is already visible, so onEnd runs at once and no animation is set on the view.
        assertEquals(1, ended)
        assertNull(view.animation)

        view.hide()
        view.slideDown(shouldExpand = false) { ended++ }
        assertEquals(2, ended)
        assertNull(view.animation)
    }

    @Test
    fun expandGrowsToTheContentThenWrapsIt() {
        val view = attachedView(0)
        val heights = laidOutHeights(view)
        var ended = false
        view.expand(100) { ended = true }

        idle()
        // At least one frame falls strictly between 0 and the 50-pixel target, and the sorted
        // check shows heights never shrink along the way.
        assertTrue(heights.any { it in 1..49 })
        assertEquals(heights.sorted(), heights)
        assertEquals(50, view.height)
        assertEquals(WRAP_CONTENT, view.layoutParams.height)
        assertTrue(ended)
    }

    @Test
    fun expandOfADetachedViewDoesNothing() {
        val view = View(activity)
        var ended = false
        view.expand(100) { ended = true }

        idle()
        assertFalse(ended)
        // The detached view is left untouched, so it still has no layout params.
        assertNull(view.layoutParams)
    }

    @Test
    fun collapseRunsItsCallbacksInOrderFromTheCurrentHeight() {
        val view = attachedView(200)
        val heights = laidOutHeights(view)
        val calls = mutableListOf<String>()
        view.collapse(150, 100, { calls += "before" }, { calls += "end" })

        // The before callback has already run synchronously inside collapse; end waits for idle().
        assertEquals(listOf("before"), calls)
        idle()
        assertEquals(listOf("before", "end"), calls)
        // The first laid-out height is the 150 passed in, not the 200 the view was attached at.
        assertEquals(150, heights.first())
        assertEquals(heights.sortedDescending(), heights)
        assertEquals(50, view.height)
        assertEquals(WRAP_CONTENT, view.layoutParams.height)
    }
}
