/*
 * Request body for the appState call. Setters fill the person, device and app IDs and the state
 * code, which is sent as a string.
 */
package com.ralvalor.reckon.entity;

/**
 * 应用运行状态："1" 开启，"2" 运行中，"3" 停止
 */
public class AppState {
    private String personId;
    private String deviceId;
    private String appId;
    private String appState;

    public void setPersonId(String personId) {
        this.personId = personId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public void setAppState(String appState) {
        this.appState = appState;
    }
}
