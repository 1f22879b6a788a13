/*
 * Carries one share request from the caller to a share channel such as WeiboShare, which reads
 * shareType directly and everything else through the getters. The constructor stores each value as
 * given, with no checks, so an empty url or picPath is only caught later by the channel that uses
 * it.
 */
package com.seltedor.simplesdk.bean;

/**
 * What to share and where: shareType 1 an image, 2 a web page; shareWay 1 WeChat session,
 * 2 WeChat timeline, 3 Weibo, 4 Qzone, 5 QQ.
 */
public class ShareParams {
    /**
     * Public and writable, unlike the other fields, and read directly by WeiboShare.share to
     * choose between an image and a web page.
     */
    public int shareType;
    private int shareWay;
    private String title;
    private String desc;
    private String url;
    private String picPath;

    public ShareParams(int shareType, int shareWay, String title, String desc, String url, String picPath) {
        this.shareType = shareType;
        this.shareWay = shareWay;
        this.title = title;
        this.desc = desc;
        this.url = url;
        this.picPath = picPath;
    }

    public int getShareWay() {
        return shareWay;
    }

    public String getTitle() {
        return title;
    }

    public String getDesc() {
        return desc;
    }

    public String getUrl() {
        return url;
    }

    public String getPicPath() {
        return picPath;
    }

    /**
     * WeiboShare logs this text at debug level before each share.
     */
    @Override
    public String toString() {
        return "shareType=" + shareType + ",shareWay=" + shareWay + ",title=" + title + ",desc=" + desc
                + ",url=" + url + ",picPath=" + picPath;
    }
}
