package com.callaza.fragment

import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.FragmentTransaction
import com.callaza.MainActivity
import com.callaza.R
import com.callaza.common.CheckUtils
import com.callaza.widget.refreshlayout.LoadMoreDelegate
import com.callaza.widget.refreshlayout.SwipeRefreshDelegate
import io.rong.imlib.model.Conversation
import me.drakeet.multitype.Items
import me.drakeet.multitype.MultiTypeAdapter

class ChatFragment: LazyLoadFragment(), SwipeRefreshDelegate.OnSwipeRefreshListener, LoadMoreDelegate.LoadMoreSubject {
    private lateinit var conversationListFragment: MyConversationListFragment
    private var loadCount = 1
    private val adapter = MultiTypeAdapter()
    private val items = Items()


    /**
     * Called on an existing instance, yet returns a new fragment that carries the position in its
     * arguments.
     */
    fun newInstance(position: Int): ChatFragment {
        val pageFragment = ChatFragment()

        val args = Bundle()
        args.putInt("position", position)
        pageFragment.arguments = args
        return pageFragment
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // requireArguments throws IllegalStateException when no arguments were set, so a
        // ChatFragment made without newInstance fails here.
        val position = this.requireArguments().getInt("position")
        //下拉刷新
        SwipeRefreshDelegate(this)
        //上拉加载更多
        LoadMoreDelegate(this)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_chat, container, false)
    }


    override fun onLazyLoad() {
        this.conversationListFragment = MyConversationListFragment()
        val uri: Uri = Uri.parse("rong://" + (requireActivity() as MainActivity).applicationInfo.packageName).buildUpon().appendPath("conversationlist").appendQueryParameter(Conversation.ConversationType.PRIVATE.getName(), "false").build()
        this.conversationListFragment.uri = uri

        val fragmentTransaction: FragmentTransaction = (this.requireActivity() as MainActivity).supportFragmentManager.beginTransaction()
        fragmentTransaction.add(R.id.conversation_list, this.conversationListFragment)
        fragmentTransaction.commit()
    }

    override fun onLoadMore() {
    }

    override fun onSwipeRefresh() {
        if (!CheckUtils.isActivityDead(activity)) {
            // loadCount starts at 1, so the first swipe while the activity is alive makes it 2.
            ++this.loadCount
        }
    }

    /**
     * Busy while the LazyLoadFragment load counter is above zero.
     */
    override fun isLoading(): Boolean {
        return super.isLoading()
    }

    override fun onVisibilityChanged(visible: Boolean) {
    }

    override fun onPause() {
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
    }
}
