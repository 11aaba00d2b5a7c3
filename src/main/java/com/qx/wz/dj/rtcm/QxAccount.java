/*
 * Holds the account details as plain fields with getters and setters. Version alone has no setter
 * and starts from the interface version constant.
 */
package com.qx.wz.dj.rtcm;

public class QxAccount {
    /**
     * 用户密钥
     */
    private String deviceId;
    /*
     * 设备型号
     */
    private String deviceType;
    /*
     * 服务名称
     */
    private String serviceType;
    /*
     * 过期时间（单位：毫秒）
     */
    private long expire_time;
    /*
     * 链接地址--gsm
     */
    private String dsk;
    /*
     * 链接地址--gprs
     */
    private String dss;
    /**
     * Set at construction from Constant.VERSION, so every instance reports the same value.
     */
    private String version = Constant.VERSION;

    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public String getDeviceType() {
        return deviceType;
    }

    public void setDeviceType(String deviceType) {
        this.deviceType = deviceType;
    }

    public String getServiceType() {
        return serviceType;
    }

    public void setServiceType(String serviceType) {
        this.serviceType = serviceType;
    }

    public long getExpire_time() {
        return expire_time;
    }

    public void setExpire_time(long expire_time) {
        this.expire_time = expire_time;
    }

    public String getDsk() {
        return dsk;
    }

    public void setDsk(String dsk) {
        this.dsk = dsk;
    }

    public String getDss() {
        return dss;
    }

    public void setDss(String dss) {
        this.dss = dss;
    }

    public String getVersion() {
        return version;
    }

    @Override
    public String toString() {
        // Version is left out of this text, so logs show only the six settable fields, with
        // expire_time as its raw number.
        return "deviceId:" + deviceId +
                " deviceType:" + deviceType +
                " serviceType:" + serviceType +
                " expire_time:" + expire_time +
                " dsk:" + dsk +
                " dss:" + dss;
    }
}
