// Stand-in for RongCloud IMKit's io.rong.imkit.model.UIConversation (not served here): one row of the
// conversation list.
package io.rong.imkit.model;

import io.rong.imlib.model.Conversation;

public class UIConversation {

    public enum UnreadRemindType {
        REMIND_ONLY
    }

    private Conversation.ConversationType conversationType;
    private String uIConversationTitle;

    public Conversation.ConversationType getConversationType() {
        return conversationType;
    }

    public String getUIConversationTitle() {
        return uIConversationTitle;
    }

    /** The stand-in's rows show no unread marks, so the type is not kept. */
    public void setUnreadType(UnreadRemindType type) {
    }
}
