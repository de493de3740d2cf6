package com.ralvalor.reckon.api;

import com.ralvalor.reckon.entity.AppCountPlus;
import com.ralvalor.reckon.entity.AppInfo;
import com.ralvalor.reckon.entity.AppResUsed;
import com.ralvalor.reckon.entity.AppState;
import com.ralvalor.reckon.entity.Response;

import io.reactivex.Observable;

import retrofit2.http.Body;
import retrofit2.http.POST;

/**
 * 应用相关接口，实体以 JSON 提交
 */
public interface AppInfoApi {
    //获取应用ID
    @POST("appId")
    Observable<Response> getAppId(@Body AppInfo appInfo);

    //上报应用运行状态
    @POST("appState")
    Observable<Response> uploadAppInfo(@Body AppState appState);

    //上报应用占用资源
    @POST("appResUsed")
    Observable<Response> uploadAppResUsed(@Body AppResUsed appResUsed);

    //应用使用次数+1
    @POST("appCountPlus")
    Observable<Response> appCountPlus(@Body AppCountPlus appCountPlus);
}
