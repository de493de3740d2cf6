package com.ralvalor.reckon.model;

import com.ralvalor.reckon.entity.Response;

import io.reactivex.Observable;

/**
 * 计数模块model
 */
public interface ReckonModel {

    Observable<Response> getRemoteDeviceID();

    Observable<Response> getRemoteAppID();

    /**
     * reportTime is sent as the state value of the uploaded record.
     */
    Observable<Response> reportAppState(String reportTime);

    Observable<Response> reportDeviceState();

    Observable<Response> reportAppResUsed();

    Observable<Response> reportAppUseCount();
}
