/*
 * Checks FragmentHelper against a FragmentActivity running under Robolectric: each test starts
 * with two fragments added through the helper under the tags first and second, then drives show,
 * hide and remove calls and checks the fragments' state. Fragment transactions run on the main
 * looper, so each check follows settle, which runs everything queued there.
 */
package com.pelvero.base.util

import android.os.Looper
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import com.appNew.R
import com.appNew.databinding.WebvieiwLayoutBinding
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class FragmentHelperTest {
    /**
     * Kept as a field so a test can drive the activity's lifecycle after setup, as the saved-state
     * test does.
     */
    private val controller = Robolectric.buildActivity(FragmentActivity::class.java)
    private lateinit var activity: FragmentActivity
    private lateinit var helper: FragmentHelper
    private val first = Fragment()
    private val second = Fragment()

    @Before
    fun setUp() {
        activity = controller.setup().get()
        // The page holds the container R.id.webview_container that the fragments are expected to
        // be added to.
        activity.setContentView(WebvieiwLayoutBinding.inflate(activity.layoutInflater).root)
        helper = FragmentHelper.newInstance(activity.supportFragmentManager)
        helper.addFragment("first", first)
        helper.addFragment("second", second)
        // Without this, the add transactions are still queued and the fragments are not yet added.
        settle()
    }

    private fun settle() = shadowOf(Looper.getMainLooper()).idle()

    @Test
    fun addsHiddenInTheContainerThenShowsTheFirst() {
        for (fragment in listOf(first, second)) {
            assertTrue(fragment.isAdded)
            assertTrue(fragment.isHidden)
            assertEquals(R.id.webview_container, fragment.id)
        }
        helper.showFirstFragment()
        settle()
        assertFalse(first.isHidden)
        assertTrue(second.isHidden)
        assertEquals("first", helper.getCurrentTag())
    }

    @Test
    fun repeatedTagKeepsTheFirstFragment() {
        val other = Fragment()
        // Reusing the tag first with a new fragment must leave the registered fragment in place
        // and must not add the newcomer.
        helper.addFragment("first", other)
        settle()
        assertSame(first, helper.getFragment("first"))
        assertFalse(other.isAdded)
    }

    @Test
    fun showFragmentHidesTheOthers() {
        helper.showFirstFragment()
        helper.showFragment("second")
        settle()
        assertTrue(first.isHidden)
        assertFalse(second.isHidden)
        assertSame(second, helper.getCurrentFragment())
    }

    @Test
    fun showFragmentAfterStateIsSavedIsPostedToTheMainLooper() {
        helper.showFirstFragment()
        settle()
        // Pausing and stopping saves the fragment manager's state, after which a transaction can
        // no longer be committed normally.
        controller.pause().stop()
        assertTrue(activity.supportFragmentManager.isStateSaved)
        helper.showFragment("second")
        // The show is deferred, so the current tag stays first until the main looper runs the
        // posted work.
        assertEquals("first", helper.getCurrentTag())
        settle()
        assertEquals("second", helper.getCurrentTag())
        assertTrue(first.isHidden)
        assertFalse(second.isHidden)
    }

    @Test
    fun hidesOneOrAll() {
        helper.showFirstFragment()
        // Both calls are queued before settle, so they apply in order: show, then hide.
        helper.hideFragment("first")
        settle()
        assertTrue(first.isHidden)
        assertNull(helper.getCurrentFragment())
        helper.showFragment("second")
        helper.hideAllFragment()
        settle()
        assertTrue(first.isHidden && second.isHidden)
    }

    @Test
    fun removesOneOrAll() {
        helper.showFirstFragment()
        helper.removeFragment("first")
        settle()
        assertFalse(first.isAdded)
        assertFalse(helper.hasTag("first"))
        assertNull(helper.getCurrentFragment())
        assertTrue(second.isAdded)
        helper.removeAllFragment()
        settle()
        assertFalse(second.isAdded)
        assertFalse(helper.hasTag("second"))
    }
}
