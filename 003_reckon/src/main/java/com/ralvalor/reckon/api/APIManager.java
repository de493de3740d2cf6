/*
 * Holds one Retrofit client for the current server address and hands out typed service proxies
 * built from it. Every getInstance call reads the address again and rebuilds the shared client
 * only when the address differs from the one this instance was built with. Proxies obtained
 * earlier keep pointing at the old address.
 */
package com.ralvalor.reckon.api;

import android.content.Context;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * 网络接口管理，服务器地址取自 Constants.getServerAddress，地址改变后下一次 getInstance 生效
 */
public class APIManager {
    private static APIManager instance;
    private final String serverAddress;
    private final Retrofit retrofit;

    private APIManager(String serverAddress) {
        this.serverAddress = serverAddress;
        // Retrofit's baseUrl must end with a slash, and the addresses checked in ManagerTest do.
        // The Gson and RxJava2 factories let the interfaces take entity bodies and return
        // Observable<Response>.
        retrofit = new Retrofit.Builder()
                .baseUrl(serverAddress)
                .addConverterFactory(GsonConverterFactory.create())
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .build();
    }

    public static synchronized APIManager getInstance(Context context) {
        String serverAddress = Constants.getServerAddress(context);
        // The comparison uses equals, so saving a new port (9000 to 9001) gives a new client on
        // the next call. Because the method is synchronized, two threads cannot build the client
        // at once.
        if (instance == null || !instance.serverAddress.equals(serverAddress)) {
            instance = new APIManager(serverAddress);
        }
        return instance;
    }

    public DeviceApi getDeviceApiService() {
        return retrofit.create(DeviceApi.class);
    }

    public AppInfoApi getAppInfoApiService() {
        return retrofit.create(AppInfoApi.class);
    }

    public UserApi getUserApiService() {
        return retrofit.create(UserApi.class);
    }
}
