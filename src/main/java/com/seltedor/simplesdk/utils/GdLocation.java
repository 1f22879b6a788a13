/*
 * Wraps an AMap location client as a lazily created singleton that keeps the latest fix in string
 * fields. init must supply a context before the first get, because the constructor builds the
 * client from mContext. After startLocation, the client delivers updates every two seconds. The
 * callback overwrites the region, coordinate and address fields, pushes "longitude,latitude" to
 * the registered listener, and stops the client after a GPS or Wi-Fi fix. The getters read those
 * fields at any time. They return empty strings until a fix arrives, and an error clears province,
 * city and the coordinates.
 */
package com.seltedor.simplesdk.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.text.TextUtils;
import android.util.Log;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.location.CoordinateConverter;
import com.amap.api.location.DPoint;

import java.text.SimpleDateFormat;
import java.util.Date;

public class GdLocation {

    private static GdLocation instance=null;
    private String TAG  = "GdLocation";
    /**
     * Read on every successful or failed update, so it keeps receiving callbacks until it is
     * replaced.
     */
    private GetLocationListener getLocationListener;
    /**
     * Static and set by init before any instance exists, because the constructor reads it.
     */
    private static Context mContext;
    //省
    private String province = "";
    //市
    private String city = "";
    // 区/县
    private String district = "";
    // 纬度
    private String latitude = "";
    // 经度
    private String longitude = "";
    // 定位的地址
    private String addrStr = "";

    //声明AMapLocationClient类对象
    private AMapLocationClient mLocationClient = null;
    //声明AMapLocationClientOption对象
    private AMapLocationClientOption mLocationOption = null;

    /**
     * 定位监听
     */
    private AMapLocationListener mAMapLocationListener = new AMapLocationListener() {
        @Override
        public void onLocationChanged(AMapLocation amapLocation) {
            Log.d(TAG, "onLocationChanged");
            // A null location is ignored without notifying the listener.
            if (null != amapLocation) {
                // Updates keep arriving every 2 s until a GPS or Wi-Fi fix stops the client. Other
                // types still refresh the fields and notify the listener.
                if (amapLocation.getErrorCode() == AMapLocation.LOCATION_SUCCESS) {
                    //定位成功回调信息，设置相关消息
                    //获取定位类型
                    int locationType = amapLocation.getLocationType();

                    // 1：GPS定位，5：WIFI定位
                    if(locationType == AMapLocation.LOCATION_TYPE_GPS || locationType == AMapLocation.LOCATION_TYPE_WIFI){
                        // 定位成功
                        stopLocation();
                    }
                    //获取从地址返回的纬度
                    latitude  = amapLocation.getLatitude()+"";
                    //获取从地址返回的经度
                    longitude = amapLocation.getLongitude()+"";
                    //获取定位精度
                    float acc = amapLocation.getAccuracy();
                    //获取定位地址
                    addrStr = amapLocation.getAddress();
                    //获取国家
                    String lfrom = amapLocation.getCountry();
                    //获取省份
                    province = amapLocation.getProvince();
                    //获取城市信息
                    city = amapLocation.getCity();
                    //获取区县
                    district = amapLocation.getDistrict();
                    // 获取街道号码
                    String streetNumber = amapLocation.getStreetNum();
                    //获取街道信息
                    String street = amapLocation.getStreet();
                    // 城市编码
                    String cityCode = amapLocation.getCityCode();
                    // 地区编码
                    String adCode = amapLocation.getAdCode();
                    // 获取当前定位点的AOI信息
                    String aoiName = amapLocation.getAoiName();
                    // 获取室内定位的建筑物ID
                    String bId = amapLocation.getBuildingId();
                    // 获取室内定位的楼层
                    String fp = amapLocation.getFloor();
                    // 获取GPS的当前状态
                    int gpsStatus = amapLocation.getGpsAccuracyStatus();

                    //定位时间
                    SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    Date date = new Date(amapLocation.getTime());
                    df.format(date);
                    // Longitude comes first: longitude 116.394665 and latitude 39.912532 give
                    // "116.394665,39.912532".
                    if(getLocationListener!=null){
                        getLocationListener.onSuccess(longitude+","+latitude);
                    }
                    Log.d(TAG,"定位成功：province="+province+",city="+city+",latitude="+latitude+",longitude="+longitude);
                    Log.d(TAG,"loc="+amapLocation.getAddress());
                } else {
                    //显示错误信息ErrCode是错误码，errInfo是错误信息
                    Log.d(TAG,"location Error, ErrCode:"
                            + amapLocation.getErrorCode() + ", errInfo:"
                            + amapLocation.getErrorInfo());
                    // Clears the region and coordinate fields, but district and addrStr keep the
                    // values from the previous fix.
                    province = "";
                    city = "";
                    latitude = "";
                    longitude = "";
                    Log.d(TAG,"定位失败：province="+province+",city="+city+",latitude="+latitude+",longitude="+longitude);
                    // onFail receives the SDK's error text, not the error code.
                    if(getLocationListener!=null){
                        getLocationListener.onFail(amapLocation.getErrorInfo());
                    }
                }
            }
        }
    };

    /**
     * Runs only from get. mContext must already be set by init, otherwise the client is given a
     * null context.
     */
    private GdLocation(){
        //初始化定位
        mLocationClient = new AMapLocationClient(mContext);
        //设置定位回调监听
        mLocationClient.setLocationListener(mAMapLocationListener);
        //初始化AMapLocationClientOption对象
        mLocationOption = new AMapLocationClientOption();

        // 高精度模式
        mLocationOption.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);
        // 设置是否优先返回GPS定位结果
        mLocationOption.setGpsFirst(true);
        // 设置是否只定位一次
        mLocationOption.setOnceLocation(false);
        // 设置是否获取最近3s内精度最高的一次定位结果
        mLocationOption.setOnceLocationLatest(true);
        // 设置定位间隔，单位ms
        mLocationOption.setInterval(2 * 1000);
        // 设置是否返回逆地理地址信息
        mLocationOption.setNeedAddress(true);
        // 设置是否允许模拟位置
        mLocationOption.setMockEnable(true);
        // 设置网络请求的超时时间，单位ms
        mLocationOption.setHttpTimeOut(30 * 1000);
        // 设置是否使用传感器
        mLocationOption.setSensorEnable(false);
        // 设置是否开启WiFi扫描
        mLocationOption.setWifiScan(true);
        // 设置是否使用缓存定位
        mLocationOption.setLocationCacheEnable(true);

        // 使用HTTPS协议请求定位
        AMapLocationClientOption.setLocationProtocol(AMapLocationClientOption.AMapLocationProtocol.HTTPS);

        //设置定位参数
        mLocationClient.setLocationOption(mLocationOption);
    }

    /**
     * Keeps the application context rather than the one passed in. Calling init after get does not
     * change the client that already exists.
     */
    public static void init(Context context) {
        mContext = context.getApplicationContext();
    }

    /**
     * Builds the single instance on the first call. That configures the client but does not start
     * it.
     */
    public static GdLocation get(){
        if(instance==null){
            instance = new GdLocation();
        }
        return instance;
    }
    /**
     * 开始定位
     */
    public void startLocation(){
        // Updates continue until the callback sees a GPS or Wi-Fi fix or stopLocation is called.
        mLocationClient.startLocation();
        Log.d(TAG,"定位开始...");
    }

    /**
     * 停止定位
     */
    public void stopLocation(){
        // Also called from the callback after a GPS or Wi-Fi fix. A later startLocation resumes
        // the updates on the same client.
        mLocationClient.stopLocation();
        Log.d(TAG,"定位停止...");
    }
    /**
     * 获取省份，格式：xx省\xx自治区\xx市\xx特别行政区
     * @return 省份
     */
    public String getLocalProvince() {
        return province;
    }

    /**
     * 获取区域,格式：xx市\xx州\xx盟
     * @return 城市
     */
    public String getLocalCity() {
        return city;
    }

    /**
     * 获取区县,格式：xx区\xx县
     * @return 区县
     */
    public String getDistrict(){
        return district;
    }

    /**
     * 获取地址
     * @return 省市
     */
    public String getLocation() {
        // Plain concatenation with no separator: province "A" and city "B" give "AB".
        return province + city;
    }

    /**
     * 获取纬度，格式：39.912532 *天安门
     * @return 纬度
     */
    public String getLatitude() {
        return latitude;
    }

    /**
     * 获取经度，格式：116.394665 *天安门
     * @return 经度
     */
    public String getLongitude() {
        return longitude;
    }

    /**
     * 获取经纬度，格式:经度,纬度
     * @return 经纬度
     */
    public String getLongitudeLatitude() {
        // Built from the current fields, so before any fix, or after a failed update, it returns
        // just ",".
        return longitude+","+latitude;
    }

    public interface GetLocationListener {
        void onSuccess(String res);

        void onFail(String errMsg);
    }

    /**
     * 第一次获取定位可能较慢，这个方法需要在定位成功后回调
     * @param getLocationListener
     */
    public void getLongitudeLatitude(GetLocationListener getLocationListener) {
        // Replaces any earlier listener, and null clears it. If a fix is already known, it is
        // reported at once and again on later updates.
        this.getLocationListener = getLocationListener;

        // An empty latitude means there is no fix yet or the last update failed. Nothing is
        // reported now, and the listener waits for the next update.
        if(!TextUtils.isEmpty(latitude) && getLocationListener != null){
            this.getLocationListener.onSuccess(longitude+","+latitude);
        }
    }

    /**
     * 获取定位到的地址
     * @return 定位到的地址
     */
    public String getAddrStr() {
        return addrStr;
    }


    // wifi是否已连接
    private boolean isWifiDataEnable(Context context)
            throws Exception {
        ConnectivityManager mConnectivityManager = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // True while Wi-Fi is connected or still connecting.
        return mConnectivityManager
                .getNetworkInfo(ConnectivityManager.TYPE_WIFI).isConnectedOrConnecting();
    }


    /**
     * 计算经纬度两点间距离
     * @param lat1 当前纬度
     * @param lng1 当前经度
     * @param lat2 远处某个点的纬度
     * @param lng2 远处某个点的经度
     * @return 距离，单位 ：米
     */
    public static float calculateLineDistance(Double lat1, Double lng1, Double lat2, Double lng2) {
        // Each point takes latitude first, then longitude. The AMap converter returns the distance
        // in meters as a float.
        return CoordinateConverter.calculateLineDistance(new DPoint(lat1, lng1), new DPoint(lat2, lng2));
    }
}
