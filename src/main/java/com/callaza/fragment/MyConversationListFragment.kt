/*
 * Extends the IM library's conversation list with a header holding two entries and a badge for new
 * system messages. The header is inflated and wired in onCreate so it is ready when the base class
 * asks for header views. The badge starts from MainActivity's flag, is shown again by a push
 * message event from the RxBus, and is hidden when the user opens the system messages screen. The
 * customer service entry offers a phone call or an online chat, and the adapter changes how
 * discussion conversations show unread counts.
 */
package com.callaza.fragment

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import com.sollevia.retrofitutilskt.rxbus.RxBus
import com.callaza.MainActivity
import com.callaza.MessageActivity
import com.callaza.R
import com.callaza.common.ApkInstaller
import com.callaza.common.Constant
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Consumer
import io.rong.imkit.RongIM
import io.rong.imkit.fragment.ConversationListFragment
import io.rong.imkit.model.UIConversation
import io.rong.imkit.widget.adapter.ConversationListAdapter
import io.rong.imlib.model.CSCustomServiceInfo
import io.rong.imlib.model.Conversation

class MyConversationListFragment : ConversationListFragment() {

    /**
     * Built once in onCreate and handed to the list through onAddHeaderView.
     */
    lateinit var headView: View
    lateinit var badgeView: ImageView
    lateinit var mDisposable: Disposable

    private fun setupHeadView(view: View) {
        badgeView = view.findViewById(R.id.iv_badge)

        // The badge starts from the host's isNewMessage flag, so this fragment must be hosted by
        // MainActivity or the cast throws.
        badgeView.visibility = if ((requireActivity() as MainActivity).isNewMessage) View.VISIBLE else View.GONE

        val layout_service = view.findViewById<View>(R.id.layout_service) as RelativeLayout
        val layout_system = view.findViewById<View>(R.id.layout_system) as RelativeLayout
        layout_service.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                val builder = AlertDialog.Builder(requireActivity(), R.style.MyAlertDialog)
                builder.setTitle("联系客服")
                // which is the tapped row: 0 is the phone entry, 1 the online chat.
                builder.setItems(arrayOf("拨打客服电话", "在线客服")) { dialog, which ->
                    when (which) {
                        0 -> ApkInstaller.callPhone(requireActivity(), "012345678900")
                        1 -> {
                            // The online chat opens with a customer service profile built here,
                            // carrying a referrer and the nick name shown in the chat.
                            val customService_builder = CSCustomServiceInfo.Builder().apply {
                                referrer("10001")
                            }
                            RongIM.getInstance().startCustomerServiceChat(requireActivity(), "10086", "在线客服", customService_builder.nickName("附近通客服").build())
                        }
                    }
                }

                builder.create().show()
            }
        })
        layout_system.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                (requireActivity() as MainActivity).isNewMessage = false
                badgeView.visibility = View.GONE

                requireActivity().startActivity(Intent(requireActivity(), MessageActivity::class.java))
            }
        })
    }

    override fun onAddHeaderView(): MutableList<View> {
        // The base class's own header list is kept and this header is added after it.
        val data = super.onAddHeaderView()

        data.add(headView)

        return data
    }

    class ConversationAdapter(context: Context?) : ConversationListAdapter(context) {
        protected override fun newView(context: Context?, position: Int, group: ViewGroup?): View {
            val view: View = super.newView(context, position, group)
            return view
        }

        protected override fun bindView(v: View, position: Int, data: UIConversation) {
            // The remind type must be set before super.bindView, which binds using it; discussion
            // conversations get REMIND_ONLY.
            if (data.getConversationType() === Conversation.ConversationType.DISCUSSION) {
                data.setUnreadType(UIConversation.UnreadRemindType.REMIND_ONLY)
            }
            super.bindView(v, position, data)
        }

        /**
         * The adapter reports itself non-empty even with no conversations, so the list does not
         * treat it as empty.
         */
        override fun isEmpty(): Boolean {
            return false
        }
    }

    /**
     * The base class calls this to get its adapter, so every row is bound through
     * ConversationAdapter.
     */
    public override fun onResolveAdapter(context: Context?): ConversationListAdapter {
        return ConversationAdapter(context)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        subscribeRxBus()

        // onAddHeaderView reads headView, so it has to be inflated and wired here, before the base
        // class collects header views.
        headView = LayoutInflater.from(context).inflate(R.layout.layout_conversationlist_head, null)

        setupHeadView(headView)
    }

    override fun onDestroy() {
        super.onDestroy()

        // The subscription is only released if one was assigned.
        if (::mDisposable.isInitialized) {
            if (mDisposable != null) {
                RxBus.getInstance().dispose(mDisposable)
            }
        }
    }

    /**
     * Listens for String events on the app's RxBus and keeps the Disposable so onDestroy can
     * release it.
     */
    fun subscribeRxBus() {
        // show the badge when a push message event is posted on the bus
        mDisposable = RxBus.getInstance().subscribe(String::class.java, object : Consumer<String?> {
            override fun accept(value: String?) {
                // Only the push message event shows the badge; any other string on the bus is
                // ignored.
                if (value == Constant.pushMessageEvent) {
                    badgeView.visibility = View.VISIBLE
                }
            }

        })
    }
}
