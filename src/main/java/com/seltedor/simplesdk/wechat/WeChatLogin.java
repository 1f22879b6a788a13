/*
 * Runs WeChat OAuth login for the app through static state shared by all callers. init stores the
 * app id and secret, loads the cached token fields from DataManager and registers the WeChat API;
 * it must run before login, which reads that cache directly. login either reports a cached token,
 * asks the server for a refreshed one, or starts WeChatLoginActivity, which calls wxAuth; the
 * SendAuth response comes back through wxCallback. An accepted auth code is exchanged by getToken,
 * and both getToken and refreshToken save the response with setLoginCache and report through the
 * one stored listener, which each login call replaces.
 */
package com.seltedor.simplesdk.wechat;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import com.seltedor.simplesdk.SimpleSDK;
import com.seltedor.simplesdk.bean.WXAuthBean;
import com.seltedor.simplesdk.utils.DataManager;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.yolanda.nohttp.NoHttp;
import com.yolanda.nohttp.rest.OnResponseListener;
import com.yolanda.nohttp.rest.Request;
import com.yolanda.nohttp.rest.Response;

import java.math.BigInteger;
import java.security.SecureRandom;

import org.json.JSONObject;

/**
 * 微信登陆SDK，实现登陆相关操作
 *
 */
public class WeChatLogin {

	private static String TAG = "WeChatLogin";
	
	/**
	 * Set by init and placed in the token and refresh request URLs.
	 */
	public static String APP_ID = "";
	/**
	 * Only the three-argument init sets this; getToken sends it with the code exchange.
	 */
	public static String APP_SECRET = "";
	
	/**
	 * Created by loadLoginCache during init and then updated in place by setLoginCache, so login
	 * depends on init having run.
	 */
	private static LoginCache loginCache;
    private static DataManager dataManager;
    private static Context gameContext;
    /**
     * Replaced on every login call; each asynchronous path reports to whichever listener was
     * stored last.
     */
    private static WeChatLoginListener listener;
    /**
     * Set true by WeChatLoginActivity before it calls wxAuth, and read in its onResume to detect a
     * return from WeChat with no result.
     */
    private static boolean isAuthing;// 是否正在微信认证
    /**
     * Holds the random value from the latest wxAuth; wxCallback reads and clears it, so each
     * response is compared against one request only.
     */
    private static String authState;// 当前授权请求的state参数
    
    
    //本地缓存key名称
    public interface WechatDataKey {
    	static final String TOKEN = "wx_token";
    	static final String OPENID = "wx_openid";
    	static final String EXSPIRES_TIME = "wx_expires_time";
    	static final String REFRESH_TOKEN = "wx_refresh_token";
    	static final String RT_EXSPIRES_TIME = "wx_rt_expires_time";
    }
    /**
     * 微信登陆回调接口
     */
    public interface WeChatLoginListener {
        void onSuccess(String token, String openid);
        void onFail(String msg);
    }
    
    /**
     * 初始化
     * @param context 上下文
     * @param wxAPPID 在微信平台注册的APPID
     * @param wxSecret 在微信平台注册的Secret
     */
    public static void init(Context context,String wxAPPID, String wxSecret){
    	APP_ID = wxAPPID;
    	APP_SECRET = wxSecret;
    	gameContext = context;
    	
    	dataManager = DataManager.getInstance(context);
    	
    	loadLoginCache();
    	
    	regToWx(context);
    }
    
    /**
     * 初始化
     * @param context 上下文
     * @param wxAPPID 在微信平台注册的APPID
     */
    public static void init(Context context,String wxAPPID){
    	APP_ID = wxAPPID;
    	gameContext = context;
    	
    	dataManager = DataManager.getInstance(context);
    	
    	loadLoginCache();
    	
    	regToWx(context);
    }
    
    /**
     * 读取登录相关参数
     */
    private static void loadLoginCache(){
    	loginCache = new LoginCache();
    	loginCache.token = dataManager.getString(WechatDataKey.TOKEN, "");
		loginCache.openid = dataManager.getString(WechatDataKey.OPENID, "");
		loginCache.expiresTime = dataManager.getLong(WechatDataKey.EXSPIRES_TIME, 0);
		loginCache.refreshToken = dataManager.getString(WechatDataKey.REFRESH_TOKEN, "");
		loginCache.rtExpiresTime = dataManager.getLong(WechatDataKey.RT_EXSPIRES_TIME, 0);
		Log.i(TAG, "loginCache:openid="+loginCache.openid);
    }

    /**
     * 保存登录相关参数
     * @param data
     */
    private static void setLoginCache(WXAuthBean data){
    	loginCache.token = data.access_token;
        loginCache.openid = data.openid;
        loginCache.refreshToken = data.refresh_token;
        loginCache.expiresTime = System.currentTimeMillis()/1000 + data.expires_in; // 令牌过期时间（秒）
        // 2505600 s is 29 × 86400, counted from the moment of saving rather than taken from the
        // server response.
        loginCache.rtExpiresTime = System.currentTimeMillis()/1000 + 2505600; // 刷新令牌约29天后过期
        
        dataManager.saveString(WechatDataKey.TOKEN, loginCache.token);
        dataManager.saveString(WechatDataKey.OPENID, loginCache.openid);
        dataManager.saveString(WechatDataKey.REFRESH_TOKEN, loginCache.refreshToken);
        dataManager.saveLong(WechatDataKey.EXSPIRES_TIME, loginCache.expiresTime);
        dataManager.saveLong(WechatDataKey.RT_EXSPIRES_TIME, loginCache.rtExpiresTime);
        dataManager.asyncCommit();
    }
    
    /**
     * 检查令牌是否未过期
     * @return 未过期返回true，否则false
     */
    private static boolean tokenIsValid(){
    	Log.d(TAG, "tokenIsValid:expTime="+loginCache.expiresTime+", SystemTime="+System.currentTimeMillis()/1000);
    	// 5分钟提前量
    	if(loginCache.expiresTime - System.currentTimeMillis()/1000 > 300){
    		return true;
    	}
    	return false;
    }
    
    /**
     * 检查更新令牌是否已过期
     * @return
     */
    private static boolean refreshTokenIsValid(){
    	Log.d(TAG, "tokenIsValid:rtexpTime="+loginCache.rtExpiresTime+", SystemTime="+System.currentTimeMillis()/1000);
    	if(loginCache.rtExpiresTime - System.currentTimeMillis()/1000 > 0){
    		return true;
    	}
    	return false;
    }
    
    
    /**
     * Created by regToWx during init; wxAuth sends through it, so it must not be used before init.
     */
    public static IWXAPI api;//微信api

    /**
     * 向微信注册
     * @param context
     */
    private static void regToWx(Context context) {
        api = WXAPIFactory.createWXAPI(context.getApplicationContext(), APP_ID, true);//获取微信api
        api.registerApp(APP_ID);//注册
    }

    /**
     * 登陆
     * @param listener 回调接口
     */
    public static void login(Activity activity, boolean forceAuth, WeChatLoginListener listener) {
        WeChatLogin.listener = listener;
        if (forceAuth){
        	reAuth(activity);
        }else{
        	// An empty refresh token, such as the "" default on first run, or one past its expiry
        	// always leads to a full user authorization.
        	if (TextUtils.isEmpty(loginCache.refreshToken) || !refreshTokenIsValid()) {
                reAuth(activity);
            } else if(tokenIsValid()) {
                listener.onSuccess(loginCache.token, loginCache.openid);
            } else {
                refreshToken();
            }
        }
    }

    /**
     * 在token不能用时重新获取授权，需要用户重新授权
     * @param activity
     */
    private static void reAuth(Activity activity) {
    	Intent intent = new Intent(activity, WeChatLoginActivity.class);
    	activity.startActivity(intent);
    }
    
    /**
     * 调用微信接口，弹出微信授权框
     */
    public static void wxAuth() {
    	SendAuth.Req req = new SendAuth.Req();
    	req.scope = "snsapi_userinfo";
    	authState = new BigInteger(130, new SecureRandom()).toString(32);
    	req.state = authState;//生成唯一参数，防止恶意捕获攻击
    	api.sendReq(req);//调用微信授权
    }
    
    /**
     * The intermediate activity is finished first, whatever the result. authState is cleared
     * before it is compared, so a second or replayed response finds null and is reported as a
     * failure. Only ERR_OK with a matching state goes on to getToken.
     */
    public static void wxCallback(SendAuth.Resp resp){
    	Log.i(TAG, "wxCallback:"+resp.errStr);
        if(loginActivity != null){
        	loginActivity.finish();
        }
        String expectedState = authState;
        authState = null;
    	if (resp.errCode == BaseResp.ErrCode.ERR_OK) { // 授权成功
    		// Even with ERR_OK, a missing or different state reports failure and no token
    		// request is made.
    		if (expectedState == null || !expectedState.equals(resp.state)) {
    			if (listener != null) {
    				listener.onFail("微信授权失败");
    			}
    			return;
    		}
    		getToken(resp.code);//获取令牌
        }else if(resp.errCode == BaseResp.ErrCode.ERR_USER_CANCEL) { // 用户取消
        	if (listener != null) {
        		listener.onFail("取消微信授权");
        	}
        } else {
        	if (listener != null) {
                listener.onFail(resp.errStr);
            }
        }
    }
    
    /**
     *微信获取令牌token
     * @param code 验证码
     */
    private static void getToken(String code) {
    	String url = "https://api.weixin.qq.com/sns/oauth2/access_token?appid=" + APP_ID + "&secret=" + APP_SECRET
                + "&code=" + code + "&grant_type=authorization_code";
    	
    	Log.i(TAG, "getToken:appid=" + APP_ID);
        Request request = NoHttp.createJsonObjectRequest(url);

        NoHttp.newRequestQueue().add(16, request, new OnResponseListener<JSONObject>() {
            @Override
            public void onFailed(int what, String url, Object tag, Exception exception, int responseCode, long networkMillis) {
                Log.d(TAG, "getToken,网络错误:" + exception.toString());
                if (listener != null) {
                	listener.onFail("网络错误");
                }
                loginActivity.finish();
            }
            
            @Override
        	public void onStart(int what) {
            	SimpleSDK.showProgress(gameContext, "获取授权信息...", null);
        	}

	        @Override
	        public void onFinish(int what) {
	        	SimpleSDK.closeProgress();
	        }

            @Override
            public void onSucceed(int what, Response<JSONObject> response) {
                // A response with errcode is passed to onFail with its errmsg. Otherwise the data
                // is saved before onSuccess is called, so the listener runs after the cache
                // already holds the new token.
                WXAuthBean data = new WXAuthBean();
                JSONObject json = response.get();
                try{
                	// A present errcode means failure. Otherwise every field is required: a
                	// missing one throws and is reported as a failed authorization.
                	if(json.has("errcode")){ // 认证出错
                		data.errcode = json.getInt("errcode");
                		data.errmsg = json.getString("errmsg");
                		
                		if(listener != null){
                			listener.onFail(data.errmsg);
                		}
                	}else{// 认证正常
                		data.access_token = json.getString("access_token");
                		data.expires_in = json.getLong("expires_in");
                		data.refresh_token = json.getString("refresh_token");
                		data.openid = json.getString("openid");
                		data.scope = json.getString("scope");

                        setLoginCache(data);// 保存获取的有关令牌的信息
                        if (listener != null) {//返回token 和 openid
                            listener.onSuccess(data.access_token, data.openid);
                        }
                	}
                }catch(Exception e){
                	e.printStackTrace();
                	if (listener != null) {
                		listener.onFail("微信授权失败");
                	}
                }
                
            }
        });

        
    }

    /**
     * 刷新或续期access_token的使用期限
     */
    private static void refreshToken() {
    	Request request = NoHttp.createJsonObjectRequest("https://api.weixin.qq.com/sns/oauth2/refresh_token?" +
                "appid=" + APP_ID + "&grant_type=refresh_token&refresh_token=" + loginCache.refreshToken);

        NoHttp.newRequestQueue().add(16, request, new OnResponseListener<JSONObject>() {
            @Override
            public void onFailed(int what, String url, Object tag, Exception exception, int responseCode, long networkMillis) {
                Log.d(TAG, "refreshToken,网络错误:" + exception.toString());
                if (listener != null) {
                	listener.onFail("网络错误");
                }
                if(loginActivity != null){
                	loginActivity.finish();
                }
            }
            
            @Override
            public void onStart(int what) {
            	SimpleSDK.showProgress(gameContext, "获取授权信息...", null);
            }

            @Override
            public void onFinish(int what) {
            	SimpleSDK.closeProgress();
            }

            @Override
            public void onSucceed(int what, Response<JSONObject> response) {
                WXAuthBean data = new WXAuthBean();
                JSONObject json = response.get();
                try{
                	if(json.has("errcode")){ // 认证出错
                		data.errcode = json.getInt("errcode");
                		data.errmsg = json.getString("errmsg");
                		// errcode 40001 或 40030 时需重新获取授权
                		if(data.errcode == 40001 || data.errcode == 40030){ // 重新获取授权
                			// This requires the init context to be an Activity, or the cast
                			// throws and is reported as a failure. The listener is not called
                			// here; the new authorization reports instead.
                			reAuth((Activity) gameContext);
                			return;
                		}
                		if(listener != null){
                			listener.onFail(data.errmsg);
                		}
                	}else{// 认证正常
                		data.access_token = json.getString("access_token");
                		data.expires_in = json.getLong("expires_in");
                		data.refresh_token = json.getString("refresh_token");
                		data.openid = json.getString("openid");
                		data.scope = json.getString("scope");

                        setLoginCache(data);// 保存获取的有关令牌的信息
                        if (listener != null) {//返回token 和 openid
                            listener.onSuccess(data.access_token, data.openid);
                        }
                	}
                }catch(Exception e){
                	e.printStackTrace();
                	if (listener != null) {
                		listener.onFail("微信授权失败");
                	}
                }
                
            }
        });
    }
    
    /**
     * 取消微信授权
     */
    public static void noAuth(){
    	if (listener != null) {
    		listener.onFail("取消微信授权");
    	}
    }
    
    /**
     * 判断是否正在微信认证
     *
     * @return
     */
    public static boolean isAuthing() {
        return isAuthing;
    }
    /**
     * 设置是否微信认证，在认证前调用保存状态
     * @param authing
     */
    public static void setAuthing(boolean authing) {
        isAuthing = authing;
    }
    
    //认证中间页面
    public static WeChatLoginActivity loginActivity;
}
