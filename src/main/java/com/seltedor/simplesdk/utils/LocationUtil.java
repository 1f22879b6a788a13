package com.seltedor.simplesdk.utils;

import android.content.Context;
import android.os.CountDownTimer;
import android.text.TextUtils;
import android.util.Log;

import com.baidu.location.BDAbstractLocationListener;
import com.baidu.location.BDLocation;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.mapapi.SDKInitializer;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.utils.DistanceUtil;

/**
 * Baidu location wrapper with all state static. init must be called before startLocation. All
 * fields are null until the first result arrives.
 */
public class LocationUtil {

    private static String TAG = "LocationUtil";

    private static Context context;
    private static GetLocationListener getLocationListener;
    // 省
    private static String province;
    // 市
    private static String city;
    // 区/县
    private static String district;
    // 纬度
    private static String latitude;
    //  经度
    private static String longitude;
    // 定位的地址
    private static String addrStr;

    private static LocationClient locationClient;

    /**
     * The context is stored as given, so passing an activity keeps it referenced.
     */
    public static void init(Context activity) {
        context = activity;
        SDKInitializer.initialize(activity);
    }

    /**
     * 开始定位
     */
    public static void startLocation() {
        // Coordinates come back as bd09ll. scanSpan 0 gives one fix per start, and repeats come
        // from the timer below. Every call stops the previous client, then creates a new client
        // and registers a new listener.
        LocationClientOption mOption = new LocationClientOption();
        // 设置定位模式，默认高精度
        mOption.setLocationMode(LocationClientOption.LocationMode.Hight_Accuracy);

        // 设置返回经纬度坐标类型，默认gcj02
        mOption.setCoorType("bd09ll");

        // 设置发起定位请求的间隔，int类型，单位ms 如果设置为0，则代表单次定位，即仅定位一次，默认为0
        mOption.setScanSpan(0);
        // 设置是否需要地址信息
        mOption.setIsNeedAddress(true);

        // 设置定位结果是否包含位置语义化结果，可以在BDLocation.getLocationDescribe里得到
        mOption.setIsNeedLocationDescribe(true);

        // 设置是否需要设备方向结果
        mOption.setNeedDeviceDirect(false);

        // 设置是否当GPS有效时按照1S1次频率输出GPS结果
        mOption.setLocationNotify(false);

        // 设置是否在stop的时候杀死这个进程，默认（建议）不杀死，即setIgnoreKillProcess(true)
        mOption.setIgnoreKillProcess(true);

        // 设置定位结果是否包含位置语义化结果
        mOption.setIsNeedLocationDescribe(true);

        // 设置是否需要POI结果，可以在BDLocation.getPoiList里得到
        mOption.setIsNeedLocationPoiList(true);

        // 设置是否忽略缓存异常
        mOption.SetIgnoreCacheException(false);

        stopLocation();
        //初始化LocationClient类
        final LocationClient client = new LocationClient(context);
        locationClient = client;
        //设置定位参数
        locationClient.setLocOption(mOption);
        //注册监听函数
        locationClient.registerLocationListener(new BDAbstractLocationListener() {
            @Override
            public void onReceiveLocation(BDLocation location) {

                Log.i(TAG, "onReceiveLocation");
                // 省
                province = location.getProvince();
                // 市
                city = location.getCity();
                // 区/县
                district = location.getDistrict();
                // 纬度
                latitude = location.getLatitude() + "";
                //  经度
                longitude = location.getLongitude() + "";
                Log.i(TAG, "loc="+latitude+","+longitude );
                // 定位的地址
                addrStr = location.getAddrStr() + "";
                // Success is judged only by a non-null province. addrStr is always a string: a
                // null address becomes "null".
                if (province != null) {
                    Log.i(TAG, "定位成功：province=" + province + ",city=" + city + ",latitude=" + latitude + ",longitude=" + longitude);
                    Log.i(TAG, "loc="+location.getAddrStr());
                    if(getLocationListener!=null){
                        getLocationListener.onSuccess(longitude+","+latitude);
                    }
                    // On success the listener unregisters itself and its client stops. On failure
                    // both stay active, and district and addrStr keep their values.
                    client.unRegisterLocationListener(this);
                    client.stop();
                } else {
                    province = "";
                    city = "";
                    latitude = "";
                    longitude = "";
                    Log.i(TAG, "定位失败：province=" + province + ",city=" + city + ",latitude=" + latitude + ",longitude=" + longitude);
                    if(getLocationListener!=null){
                        getLocationListener.onFail("定位失败");
                    }
                }

                // 10分钟后重新定位
                new CountDownTimer(1000 * 600, 1000) {
                    // The timer starts after every result, success or failure, and runs 1000 * 600
                    // = 600000 ms (10 min) with 1 s ticks. A tick that finds locationClient null
                    // cancels it; otherwise onFinish calls startLocation again.
                    @Override
                    public void onTick(long millisUntilFinished) {
                        if (locationClient == null) {
                            cancel();
                        }
                    }

                    @Override
                    public void onFinish() {
                        if (locationClient == null) {
                            return;
                        }
                        startLocation();
                    }
                }.start();
            }
        });
        //开始定位
        locationClient.start();
        Log.i(TAG, "定位开始..." );

    }

    /**
     * 停止定位
     */
    public static void stopLocation() {
        // Stops the client and drops the reference. A pending restart timer then cancels on its
        // next tick or returns early from onFinish.
        if (locationClient != null) {
            locationClient.stop();
            locationClient = null;
        }
    }

    /**
     * 获取省份，格式：xx省\xx自治区\xx市\xx特别行政区
     *
     * @return 省份
     */
    public static String getLocalProvince() {
        return province;
    }

    /**
     * 获取区域,格式：xx市\xx州\xx盟
     *
     * @return 城市
     */
    public static String getLocalCity() {
        return city;
    }

    /**
     * 获取区县,格式：xx区\xx县
     *
     * @return 区县
     */
    public static String getDistrict() {
        return district;
    }

    /**
     * 获取地址
     *
     * @return 省市
     */
    public static String getLocation() {
        // Before the first result both parts are null, giving "nullnull".
        return province + city;
    }

    /**
     * 获取纬度，格式：39.912532 *天安门
     *
     * @return 纬度
     */
    public static String getLatitude() {
        return latitude;
    }

    /**
     * 获取经度，格式：116.394665 *天安门
     *
     * @return 经度
     */
    public static String getLongitude() {
        return longitude;
    }

    /**
     * 获取经纬度，格式:经度,纬度
     *
     * @return 经纬度
     */
    public static String getLongitudeLatitude() {
        // Likewise returns "null,null" before the first result.
        return longitude + "," + latitude;
    }

    public interface GetLocationListener {
        void onSuccess(String res);

        void onFail(String errMsg);
    }

    /**
     * 第一次获取定位可能较慢，这个方法需要在定位成功后回调
     *
     * @param getLocationListener
     */
    public static void getLongitudeLatitude(GetLocationListener getLocationListener) {
        LocationUtil.getLocationListener = getLocationListener;

        // TextUtils.isEmpty treats null as empty, so nothing is reported before the first fix.
        // After one, the listener must be non-null.
        if (!TextUtils.isEmpty(latitude)) {
            LocationUtil.getLocationListener.onSuccess(longitude + "," + latitude);
        }
    }

    /**
     * 获取定位到的地址
     *
     * @return 定位到的地址
     */
    public static String getAddrStr() {
        return addrStr;
    }


    /**
     * 计算经纬度两点间距离
     *
     * @param lat1 当前纬度
     * @param lng1 当前经度
     * @param lat2 远处某个点的纬度
     * @param lng2 远处某个点的经度
     * @return 距离，单位 ：米
     */
    public static double calculateLineDistance(Double lat1, Double lng1, Double lat2, Double lng2) {
        // Distance in metres. A null argument throws on unboxing.
        return DistanceUtil.getDistance(new LatLng(lat1, lng1), new LatLng(lat2, lng2));
    }
}
