/*
 * Hosts a chat screen. onCreate reads an optional title from the intent's data URI, and it shows a
 * contact bar only when the extras carry a CallaZaDataBean. It then swaps the default extension
 * module for MyExtensionModule, which changes which location plugin is offered, and places a
 * ConversationFragment built from that same URI. Tapping the contact bar's button opens a bottom
 * sheet with avatar, nickname, location and phone, WeChat and QQ rows, and tapping a row copies
 * its text.
 */
package com.callaza.im

import android.content.Context
import android.os.Bundle
import android.util.Log
import android.view.MenuItem
import android.view.View
import android.view.Window
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.signature.ObjectKey
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.sollevia.retrofitutilskt.parcelable.CallaZaDataBean
import com.callaza.BaseActivity
import com.callaza.R
import com.callaza.application.ImageLoader
import com.callaza.common.TimeUtils
import com.callaza.copyText
import com.callaza.preference
import com.callaza.toast
import com.callaza.widget.CenteredToolbar

import io.rong.imkit.DefaultExtensionModule
import io.rong.imkit.IExtensionModule
import io.rong.imkit.RongExtensionManager
import io.rong.imkit.fragment.ConversationFragment
import io.rong.imkit.plugin.CombineLocationPlugin
import io.rong.imkit.plugin.DefaultLocationPlugin
import io.rong.imkit.plugin.IPluginModule
import io.rong.imlib.model.Conversation

class ConversationActivity : BaseActivity() {



    lateinit var mCallaZaDataBean: CallaZaDataBean

    /**
     * Lazily yields the activity itself; it is used as the Context for the preference delegate,
     * the image loader and the bottom sheet.
     */
    val instance by lazy {
        this
    }

    var mUserToken: String by preference(instance, "userToken", "")

    /**
     * 替换融云内置地理位置
     */
    private fun registerExtensionPlugin() {
        // If the list is null or holds no DefaultExtensionModule, nothing is replaced.
        // MyExtensionModule is itself a DefaultExtensionModule, so a later visit finds the
        // previously registered one and swaps it for a fresh instance.
        val moduleList = RongExtensionManager.getInstance().extensionModules
        var defaultModule: IExtensionModule? = null
        if (moduleList != null) {
            for (module in moduleList) {
                if (module is DefaultExtensionModule) {
                    defaultModule = module
                    break
                }
            }
            if (defaultModule != null) {
                RongExtensionManager.getInstance().unregisterExtensionModule(defaultModule)
                RongExtensionManager.getInstance().registerExtensionModule(MyExtensionModule())
            }
        }
    }

    // Not inner: the extension manager keeps the module after this screen is gone.
    class MyExtensionModule : DefaultExtensionModule() {
        /**
         * Removes every CombineLocationPlugin from the parent's list and appends one
         * DefaultLocationPlugin at the end, so [A, CombineLocation, B] becomes [A, B,
         * DefaultLocation]. The list returned by super must allow removal and addition.
         */
        override fun getPluginModules(conversationType: Conversation.ConversationType): List<IPluginModule> {
            val pluginModules = super.getPluginModules(conversationType)
            val iterator = pluginModules.listIterator()
            while (iterator.hasNext()) {
                if (iterator.next() is CombineLocationPlugin) {
                    Log.i(ConversationActivity::class.java.simpleName, "--- remove ---");
                    iterator.remove()
                }
            }
            pluginModules.add(DefaultLocationPlugin())
            return pluginModules

        }
    }

    val TAG = ConversationActivity::class.java.simpleName


    fun showBottomSheetDialog(context: Context, callaZaDataBean: CallaZaDataBean) {
        val dialog = BottomSheetDialog(context, R.style.BottomSheetDialogTheme)
        val contentView = layoutInflater.inflate(R.layout.dialog_bottom_sheet_contact, null)


        val layoutPhoneNumber = contentView.findViewById<LinearLayout>(R.id.layout_phonenumber)
        val layoutWeChat = contentView.findViewById<LinearLayout>(R.id.layout_wechat)
        val layoutQQ = contentView.findViewById<LinearLayout>(R.id.layout_qq)
        val headImg = contentView.findViewById<ImageView>(R.id.iv_headImg)
        val vipIcon = contentView.findViewById<ImageView>(R.id.iv_vip)
        val nickName = contentView.findViewById<TextView>(R.id.tv_nickName)
        val locationTextView = contentView.findViewById<TextView>(R.id.tv_location)

        val phoneNumberTextView = contentView.findViewById<TextView>(R.id.tv_phoneNumber)
        val wechatTextView = contentView.findViewById<TextView>(R.id.tv_wechat)
        val qqTextView = contentView.findViewById<TextView>(R.id.tv_qq)
        // isVip must be non-null; any value above zero shows the VIP badge.
        vipIcon.visibility = if (callaZaDataBean.isVip!!.toInt() > 0)  View.VISIBLE else View.GONE
        ImageLoader.with(instance)
                .load(callaZaDataBean.author.headImg)
                .apply(RequestOptions.circleCropTransform())
                .placeholder(R.drawable.placeholder)
                .error(R.drawable.rc_default_portrait)
                .signature(ObjectKey(TimeUtils.now()))
                .into(headImg)

        nickName.text = callaZaDataBean.author.nickName
        phoneNumberTextView.text = callaZaDataBean.phone
        wechatTextView.text = callaZaDataBean.wechat
        qqTextView.text = callaZaDataBean.qq

        // The texts are assigned unconditionally, but a row stays visible only when its value is
        // neither null nor empty.
        layoutQQ.visibility = if (callaZaDataBean.qq.isNullOrEmpty().not()) View.VISIBLE else View.GONE
        layoutWeChat.visibility = if (callaZaDataBean.wechat.isNullOrEmpty().not()) View.VISIBLE else View.GONE
        layoutPhoneNumber.visibility = if (callaZaDataBean.phone.isNullOrEmpty().not()) View.VISIBLE else View.GONE

        // City and area are joined by one space, so "A" and "B" give "A B". A null part appears as
        // the text "null".
        locationTextView.text = "${callaZaDataBean.author.city} ${callaZaDataBean.author.area}"


        layoutPhoneNumber.setOnClickListener {
            // Copies whatever the TextView currently displays, not the bean field directly.
            phoneNumberTextView.copyText(context)
            toast("已复制")
        }
        layoutWeChat.setOnClickListener {
            wechatTextView.copyText(context)
            toast("已复制")
        }
        layoutQQ.setOnClickListener {
            qqTextView.copyText(context)
            toast("已复制")
        }

        dialog.setContentView(contentView)
        // The lookup follows setContentView, which builds the dialog's bottom sheet container.
        // Clearing that container's background lets the inflated layout's own background show.
        val windows: Window = dialog.window!!
        val bottomSheetView: View = windows.findViewById(
                R.id.design_bottom_sheet)
        bottomSheetView.setBackgroundResource(android.R.color.transparent)

        dialog.show()

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_conversation)

        val intent = getIntent()
        // The intent must carry a data URI; the same URI later configures the conversation
        // fragment.
        val uri = intent.data!!
        val title = uri.getQueryParameter("title")

        // The toolbar is initialized only when the URI has a non-empty title query parameter.
        if (!title.isNullOrEmpty()) {
            val toolbar = findViewById<CenteredToolbar>(R.id.toolbar)
            initToolbar(toolbar, title)
        }
        getIntent().getStringExtra("targetId")
        val bundle = intent.getExtras()
        // The contact bar appears only when the extras carry a CallaZaDataBean. Otherwise
        // mCallaZaDataBean stays uninitialized, and nothing here reads it.
        if (bundle == null || bundle.isEmpty || bundle.getParcelable<CallaZaDataBean>("CallaZaDataBean") == null) {
            findViewById<RelativeLayout>(R.id.layout_contact).visibility = View.GONE

        } else {
            mCallaZaDataBean = bundle.getParcelable<CallaZaDataBean>("CallaZaDataBean")!!
            findViewById<RelativeLayout>(R.id.layout_contact).visibility = View.VISIBLE
            findViewById<TextView>(R.id.tv_get_contact).setOnClickListener {
                showBottomSheetDialog(instance, mCallaZaDataBean)
            }

            // Cancelling hides the bar only for this activity instance; it reappears the next time
            // onCreate runs with the bean.
            findViewById<TextView>(R.id.tv_cancel).setOnClickListener {
                findViewById<RelativeLayout>(R.id.layout_contact).visibility = View.GONE
            }

        }

        // Runs before the fragment is created and committed.
        registerExtensionPlugin();


        val conversationUri = getIntent().data
        val fragment = ConversationFragment()
        fragment.setUri(conversationUri)

        val transaction = supportFragmentManager.beginTransaction()
        // replace puts a new fragment into the container on every onCreate, including after
        // recreation.
        transaction.replace(R.id.conversation, fragment)

        transaction.commit()

    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            // The toolbar's home button behaves like the back key. Every other item returns false
            // without reaching the superclass.
            android.R.id.home -> {
                onBackPressed()
                return true
            }
        }
        return false
    }


}
