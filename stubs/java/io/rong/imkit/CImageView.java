// Stand-in for the IM kit's avatar view io.rong.imkit.CImageView (not served here): an ImageView whose
// setAvatar(Uri) loads the picture through Glide.
package io.rong.imkit;

import android.content.Context;
import android.net.Uri;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

import com.bumptech.glide.Glide;

public class CImageView extends AppCompatImageView {

    public CImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAvatar(Uri uri) {
        Glide.with(this).load(uri)
                .placeholder(R.drawable.rc_default_portrait)
                .error(R.drawable.rc_default_portrait)
                .into(this);
    }
}
