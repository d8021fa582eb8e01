/*
 * Drives ConversationActivity along the route the app uses. A RongIM start call runs on a plain
 * host activity, the intent it starts is resolved through the package manager, and that intent
 * then builds the chat screen. The first test checks the toolbar title, the hosted
 * ConversationFragment, the swap of extension modules and the contact bar's sheet for a post
 * passed in extras. The second checks that a customer-service chat has no bar, and that opening
 * another chat afterwards leaves one default module in the shared RongExtensionManager singleton.
 */
package com.callaza

import android.app.Activity
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.TextView
import com.callaza.im.ConversationActivity
import com.callaza.widget.CenteredToolbar
import com.sollevia.retrofitutilskt.parcelable.Author
import com.sollevia.retrofitutilskt.parcelable.CallaZaDataBean
import io.rong.imkit.DefaultExtensionModule
import io.rong.imkit.RongExtensionManager
import io.rong.imkit.RongIM
import io.rong.imkit.fragment.ConversationFragment
import io.rong.imkit.plugin.CombineLocationPlugin
import io.rong.imkit.plugin.DefaultLocationPlugin
import io.rong.imlib.model.Conversation
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.shadows.ShadowDialog

class ConversationActivityTest : AppTest() {
    /**
     * The post passed in the extras. Its author's id 12 is the same targetId the chat opens with,
     * and its wechat value is what the contact sheet copies.
     */
    private val post = CallaZaDataBean(7, Author(12, null, "阿红", "北京市", "东城区", "1"), "1", "1", null, "1", "女", null,
            null, null, null, "13900000001", "wx-ahong", null, "详情", null, null, null, null, null, null, "39.9", "116.4")

    /**
     * A plain activity whose only job is to start intents. JUnit creates a new test object for
     * each test, so each test gets its own host.
     */
    private val host by lazy { Robolectric.buildActivity(Activity::class.java).setup().get() }

    /** Opens the chat the way DetailActivity does: the IM stand-in's startConversation, resolved through the manifest filter. */
    private fun openChat(extras: Bundle?): ConversationActivity {
        RongIM.getInstance().startConversation(host, Conversation.ConversationType.PRIVATE, "12", "阿红", extras)
        val intent: Intent = startedFrom(host)!!
        // Resolving through the package manager checks that the manifest maps this intent to
        // ConversationActivity, not only that some intent was started.
        val resolved = app.packageManager.resolveActivity(intent, 0)!!.activityInfo.name
        assertEquals(ConversationActivity::class.java.name, resolved)
        // The started intent is reused as is, so the screen reads the same URI and extras RongIM
        // produced.
        return Robolectric.buildActivity(ConversationActivity::class.java, intent).setup().get()
    }

    @Test
    fun chatShowsContactBarSheetAndHostsConversation() {
        val chat = openChat(Bundle().apply { putParcelable("CallaZaDataBean", post) })
        assertEquals("阿红", chat.findViewById<CenteredToolbar>(R.id.toolbar).title)
        assertTrue(chat.supportFragmentManager.findFragmentById(R.id.conversation) is ConversationFragment)
        assertEquals("12", chat.intent.data!!.getQueryParameter("targetId"))
        // the location plugin swap: one module left, CombineLocationPlugin replaced by DefaultLocationPlugin
        val modules = RongExtensionManager.getInstance().extensionModules.filterIsInstance<DefaultExtensionModule>()
        // Exactly one DefaultExtensionModule may remain, and it must be the activity's
        // MyExtensionModule subclass. A leftover default module would make the list longer.
        assertEquals(listOf(ConversationActivity.MyExtensionModule::class.java), modules.map { it.javaClass })
        val plugins = modules[0].getPluginModules(Conversation.ConversationType.PRIVATE)
        // Requires the default location plugin at the very end of the private-chat plugin list,
        // with no combined plugin anywhere.
        assertTrue(plugins.none { it is CombineLocationPlugin } && plugins.last() is DefaultLocationPlugin)

        val bar = chat.findViewById<View>(R.id.layout_contact)
        assertEquals(View.VISIBLE, bar.visibility)
        // Tapping get-contact opens the contact sheet as the latest dialog, filled from the post's
        // author.
        chat.findViewById<View>(R.id.tv_get_contact).performClick()
        val sheet = ShadowDialog.getLatestDialog()
        assertTrue(sheet.isShowing)
        assertEquals("阿红", sheet.findViewById<TextView>(R.id.tv_nickName).text.toString())
        // The author's province and city, joined by one space.
        assertEquals("北京市 东城区", sheet.findViewById<TextView>(R.id.tv_location).text.toString())
        assertEquals(View.VISIBLE, sheet.findViewById<View>(R.id.iv_vip).visibility)
        assertEquals(View.GONE, sheet.findViewById<View>(R.id.layout_qq).visibility)
        // The wechat row copies the id to the clipboard and confirms with a toast.
        sheet.findViewById<View>(R.id.layout_wechat).performClick()
        val clip = app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        assertEquals("wx-ahong", clip.primaryClip!!.getItemAt(0).text.toString())
        assertEquals("已复制", toast())

        // tv_cancel belongs to the activity, not the sheet, and hides the contact bar.
        chat.findViewById<View>(R.id.tv_cancel).performClick()
        assertEquals(View.GONE, bar.visibility)
    }

    @Test
    fun customerServiceChatWithoutPostHasNoContactBar() {
        // A customer-service chat is started with null extras, so no post reaches the screen.
        RongIM.getInstance().startCustomerServiceChat(host, "KEFU1", "客服", null)
        val intent = startedFrom(host)!!
        val chat = Robolectric.buildActivity(ConversationActivity::class.java, intent).setup().get()
        assertEquals(View.GONE, chat.findViewById<View>(R.id.layout_contact).visibility)
        assertEquals("customer_service", intent.data!!.pathSegments[1])
        // a second chat swaps the module again instead of adding one
        openChat(Bundle())
        // Counts by type, so a duplicate or missing default module both fail.
        assertEquals(1, RongExtensionManager.getInstance().extensionModules.count { it is DefaultExtensionModule })
    }
}
