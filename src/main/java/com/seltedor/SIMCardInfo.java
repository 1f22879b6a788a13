/*
 * Reads SIM and line details from the telephony service and maps IMSI or per-slot operator codes
 * to the MOBILE, UNICOM or TELECOM constants or to Chinese labels. The IMSI and ICCID are read
 * once in the constructor, so later SIM changes are not seen, while phone numbers are fetched
 * again on each call. getProvidersName, getProvidersNameZh and getOperatorBySlot each repeat the
 * same code table, so a change to it has to be made in all three.
 */
package com.seltedor;

import android.content.Context;
import android.telephony.TelephonyManager;

public class SIMCardInfo {

    private TelephonyManager telephonyManager;
    private String IMSI = "";
    private String ICCID = "";

    public static final String UNICOM = "Unicom";
    public static final String MOBILE = "Mobile";
    public static final String TELECOM = "Telecom";

    public SIMCardInfo(Context context) {
        telephonyManager = (TelephonyManager) context
                .getSystemService(Context.TELEPHONY_SERVICE);

        // IMSI can stay null here. Both provider-name methods check for that before matching
        // prefixes.
        IMSI = telephonyManager.getSubscriberId();

        ICCID = telephonyManager.getSimSerialNumber();
        // Unlike IMSI, a null ICCID is turned into "", so getICCID never returns null.
        if(ICCID == null)
        {
        	ICCID = "";
        }
    }

    public String getImsi() {
        System.out.println("IMSI=" + IMSI);
        return IMSI;
    }

    public String getNativePhoneNumber() {
        String NativePhoneNumber = telephonyManager.getLine1Number();
        if (NativePhoneNumber == null) {
            NativePhoneNumber = "";
        }
        return NativePhoneNumber;
    }
    
    public String getICCID() 
    {
        return ICCID;
    }

    /**
     * A null number gives "", as getNativePhoneNumber does, and otherwise only a leading "+86" is
     * stripped, e.g. "+86123" becomes "123".
     */
    public String getNativePhoneNumberNo86() {
        String number = telephonyManager.getLine1Number();
        if (number == null) {
            return "";
        }
        if (number.startsWith("+86")) {
            return number.substring(3);
        } else {
            return number;
        }
    }

    public String getProvidersName() {
        String providersName = "";
        System.out.println("IMSI:   " + IMSI);
        if (IMSI == null) {
            return "";
        }

        // Matches on the first five digits of the IMSI. An IMSI with none of the listed prefixes
        // gives "".
        if (IMSI.startsWith("46000") || IMSI.startsWith("46002")
                || IMSI.startsWith("46007")) {
            providersName = MOBILE;
        } else if (IMSI.startsWith("46001") || IMSI.startsWith("46006")) {
            providersName = UNICOM;
        } else if (IMSI.startsWith("46003") || IMSI.startsWith("46005")
                || IMSI.startsWith("46011")) {
            providersName = TELECOM;
        }
        return providersName;
    }
    
    public String getProvidersNameZh() {
    	String providersName = "";
    	if (IMSI == null) {
    		// A null IMSI gives this fixed "unknown operator" label, whereas an IMSI with no
    		// listed prefix gives "".
    		return "未知运营商";
    	}
    	
    	if (IMSI.startsWith("46000") || IMSI.startsWith("46002")
    			|| IMSI.startsWith("46007")) {
    		providersName = "移动";
    	} else if (IMSI.startsWith("46001") || IMSI.startsWith("46006")) {
    		providersName = "联通";
    	} else if (IMSI.startsWith("46003") || IMSI.startsWith("46005")
    			|| IMSI.startsWith("46011")) {
    		providersName = "电信";
    	}
    	return providersName;
    }

    /**
     * @param slotId
     *                SIM 卡槽
     */
    public String getOperatorBySlot(Context context, int slotId) {
        TelephonyManager tm = (TelephonyManager) context
                .getSystemService(Context.TELEPHONY_SERVICE);
        String operator = null;
        // The method is looked up by name at run time. If the device lacks it, the exception is
        // printed and null is returned.
        try {
            // getSimOperatorGemini 不是公开 api，只能使用反射去调用
            Object object = Class.forName("android.telephony.TelephonyManager")
                    .getMethod("getSimOperatorGemini", int.class)
                    .invoke(tm, slotId);
            // A null result leaves operator null, which differs from the "" given for an unknown
            // code.
            if (object != null) {
                operator = object.toString();
                // The codes match getProvidersName, and an unknown code gives an empty string.
                if(operator.equals("46000") || operator.equals("46002") || operator.equals("46007")) {
                    operator = MOBILE;
                }  else if (operator.equals("46001") || operator.equals("46006")) {
                    operator = UNICOM;
                } else if (operator.equals("46003") || operator.equals("46005") || operator.equals("46011")) {
                    operator = TELECOM;
                } else{
                    operator = "";
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return operator;
    }
}
