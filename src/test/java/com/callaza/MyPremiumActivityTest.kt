/*
 * Checks that MyPremiumActivity shows its title in the centred toolbar and that the home item
 * finishes it.
 */
package com.callaza

import com.callaza.widget.CenteredToolbar
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class MyPremiumActivityTest : AppTest() {
    @Test
    fun showsTitledToolbarAndHomeGoesBack() {
        signIn()
        val screen = launch<MyPremiumActivity>().get()
        assertEquals("我的会员", screen.findViewById<CenteredToolbar>(R.id.toolbar)!!.title.toString())
        shadowOf(screen).clickMenuItem(android.R.id.home)
        assertTrue(screen.isFinishing)
    }
}
