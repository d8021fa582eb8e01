// Stand-in for RongCloud IMKit's io.rong.imkit.fragment.ConversationListFragment (not served here): a list
// of conversations (none arrive without an IM server) under the header views the subclass adds.
package io.rong.imkit.fragment;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;

import io.rong.imkit.widget.adapter.ConversationListAdapter;

public class ConversationListFragment extends Fragment {
    private Uri mUri;
    private ConversationListAdapter mAdapter;

    public void setUri(Uri uri) {
        mUri = uri;
    }

    public Uri getUri() {
        return mUri;
    }

    public List<View> onAddHeaderView() {
        return new ArrayList<>();
    }

    public ConversationListAdapter onResolveAdapter(Context context) {
        return new ConversationListAdapter(context);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        ListView listView = new ListView(requireContext());
        listView.setId(android.R.id.list);
        for (View header : onAddHeaderView()) {
            listView.addHeaderView(header);
        }
        // The adapter is handed over empty and nothing ever loads into it, whereas IMKit's
        // fragment fetches the conversations of the types named in its Uri and fills the adapter
        // with them.
        mAdapter = onResolveAdapter(requireContext());
        listView.setAdapter(mAdapter);
        return listView;
    }
}
