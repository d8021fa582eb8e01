/*
 * Checks splash routing twice in one test: with no signed-in user it starts LoginActivity, and
 * after signIn() a new splash starts MainActivity; each check waits until that splash finishes.
 */
package com.callaza

import org.junit.Assert.assertEquals
import org.junit.Test

class SplashActivityTest : AppTest() {
    @Test
    fun opensLoginWithoutSavedUserAndMainWithOne() {
        val splash = launch<SplashActivity>().get()
        waitFor("navigation") { splash.isFinishing }
        assertEquals(LoginActivity::class.java.name, startedFrom(splash)!!.component!!.className)

        signIn()
        val again = launch<SplashActivity>().get()
        waitFor("navigation") { again.isFinishing }
        assertEquals(MainActivity::class.java.name, startedFrom(again)!!.component!!.className)
    }
}
