/*
 * A Retrofit interface: getUserID posts the entries of the map as form fields to the userInfo
 * endpoint and emits the parsed Response.
 */
package com.ralvalor.reckon.api;

import com.ralvalor.reckon.entity.Response;

import io.reactivex.Observable;

import java.util.Map;

import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;

public interface UserApi {
    //获取个人ID
    @FormUrlEncoded
    @POST("userInfo")
    Observable<Response> getUserID(@FieldMap Map<String, String> map);

}
