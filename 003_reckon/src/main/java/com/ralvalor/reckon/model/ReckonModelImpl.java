/*
 * Implements the reporting calls. Each one builds a request body inside Observable.create and then
 * flatMaps it into the matching Retrofit call from APIManager. Nothing is built or sent until
 * someone subscribes. The body is built on whatever scheduler the subscriber chooses;
 * ReckonService always chooses the io scheduler. Each emitter sends exactly one value and then
 * completes, so each Observable issues one request and yields its Response or an error.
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
import io.reactivex.ObservableOnSubscribe;

public class ReckonModelImpl implements ReckonModel {
    /**
     * Used both to build the request bodies and to look up the APIManager instance on each
     * emission.
     */
    private Context context;

    public ReckonModelImpl(Context context) {
        this.context = context;
    }

    @Override
    public Observable<Response> getRemoteDeviceID() {
        return Observable.create(
                (ObservableOnSubscribe<DeviceInfo>) emitter -> {
                    // Build the body here rather than when the Observable is created, so it
                    // reflects the device at the moment of subscription.
                    DeviceInfo deviceInfo = DeviceInfo.buildEntity(context);
                    emitter.onNext(deviceInfo);
                    emitter.onComplete();
                }
        ).flatMap(value -> APIManager.getInstance(context).getDeviceApiService().getDeviceID(value));
    }

    @Override
    public Observable<Response> getRemoteAppID() {
        return Observable.create(
                (ObservableOnSubscribe<AppInfo>) emitter -> {
                    AppInfo appInfo = AppInfo.buildEntity(context);
                    emitter.onNext(appInfo);
                    emitter.onComplete();
                }
        ).flatMap(value -> APIManager.getInstance(context).getAppInfoApiService().getAppId(value));
    }

    @Override
    public Observable<Response> reportAppState(final String state) {
        return Observable.create(
                (ObservableOnSubscribe<AppState>) emitter -> {
                    AppState appState = new AppState();
                    // The three IDs are read when the Observable is subscribed. Any ID not yet
                    // saved is sent as null.
                    appState.setPersonId(SharePrefUtil.getString(context, "person_id", null));
                    appState.setDeviceId(SharePrefUtil.getString(context, "device_id", null));
                    appState.setAppId(SharePrefUtil.getString(context, "app_id", null));
                    // The state string is passed through unchanged. ReckonService sends 1 when
                    // reporting starts, 2 on each timer tick and 3 when it stops.
                    appState.setAppState(state);
                    emitter.onNext(appState);
                    emitter.onComplete();
                }
        ).flatMap(value -> APIManager.getInstance(context).getAppInfoApiService().uploadAppInfo(value));
    }

    @Override
    public Observable<Response> reportDeviceState() {
        return Observable.create(
                (ObservableOnSubscribe<DeviceState>) emitter -> {
                    DeviceState deviceState = DeviceState.buildEntity(context);
                    emitter.onNext(deviceState);
                    emitter.onComplete();

                }).flatMap(value -> APIManager.getInstance(context).getDeviceApiService().uploadDeviceState(value));
    }

    @Override
    public Observable<Response> reportAppResUsed() {
        return Observable.create(
                (ObservableOnSubscribe<AppResUsed>) emitter -> {
                    // Built once per subscription, so each timer tick in ReckonService sends a new
                    // snapshot.
                    AppResUsed appResUsed = AppResUsed.buildEntity(context);
                    emitter.onNext(appResUsed);
                    emitter.onComplete();
                }).flatMap(value -> APIManager.getInstance(context).getAppInfoApiService().uploadAppResUsed(value));
    }

    @Override
    public Observable<Response> reportAppUseCount() {
        return Observable.create(
                (ObservableOnSubscribe<AppCountPlus>) emitter -> {
                    AppCountPlus appCountPlus = new AppCountPlus();
                    // The manager helpers read the same preference keys that reportAppState reads
                    // directly, so both request bodies carry the same IDs.
                    appCountPlus.setDeviceId(DeviceManager.getLocalDeviceID(context));
                    appCountPlus.setPersonId(PersonManager.getLocalPersonID(context));
                    appCountPlus.setAppId(AppManager.getLocalAppID(context));
                    emitter.onNext(appCountPlus);
                    emitter.onComplete();
                }).flatMap(value -> APIManager.getInstance(context).getAppInfoApiService().appCountPlus(value));
    }
}
