package com.callaza

import com.callaza.widget.CenteredToolbar
import com.trello.rxlifecycle2.components.support.RxAppCompatActivity

/**
 * Base of the app's screens: RxLifecycle's bindToLifecycle() and the toolbar set-up.
 */
open class BaseActivity : RxAppCompatActivity() {

    /**
     * The toolbar becomes the action bar with the given centred title and the home arrow; each
     * screen handles android.R.id.home in onOptionsItemSelected.
     */
    fun initToolbar(toolbar: CenteredToolbar, title: String) {
        setSupportActionBar(toolbar)
        supportActionBar?.title = title
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
    }
}
