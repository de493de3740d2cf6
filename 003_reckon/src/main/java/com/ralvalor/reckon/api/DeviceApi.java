package com.ralvalor.reckon.api;

import com.ralvalor.reckon.entity.DeviceInfo;
import com.ralvalor.reckon.entity.DeviceState;
import com.ralvalor.reckon.entity.Response;

import io.reactivex.Observable;

import retrofit2.http.Body;
import retrofit2.http.POST;

/**
 * 设备相关接口，实体以 JSON 提交
 */
public interface DeviceApi {
    //获取设备ID
    @POST("deviceId")
    Observable<Response> getDeviceID(@Body DeviceInfo deviceInfo);

    //上报设备状态
    @POST("deviceState")
    Observable<Response> uploadDeviceState(@Body DeviceState deviceState);
}
