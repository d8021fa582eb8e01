// Stand-in for ShareSDK's OnekeyShare (not served here; the app imports it from this package): the share
// content the app sets, shown through the Android share sheet (ACTION_SEND chooser); what the sheet does
// not show (image, comment, site, hidden platforms, SSO) is not kept.
package com.interactive.sharesdk.onekeyshare;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

public class OnekeyShare {
    private String title;
    private String titleUrl;
    private String text;
    private String url;

    public void disableSSOWhenAuthorize() {
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setTitleUrl(String titleUrl) {
        this.titleUrl = titleUrl;
    }

    public void setText(String text) {
        this.text = text;
    }

    public void setImageUrl(String imageUrl) {
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setComment(String comment) {
    }

    public void setSite(String site) {
    }

    public void setSiteUrl(String siteUrl) {
    }

    public void addHiddenPlatform(String platform) {
    }

    /** Shares the title as subject and the text followed by the url as the message. */
    public void show(Context context) {
        StringBuilder message = new StringBuilder();
        if (!TextUtils.isEmpty(text)) message.append(text);
        String link = !TextUtils.isEmpty(url) ? url : titleUrl;
        if (!TextUtils.isEmpty(link)) {
            if (message.length() > 0) message.append('\n');
            message.append(link);
        }
        Intent send = new Intent(Intent.ACTION_SEND);
        send.setType("text/plain");
        send.putExtra(Intent.EXTRA_SUBJECT, title);
        send.putExtra(Intent.EXTRA_TEXT, message.toString());
        Intent chooser = Intent.createChooser(send, title);
        chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(chooser);
    }
}
