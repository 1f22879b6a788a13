package com.seltedor.simplesdk.bean;

/**
 * WeChat's answer to a token or refresh request.
 */
public class WXAuthBean {
    public String access_token;
    public long expires_in;
    public String refresh_token;
    public String openid;
    public String scope;
    public int errcode;
    public String errmsg;
}
