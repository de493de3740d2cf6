/*
 * Builds each reporting call as a lazy RxJava chain. A create step builds one request entity from
 * the stored Context, preferences or device data, and flatMap passes it to an API service from
 * APIManager, whose Observable supplies the Response. Each subscription builds a new entity and
 * sends a new request. Every method shares the Context from the constructor for building entities,
 * reading preferences and looking up APIs.
 */
package com.ralvalor.reckon.model;

import android.content.Context;

import com.ralvalor.reckon.api.APIManager;
import com.ralvalor.reckon.entity.AppCountPlus;
import com.ralvalor.reckon.entity.AppInfo;
import com.ralvalor.reckon.entity.AppResUsed;
import com.ralvalor.reckon.entity.AppState;
import com.ralvalor.reckon.entity.DeviceInfo;
import com.ralvalor.reckon.entity.DeviceState;
import com.ralvalor.reckon.entity.Response;
import com.ralvalor.reckon.function.AppManager;
import com.ralvalor.reckon.function.DeviceManager;
import com.ralvalor.reckon.function.PersonManager;
import com.ralvalor.reckon.share.SharePrefUtil;

import io.reactivex.Observable;

public class ReckonModelImpl implements ReckonModel {

    /**
     * Kept for the object's whole lifetime, because it is read each time a chain is subscribed and
     * not only at construction.
     */
    private Context context;


    /**
     * 构造方法
     */
    public ReckonModelImpl(Context context) {
        this.context = context;
    }

    @Override
    public Observable<Response> getRemoteDeviceID() {
        return Observable.<DeviceInfo>create(e -> {

            //获取DeviceInfo实体
            try {
                // Only this method catches failures while building its entity. The error goes
                // downstream, so flatMap never runs and the subscriber gets onError with no
                // request sent.
                DeviceInfo deviceInfo = DeviceInfo.buildEntity(context);
                e.onNext(deviceInfo);
            } catch (Throwable throwable) {
                e.onError(throwable);
            }
            // After onError has been emitted, RxJava ignores this onComplete, so the error still
            // ends the stream.
            e.onComplete();
        }).flatMap(deviceInfo -> {
            //将DeviceInfo放入requestBody中
            //发出网络请求
            //服务器生成DeviceID并返回
            return APIManager.getInstance(context).getDeviceApiService().getDeviceID(deviceInfo);
        });

    }

    @Override
    public Observable<Response> getRemoteAppID() {
        // Unlike getRemoteDeviceID, an exception from AppInfo.buildEntity is not caught here.
        // Observable.create still catches what the lambda throws and sends it to onError, so
        // subscribers see the failure.
        return Observable.<AppInfo>create(e -> {
            //获取AppInfo实体
            AppInfo appInfo = AppInfo.buildEntity(context);
            e.onNext(appInfo);
            e.onComplete();
        }).flatMap(appInfo -> {
            //将AppInfo放入requestBody中
            //发出网络请求
            //服务器生成AppID并返回
            return APIManager.getInstance(context).getAppInfoApiService().getAppId(appInfo);
        });
    }

    @Override
    public Observable<Response> reportAppState(String state) {
        return Observable.<AppState>create(e -> {
            //获取APPstate实体
            AppState appState = new AppState();
            // Each ID is read from shared preferences with a null default. If a key has not been
            // stored yet, the request carries a null field instead of failing.
            appState.setPersonId(SharePrefUtil.getString(context, "person_id", null));
            appState.setDeviceId(SharePrefUtil.getString(context, "device_id", null));
            appState.setAppId(SharePrefUtil.getString(context, "app_id", null));

            // The caller's state string is sent unchanged. No check is made on its value.
            appState.setAppState(state);
            e.onNext(appState);
            e.onComplete();
        }).flatMap(appState -> {
            //将状态实体放入requestBody中
            //发出网络请求
            //服务器存储上报的状态

            return APIManager.getInstance(context).getAppInfoApiService().uploadAppInfo(appState);
        });
    }

    @Override
    public Observable<Response> reportDeviceState() {
        return Observable.<DeviceState>create(e -> {
            //获取DeviceState实体
            DeviceState deviceState = DeviceState.buildEntity(context);
            e.onNext(deviceState);
            e.onComplete();
        }).flatMap(deviceState -> {
            //将状态实体放入requestBody中
            //发出网络请求
            //服务器存储上报的状态
            return APIManager.getInstance(context).getDeviceApiService().uploadDeviceState(deviceState);
        });
    }

    @Override
    public Observable<Response> reportAppResUsed() {
        return Observable.<AppResUsed>create(e -> {
            //获取AppResUsed实体
            AppResUsed appResUsed = AppResUsed.buildEntity(context);
            e.onNext(appResUsed);
            e.onComplete();
        }).flatMap(appResUsed -> {
            //将状态实体放入requestBody中
            //发出网络请求
            //服务器存储上报的状态
            return APIManager.getInstance(context).getAppInfoApiService().uploadAppResUsed(appResUsed);
        });
    }

    /**
     * 发送APP的某个功能是否被用过
     */
    @Override
    public Observable<Response> reportAppUseCount() {
        // The IDs come from the manager helpers instead of the preference keys that reportAppState
        // reads directly. If the two sources disagree, the two reports can carry different IDs.
        return Observable.<AppCountPlus>create(e -> {
            //获取AppCountPlus实体
            AppCountPlus appCountPlus = new AppCountPlus();
            appCountPlus.setDeviceId(DeviceManager.getLocalDeviceID(context));
            appCountPlus.setPersonId(PersonManager.getLocalPersonID(context));
            appCountPlus.setAppId(AppManager.getLocalAppID(context));
            // Emits exactly one entity and then completes, so flatMap makes a single appCountPlus
            // request for each subscription.
            e.onNext(appCountPlus);
            e.onComplete();
        }).flatMap(appCountPlus -> {
            //将状态实体放入requestBody中
            //发出网络请求
            //服务器存储上报的状态
            return APIManager.getInstance(context).getAppInfoApiService().appCountPlus(appCountPlus);
        });
    }
}
