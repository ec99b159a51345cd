/*
 * Holds a device type code, a content type code, an app key and secret, and a name. The
 * constructors chain so that a single key string fills both appKey and appSecret.
 */
package com.miribex.bean;

import android.support.annotation.NonNull;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class ConfigBean {

    /**
     * SOURCE retention drops these annotations at compile time, so setDeviceType still accepts any
     * int at runtime.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface DeviceType {
    }

    @Retention(RetentionPolicy.SOURCE)
    public @interface ContentType {
    }

    private int deviceType;
    @NonNull
    private String appKey;
    @NonNull
    private String appSecret;
    private int contentType;
    @NonNull
    private String name;


    // Only the no-arg constructor applies these defaults
    public ConfigBean() {
        deviceType = 1;
        contentType = 2;
    }

    /**
     * For example, new ConfigBean("k") reaches the three-argument constructor as (1, "k", "k").
     * That gives deviceType 1, appKey and appSecret both "k", contentType 0 and name null.
     */
    public ConfigBean(String key) {
        this(1, key);
    }

    public ConfigBean(int deviceType, String key) {
        this(deviceType, key, key);
    }

    public ConfigBean(int deviceType, String appKey, String appSecret) {
        this.deviceType = deviceType;
        this.appKey = appKey;
        this.appSecret = appSecret;
    }

    public int getDeviceType() {
        return deviceType;
    }

    public void setDeviceType(@DeviceType int deviceType) {
        this.deviceType = deviceType;
    }

    public int getContentType() {
        return contentType;
    }

    public void setContentType(int contentType) {
        this.contentType = contentType;
    }

    public String getAppKey() {
        return appKey;
    }

    public void setAppKey(String appKey) {
        this.appKey = appKey;
    }

    public String getAppSecret() {
        return appSecret;
    }

    public void setAppSecret(String appSecret) {
        this.appSecret = appSecret;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

}
