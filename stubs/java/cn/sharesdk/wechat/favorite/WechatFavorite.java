// Stand-in for ShareSDK's platform class cn.sharesdk.wechat.favorite.WechatFavorite (not served here): its NAME constant.
package cn.sharesdk.wechat.favorite;

public final class WechatFavorite {
    public static final String NAME = "WechatFavorite";
}
