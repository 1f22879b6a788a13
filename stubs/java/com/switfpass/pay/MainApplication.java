/*
 * Stand-in for the SwiftPass pay plug-in (not served; the pay service is not rebuilt here).
 */
package com.switfpass.pay;

public class MainApplication {
    public static final String WX_APP_TYPE = "pay.weixin.app";
}
