/*
 * Mutable holder for one login's tokens, openid and expiry times, filled and persisted by
 * WeChatLogin.
 */
package com.seltedor.simplesdk.wechat;

public class LoginCache {

	public String token;
	public String openid;
	public long expiresTime;
	public String refreshToken;
	public long rtExpiresTime;
	
	@Override
	public String toString() {
		return "token="+token+",openid="+openid;
	}
}
