/*
 * Declares the counting module's ID requests and state reports. Each returns an Observable of the
 * server's Response, so nothing is sent until a caller subscribes.
 */
package com.ralvalor.reckon.model;

import com.ralvalor.reckon.entity.Response;

import io.reactivex.Observable;

/**
 * 计数模块model
 */
public interface ReckonModel {

    Observable<Response> getRemoteDeviceID();

    Observable<Response> getRemoteAppID();

    Observable<Response> reportAppState(String state);

    Observable<Response> reportDeviceState();

    Observable<Response> reportAppResUsed();

    Observable<Response> reportAppUseCount();
}
