// Stand-in for ShareSDK's platform class cn.sharesdk.sina.weibo.SinaWeibo (not served here): its NAME constant.
package cn.sharesdk.sina.weibo;

public final class SinaWeibo {
    public static final String NAME = "SinaWeibo";
}
