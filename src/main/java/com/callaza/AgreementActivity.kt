/*
 * Shows one agreement text in a scrolling screen, picked by the "title" extra, which also becomes
 * the toolbar title. The back arrow in the toolbar closes the screen.
 */
package com.callaza

import android.os.Bundle
import android.view.MenuItem
import android.widget.TextView
import com.callaza.widget.CenteredToolbar

class AgreementActivity : BaseActivity() {

    val TAG = AgreementActivity::class.java.simpleName
    private val instance: AgreementActivity by lazy { this }
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_agreement)
        val extras = intent.extras
        // With no extras the layout shows, but the toolbar gets no title and the content stays as
        // the layout set it.
        if (extras == null || extras.isEmpty) {
            return
        }
        val title = extras.getString("title")
        var toolbar = findViewById<CenteredToolbar>(R.id.toolbar)
        // The title is required once extras exist, because the !! throws when the "title" key is
        // missing.
        initToolbar(toolbar, title!!)
        // Titles are matched exactly against four fixed strings, and each chooses one string
        // resource. Any other title leaves the content unchanged.
        if ("服务协议条款" == title) {
            var mTextView = findViewById<TextView>(R.id.tv_content)
            mTextView.text = getString(R.string.agreement_service)
        }

        if ("会员购买协议条款" == title) {
            var mTextView = findViewById<TextView>(R.id.tv_content)
            mTextView.text = getString(R.string.agreement_vip)
        }

        if ("隐私政策" == title) {
            var mTextView = findViewById<TextView>(R.id.tv_content)
            mTextView.text = getString(R.string.agreement_privacy)
        }

        if ("注册协议条款" == title) {
            var mTextView = findViewById<TextView>(R.id.tv_content)
            mTextView.text = getString(R.string.agreement_register)
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                onBackPressed()
                return true
            }
        }
        return false
    }
}
