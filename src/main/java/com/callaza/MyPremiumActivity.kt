/*
 * Shows the membership screen: it sets the layout and a titled toolbar, and the toolbar's home
 * button goes back.
 */
package com.callaza

import android.os.Bundle
import android.view.MenuItem
import kotlinx.android.synthetic.main.activity_my_premium.*

/*
 * 我的会员页
 */
class MyPremiumActivity : BaseActivity() {
    val TAG: String = PremiumActivity::class.java.simpleName
    val instance by lazy { this }

    /*
 * Activity的onCreate()方法，用于创建当前的视图
 */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_my_premium)
        initToolbar(toolbar, "我的会员")
    }

    // Only the home button is handled; returning false leaves other items to default menu
    // handling.
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            android.R.id.home -> {
                onBackPressed()
                return true
            }
            else -> false
        }
    }
}
