// Stand-in for RongCloud IMKit's io.rong.imkit.widget.adapter.ConversationListAdapter (not served here):
// a list adapter over UIConversation rows (none arrive without an IM server) with the newView/bindView
// hooks the app overrides.
package io.rong.imkit.widget.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import io.rong.imkit.model.UIConversation;

public class ConversationListAdapter extends BaseAdapter {
    protected final Context mContext;
    /**
     * Nothing here ever adds to this list, so getCount stays 0 and no row is drawn; IMKit's
     * adapter is filled by its fragment with the loaded conversations.
     */
    private final List<UIConversation> mList = new ArrayList<>();

    public ConversationListAdapter(Context context) {
        this.mContext = context;
    }

    @Override
    public int getCount() {
        return mList.size();
    }

    @Override
    public UIConversation getItem(int position) {
        return mList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView != null ? convertView : newView(mContext, position, parent);
        bindView(view, position, getItem(position));
        return view;
    }

    protected View newView(Context context, int position, ViewGroup group) {
        return LayoutInflater.from(context).inflate(android.R.layout.simple_list_item_1, group, false);
    }

    protected void bindView(View v, int position, UIConversation data) {
        ((TextView) v.findViewById(android.R.id.text1)).setText(data.getUIConversationTitle());
    }
}
