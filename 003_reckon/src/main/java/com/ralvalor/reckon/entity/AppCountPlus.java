/*
 * Request body for the appCountPlus call. It has only setters because Gson serializes the private
 * fields directly.
 */
package com.ralvalor.reckon.entity;

/**
 * 应用使用次数加一
 */
public class AppCountPlus {
    private String deviceId;
    private String personId;
    private String appId;

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public void setPersonId(String personId) {
        this.personId = personId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }
}
