/*
 * Bound Android service that registers the device and app with a remote API, then reports app
 * state and resource use on a timer. A client binds and calls startReport, which reuses stored
 * device and app IDs when they are still valid and otherwise fetches them in sequence: device ID,
 * then app ID, then the use count and the timer. Each request subscribes on the io scheduler,
 * observes on the main thread, and is added to one CompositeDisposable that onDestroy clears.
 * Progress text goes to the StateListener through addState, and outcomes go to the
 * RepotrStateListener.
 */
package com.ralvalor.reckon.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import com.ralvalor.reckon.api.APIManager;
import com.ralvalor.reckon.common.Log;
import com.ralvalor.reckon.function.AppManager;
import com.ralvalor.reckon.function.DeviceManager;
import com.ralvalor.reckon.function.PersonManager;
import com.ralvalor.reckon.function.StateListener;
import com.ralvalor.reckon.model.AppCountPlus;
import com.ralvalor.reckon.model.AppInfo;
import com.ralvalor.reckon.model.AppResUsed;
import com.ralvalor.reckon.model.AppState;
import com.ralvalor.reckon.model.DeviceInfo;
import com.ralvalor.reckon.model.DeviceState;
import com.ralvalor.reckon.model.Response;
import com.ralvalor.reckon.share.SharePrefUtil;

import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import java.util.concurrent.TimeUnit;

/**
 * 统计上报服务
 */
public class ReckonService extends Service {
    private static final String TAG = ReckonService.class.getSimpleName();

    private Context context;
    /**
     * Holds every network subscription and the timer so onDestroy can cancel them together; clear
     * leaves it usable afterwards.
     */
    private CompositeDisposable mCompositeDisposable;
    /**
     * The current 5-minute timer, kept separately so startReportState can dispose it before
     * creating a new one.
     */
    private Disposable reportDisposable;
    /**
     * Last IDs received from the server; the report methods read IDs back from preferences instead
     * of these fields.
     */
    private String deviceId;
    private String appId;

    /**
     * Set by startReport and dereferenced without a null check in the registration and use-count
     * callbacks, so startReport must run before any of those requests.
     */
    private RepotrStateListener mRepotrStateListener;

    /**
     * Optional sink for progress text; while it is null, addState drops every message, including
     * its log line.
     */
    private StateListener mStateListener;

    /**
     * 是否正在定时上报状态
     */
    private volatile boolean isReport = false;

    /**
     * 上传次数
     */
    private int count;

    public ReckonService() {
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The service itself serves as the Context passed to every manager and API call.
        context = this;
        mCompositeDisposable = new CompositeDisposable();

    }

    @Override
    public IBinder onBind(Intent intent) {
        Log.i(TAG, "onBind");
        return new ReportBinder();
    }

    /**
     * A new binder is returned per bind, but every one drives the same service fields, so clients
     * share the listeners and the timer.
     */
    public class ReportBinder extends Binder {

        /**
         * Decides how much registration to redo: a stored device ID for the same device skips the
         * device request, and a stored app ID with no version change skips the app request too.
         * The person ID is saved first because the later reports read it from preferences.
         */
        public void startReport(String personID, RepotrStateListener l) {

            mRepotrStateListener = l;
            //保存用户id
            PersonManager.savePersonID(context, personID);
            if (DeviceManager.isExistDeviceID(context) && DeviceManager.isSameDevice(context)) {
                // 已注册记录过设备信息，并且是同设备注册，上报一次设备信息
                reportDeviceState();
                if (AppManager.isExistAppID(context) && !AppManager.isUpgrade(context)) {
                    //已注册记录过app信息，app没有升级，上报一次app使用信息,启动统计任务
                    reportAppUseCount();
                    startReportState();
                } else {
                    getRemoteAppID();
                }
            } else {
                //没有注册或者不是同设备注册，都需要重新获取设备id和app id
                getRemoteDeviceID();
            }
        }

        /**
         * 停止上报
         */
        public void stopReport() {
            // Sends the last resource usage and state 3. Clearing the flag only silences the
            // timer, which keeps ticking until a new start or onDestroy.
            reportAppResUsed();
            // Whether state 3 reached the server is reported later through onStopReport or
            // onError, not by this method.
            reportAppState("3");
            isReport = false;
            Log.i(TAG, "stopReport");
        }

        /**
         * A null listener is ignored, so an existing listener can't be cleared through this
         * method.
         */
        public void addSateListener(StateListener l){
            if (null == l) return;
            mStateListener = l;
        }
    }

    /**
     * Reached only once both IDs are stored. It signals success and sends state 1 at once, and the
     * timer's first tick comes 5 minutes later.
     */
    private void startReportState() {
        addState("开启统计服务成功");
        mRepotrStateListener.onSuccess();
        isReport = true;
        reportAppState("1");
        // 每5分钟上报一次运行状态和资源占用
        if (null != reportDisposable) {
            mCompositeDisposable.remove(reportDisposable);
        }
        // interval runs on RxJava's computation scheduler by default, so ticks read isReport on a
        // different thread from the binder calls; the flag is volatile so they see its latest
        // value.
        reportDisposable = Observable.interval(5L, TimeUnit.MINUTES)
                .subscribe(new Consumer<Long>() {
                    @Override
                    public void accept(Long aLong) throws Exception {
                        // After stopReport the ticks keep firing but send nothing.
                        if (!isReport) return;
                        reportAppState("2");
                        reportAppResUsed();
                    }
                });
        // Each call replaces the timer of an earlier one, so repeated startReport calls send state
        // 2 once every 5 minutes.
        mCompositeDisposable.add(reportDisposable);
    }

    private void getRemoteDeviceID() {
        // just(1).flatMap defers building DeviceInfo until subscription, so it runs on the io
        // thread chosen by subscribeOn rather than on the caller's thread.
        Observable.just(1).flatMap(new Function<Integer, ObservableSource<Response>>() {
            @Override
            public ObservableSource<Response> apply(Integer integer) throws Exception {
                DeviceInfo deviceInfo = DeviceInfo.buildEntity(context);
                return APIManager.getInstance(context).getDeviceApiService().getDeviceID(deviceInfo);
            }
        }).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread()).subscribe(new Observer<Response>() {
            @Override
            public void onComplete() {
                Log.i(TAG, "onCompleted");
            }

            @Override
            public void onError(Throwable e) {
                mRepotrStateListener.onError();
                addState("获取设备ID错误:" + e.getMessage());
            }

            @Override
            public void onSubscribe(Disposable d) {
                mCompositeDisposable.add(d);
            }

            @Override
            public void onNext(Response t) {
                // State "1" marks success in every Response handled here; any other value is
                // treated as a server error and its error text is reported.
                if ("1".equals(t.getState())) {
                    deviceId = t.getData();
                    // Saved before the chain continues because reportAppState and
                    // reportAppUseCount read the device ID back from preferences.
                    DeviceManager.saveDeviceID(context, deviceId);
                    DeviceManager.saveDeviceInfo(context);
                    reportDeviceState();
                    getRemoteAppID();
                    addState("获取设备ID成功:" + deviceId);
                } else {
                    mRepotrStateListener.onError();
                    addState("获取设备ID错误:" + t.getError());
                }
            }
        });
    }

    private void getRemoteAppID() {
        // Unlike getRemoteDeviceID, AppInfo is built on the calling thread before subscribing.
        AppInfo appInfo = AppInfo.buildEntity(context);
        APIManager.getInstance(context).getAppInfoApiService().getAppId(appInfo).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread()).subscribe(new Observer<Response>() {
            @Override
            public void onComplete() {
                Log.i(TAG, "onCompleted");
            }

            @Override
            public void onError(Throwable e) {
                mRepotrStateListener.onError();
                addState("获取应用ID错误:" + e.getMessage());
            }

            @Override
            public void onSubscribe(Disposable d) {
                mCompositeDisposable.add(d);
            }

            @Override
            public void onNext(Response t) {
                if ("1".equals(t.getState())) {
                    appId = t.getData();
                    // saveAppID also records the current version, which makes isUpgrade false on
                    // the next startReport and skips this request.
                    AppManager.saveAppID(context, appId);
                    addState("获取应用ID成功:" + appId);
                    reportAppUseCount();
                    startReportState();
                } else {
                    mRepotrStateListener.onError();
                    addState("获取应用ID错误:" + t.getError());
                }
            }
        });
    }

    /**
     * 上报应用状态
     */
    private void reportAppState(final String state) {
        AppState appState = new AppState();
        // IDs come straight from preferences under the keys the managers write, so this sends
        // whatever was last saved, or null if nothing was saved.
        appState.setPersonId(SharePrefUtil.getString(context, "person_id", null));
        appState.setDeviceId(SharePrefUtil.getString(context, "device_id", null));
        appState.setAppId(SharePrefUtil.getString(context, "app_id", null));
        appState.setAppState(state);
        APIManager.getInstance(context).getAppInfoApiService().uploadAppInfo(appState)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread()).subscribe(new Observer<Response>() {
            @Override
            public void onComplete() {
                Log.i(TAG, "onCompleted");
            }

            @Override
            public void onError(Throwable e) {
                // Only a failed stop (state 3) reaches the client; failures of state 1 or the
                // periodic state 2 go only to addState.
                if (null != mRepotrStateListener && "3".equals(state)) {
                    mRepotrStateListener.onError();
                }
                addState("上报应用运行状态失败:" + e.getMessage());
            }

            @Override
            public void onSubscribe(Disposable d) {
                mCompositeDisposable.add(d);
            }

            @Override
            public void onNext(Response t) {
                Log.i(TAG, t.toString());
                if ("1".equals(t.getState())) {
                    // count grows with each accepted state upload of any kind and is never reset;
                    // a start, two ticks and a stop leave it at 4.
                    count++;
                    addState("上报应用运行状态成功,运行状态:" + state + ",第" + count + "次上传");
                    if (null != mRepotrStateListener){
                        // onStopReport fires only when the server accepts state 3.
                        if ("3".equals(state)){
                            mRepotrStateListener.onStopReport();
                        }
                    }
                } else {
                    addState("上报应用运行状态失败:" + t.getError());
                }
            }
        });

    }

    /**
     * 上报设备状态
     */
    private void reportDeviceState() {

        DeviceState deviceState = DeviceState.buildEntity(context);
        APIManager.getInstance(context).getDeviceApiService().uploadDeviceState(deviceState)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread()).subscribe(new Observer<Response>() {

            @Override
            public void onComplete() {
                Log.i(TAG, "onCompleted");
            }

            @Override
            public void onError(Throwable e) {

                // Device state failures never reach the RepotrStateListener, only addState.
                addState("上报设备状态失败:" + e.getMessage());
            }

            @Override
            public void onSubscribe(Disposable d) {
                mCompositeDisposable.add(d);
            }

            @Override
            public void onNext(Response t) {
                if ("1".equals(t.getState())) {
                    addState("上报设备状态成功");
                } else {

                    addState("上报设备状态失败:" + t.getError());

                }
            }
        });
    }

    /**
     * 上报应用占用资源信息
     */
    private void reportAppResUsed() {
        // Sent on each active timer tick and once by stopReport; failures are passed only to
        // addState.
        AppResUsed appResUsed = AppResUsed.buildEntity(context);
        APIManager.getInstance(context).getAppInfoApiService().uploadAppResUsed(appResUsed)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread()).subscribe(new Observer<Response>() {
            @Override
            public void onComplete() {
                Log.i(TAG, "onCompleted");
            }

            @Override
            public void onError(Throwable e) {

                addState("上报应用占用资源信息失败:" + e.getMessage());
            }

            @Override
            public void onSubscribe(Disposable d) {
                mCompositeDisposable.add(d);
            }

            @Override
            public void onNext(Response t) {

                if ("1".equals(t.getState())) {
                    addState("上报应用占用资源信息成功");
                } else {
                    addState("上报应用占用资源信息失败:" + t.getError());
                }
            }
        });
    }

    /**
     * 上报应用使用次数信息
     */
    private void reportAppUseCount() {
        // Sent once per successful startReport, alongside startReportState. Unlike the timed
        // reports, a failure here calls onError, so the client can receive onSuccess followed by
        // onError.
        AppCountPlus appCountPlus = new AppCountPlus();
        appCountPlus.setDeviceId(DeviceManager.getLocalDeviceID(context));
        appCountPlus.setPersonId(PersonManager.getLocalPersonID(context));
        appCountPlus.setAppId(AppManager.getLocalAppID(context));
        APIManager.getInstance(context).getAppInfoApiService().appCountPlus(appCountPlus)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread()).subscribe(new Observer<Response>() {
            @Override
            public void onComplete() {
                Log.i(TAG, "onCompleted");
            }

            @Override
            public void onError(Throwable e) {
                mRepotrStateListener.onError();

                addState("上报应用使用次数失败:" + e.getMessage());
            }

            @Override
            public void onSubscribe(Disposable d) {
                mCompositeDisposable.add(d);
            }

            @Override
            public void onNext(Response t) {

                if ("1".equals(t.getState())) {
                    addState("上报应用使用次数成功");
                } else {
                    mRepotrStateListener.onError();
                    addState("上报应用使用次数失败:" + t.getError());
                }
            }

        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clearing disposes the timer and any request still in flight, so their observers receive
        // no further callbacks; the message below still reaches a set StateListener.
        unSubscribe();
        addState("终止统计分析服务");
    }

    private void unSubscribe() {
        if (mCompositeDisposable != null){
            mCompositeDisposable.clear();
        }
    }

    private void addState(String state) {

        // The log line sits inside the check, so nothing is logged while no StateListener is set.
        if (mStateListener != null) {
            mStateListener.reportState(state);
            Log.i(TAG, state);
        }
    }

    /**
     * onError and onStopReport come from network callbacks observed on the main thread; onSuccess
     * runs on whichever thread reaches startReportState, which is the binder caller when stored
     * IDs are reused.
     */
    public interface RepotrStateListener {

        void onSuccess();

        void onStopReport();

        void onError();
    }
}
