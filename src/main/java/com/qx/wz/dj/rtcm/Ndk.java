/*
 * Bridges two native libraries to Java. The static block loads them once, the lazily created
 * singleton sets up native state, and the native methods issue commands. The public on... methods
 * take events and pass each to whichever listener was last set. Each listener field holds one
 * listener, replaced on every setter call. A load failure is kept as text rather than thrown, so
 * callers check getErrors.
 */
package com.qx.wz.dj.rtcm;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class Ndk {

    private static final String TAG = "ndk";
    private static volatile Ndk sNdk;
    /**
     * Null after a successful load; otherwise holds the throwable's text for getErrors to return.
     */
    private static String sErrors=null;
    private QxRtcmListener mRtcmListener;
    private QxActiveAccountListener mActiveListener;
    private QxRtcmPlanQueryListener mPlanQueryListener;

    static {
        // Both loads share one try, so if artcm_jni fails, rtcm is never attempted. Catching
        // Throwable is needed because a failed load raises an Error, not an Exception.
        try {
            System.loadLibrary("artcm_jni");
            System.loadLibrary("rtcm");
            sErrors=null;
        } catch (Throwable e) {
            sErrors=e.toString();
            Log.e(TAG, "artcm_jni.so is not exist,or loadLibrary fail! \n" + e.getMessage());
        }
    }
    /**
     * Private so instances come only from getInstance; objInit therefore runs once for the single
     * shared instance.
     */
    private Ndk(){
        objInit();
    }
    public static Ndk getInstance(){
        // Double-checked locking: the volatile field makes a fully built instance visible to other
        // threads, and the second check stops two threads that both saw null from building two.
        if (sNdk==null){
            synchronized (Ndk.class) {
                if (sNdk==null){
                    sNdk=new Ndk();
                }
            }
        }
        return sNdk;
    }

    public void setRtcmListener(QxRtcmListener listener){
        mRtcmListener=listener;
    }
    public void setActiveListener(QxActiveAccountListener listener){
        mActiveListener=listener;
    }

    public void setPlanQueryListener(QxRtcmPlanQueryListener listener) {
        mPlanQueryListener = listener;
    }

    public String getErrors(){
        return sErrors;
    }

    /**
     * A null array is dropped. Otherwise the bytes from offset 0 up to size are wrapped and handed
     * to the data listener.
     */
    public void onDataChanged(byte[] data, int size) {
        if (data == null) return;

        BLog.d(TAG, "onDataChanged:" + size);
        RtcmSnippet snippet = new RtcmSnippet(data, 0, size);
        mRtcmListener.onRtcmChanged(snippet);
    }

    public void onStatusChanged(int status) {
        BLog.d(TAG, "onStatusChanged:" + status);
        // The second argument passed to the listener is always null here.
        mRtcmListener.onStatusChanged(status, null);
    }

    public void onActiveStatusChanged(int active, String desc) {
        BLog.d(TAG, "onActiveStatusChanged:" + active + " message:" + desc);
        mActiveListener.onActiveAccountChanged(active, desc);
    }

    /**
     * Both overloads deliver a list that holds exactly one plan.
     */
    public void onPlanQueryChanged(QxRtcmPlan rtcmPlan) {
        BLog.d(TAG, "onPlanQueryChanged:");
        List<QxRtcmPlan> planList = new ArrayList<QxRtcmPlan>(1);
        planList.add(rtcmPlan);
        mPlanQueryListener.onRtcmPlanQueryChanged(planList);
    }

    /**
     * Builds a plan from raw values: code becomes the type and desc becomes the time.
     */
    public void onPlanQueryChanged(int code, long desc) {
        BLog.d(TAG, "onPlanQueryChanged:");
        QxRtcmPlan rtcmPlan = new QxRtcmPlan();
        rtcmPlan.setTime(desc);
        rtcmPlan.setType(code);
        List<QxRtcmPlan> planList = new ArrayList<QxRtcmPlan>(1);
        planList.add(rtcmPlan);
        mPlanQueryListener.onRtcmPlanQueryChanged(planList);
    }
    //--jni--------------------------------------------------------------------------------------

    //初始化后成员对象
    public native void objInit();

    //清空缓存
    public native void cleanup();

    //设置数据
    public native void settingConifg(String user_key, String device_type, String host_gsm, String host_gprs);

    //初始化
    public native void init(boolean isLogEnable);

    //设置差分
    public native void setCoordinateSystem(int coordinateSystem);

    //激活用户密钥
    public native void activeAccount(String user_key, String config);

    //开始服务
    public native void start();

    //重启服务
    public native void resume();

    //停止服务
    public native void stop();

    //上传GGA
    public native void sendGga(String gga);

    //获得所有差分数据
    public native QxCoordSysRsp getCoordinateSystem();

    //获得用户密钥信息
    public native QxAccount getAccount();

    //套餐查询
    public native void planQuery();
}
