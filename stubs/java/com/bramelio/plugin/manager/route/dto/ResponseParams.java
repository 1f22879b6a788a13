/*
 * Stand-in for the pay plug-in's API (not served; the pay service is not rebuilt here).
 */
package com.bramelio.plugin.manager.route.dto;

public class ResponseParams {
    /** "00" paid, "01" failed, "02" cancelled */
    public String respCode;
    public String respMsg;
    public String errorCode;
}
