// Stand-in for ShareSDK's platform class cn.sharesdk.tencent.qzone.QZone (not served here): its NAME constant.
package cn.sharesdk.tencent.qzone;

public final class QZone {
    public static final String NAME = "QZone";
}
