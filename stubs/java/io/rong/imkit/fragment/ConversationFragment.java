// Stand-in for RongCloud IMKit's io.rong.imkit.fragment.ConversationFragment (not served here): the message
// area of a conversation, empty without an IM server.
package io.rong.imkit.fragment;

import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

public class ConversationFragment extends Fragment {
    /** No messages are loaded here, so the conversation Uri is not kept. */
    public void setUri(Uri uri) {
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return new FrameLayout(requireContext());
    }
}
