/*
 * Runs a bound Android service that registers this device and app with a remote server and then
 * sends periodic usage reports. A client binds, gets a ReportBinder and calls startReport. If the
 * same IMEI has a cached device ID and there is a cached app ID, reporting starts at once.
 * Otherwise the missing IDs are fetched first, and each success chains into the next step. Every
 * request runs on the IO scheduler, delivers its result on the main thread and keeps its
 * Disposable in one CompositeDisposable that onDestroy clears. Progress text goes to an optional
 * StateListener, and outcome callbacks go to the RepotrStateListener passed to startReport.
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
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.util.concurrent.TimeUnit;

public class ReckonService extends Service {

    private static final String TAG = ReckonService.class.getSimpleName();
    /**
     * Set to the service itself in onCreate and used for every preference read and API call.
     */
    private Context context;
    /**
     * Receives progress text through addState; while it is null, messages are neither delivered
     * nor logged.
     */
    private StateListener mStateListener;
    /**
     * Set only by startReport; the ID-fetch and use-count callbacks call it without a null check,
     * while reportAppState checks for null first.
     */
    private RepotrStateListener mRepotrStateListener;
    /**
     * deviceId and appId are filled only from server responses, so on the cached path they stay
     * null and the reports read the IDs from preferences instead.
     */
    private String personID, appId, deviceId;
    private ReportBinder reportBinder;
    /**
     * Gates the periodic tick. stopReport clears it, but the timer keeps running until a new start
     * or onDestroy, so ticks after a stop do nothing.
     */
    private volatile boolean isReport = false;
    /**
     * Counts successful app-state uploads of every state for the progress message and is never
     * reset.
     */
    private int count;
    /**
     * Created in onCreate; holds the timer and every request's Disposable so onDestroy can cancel
     * them together.
     */
    private CompositeDisposable mCompositeDisposable;
    /**
     * Kept apart from the composite so that a later startReportState can find and remove the old
     * timer.
     */
    private Disposable reportDisposable;

    @Override
    public void onCreate() {
        super.onCreate();
        context = this;
        mCompositeDisposable = new CompositeDisposable();
    }

    @Override
    public IBinder onBind(Intent intent) {
        Log.i(TAG, "onBind");
        // Each bind makes a new binder, but all of them act on this one service instance and its
        // fields.
        return reportBinder = new ReportBinder();
    }

    public class ReportBinder extends Binder {

        /**
         * 开始统计应用服务分析
         */
        public void startReport(String personID, RepotrStateListener repotrStateListener) {
            // Stored first because every branch below may end up calling it.
            ReckonService.this.mRepotrStateListener = repotrStateListener;
            // Saved through PersonManager because reportAppUseCount reads the person ID back via
            // PersonManager.getLocalPersonID rather than from the field.
            PersonManager.savePersonID(context, personID);
            ReckonService.this.personID = personID;
            //判断本地是否存在设备ID，且是同一设备
            if (DeviceManager.isExistDeviceID(context) && DeviceManager.isSameDevice(context)) {
                // Cached device ID on the same IMEI plus a cached app ID: device state, use count
                // and state "1" are all sent now. Cached device but no app ID: only the app ID
                // fetch runs here, and its success callback does the rest.
                reportDeviceState();
                if (AppManager.isExistAppID(context)) {
                    reportAppUseCount();
                    startReportState();
                } else {
                    getRemoteAppID();
                }
            } else {
                // A first run, a changed IMEI or a missing ID all land here; the device state is
                // sent only after the server returns a new ID.
                getRemoteDeviceID();
            }
        }

        /**
         * 停止统计应用服务分析
         */
        public void stopReport() {
            // Queues one last resource report and a state "3" report; that report's response later
            // calls onStopReport on success or onError on a network failure.
            reportAppResUsed();
            reportAppState("3");
            // Cleared only after both requests are queued, so they are still sent.
            isReport = false;
            Log.i(TAG, "stopReport");
        }

        /**
         * 添加上报状态的监听器
         */
        public void addSateListener(StateListener stateListener) {
            // A null argument leaves any earlier listener in place; a non-null one replaces it,
            // since only one is held.
            if (stateListener != null) {
                ReckonService.this.mStateListener = stateListener;
            }
        }

    }

    private void startReportState() {
        addState("开启统计服务成功");
        // Success is signalled before the first state upload is answered; that upload's result
        // arrives later, and only through addState.
        mRepotrStateListener.onSuccess();
        // Set before the timer is built so that the first tick, five minutes from now, finds it
        // true.
        isReport = true;
        //上报应用运行状态
        reportAppState("1");

        // The first tick comes five minutes after the start, not immediately. Every call to
        // startReportState replaces the timer of an earlier one, so each tick reports once.
        if (null != reportDisposable) {
            // Removing from a CompositeDisposable also disposes the old timer, so two starts never
            // leave two timers ticking.
            mCompositeDisposable.remove(reportDisposable);
        }
        // interval emits on RxJava's computation scheduler, which is why the tick reads the
        // volatile isReport. Ticks 0, 1, 2 arrive at 5, 10 and 15 minutes after the start, each
        // sending a state "2" and a resource report.
        reportDisposable = Observable.interval(5, TimeUnit.MINUTES).subscribe(new Consumer<Long>() {
            @Override
            public void accept(Long aLong) throws Exception {
                if (isReport) {
                    //定时上报应用运行状态
                    reportAppState("2");
                    //上报应用占用资源信息
                    reportAppResUsed();
                }
            }
        });
        mCompositeDisposable.add(reportDisposable);
    }

    /**
     * 获取服务端设备ID
     */
    private String getRemoteDeviceID() {
        //构建请求实体
        DeviceInfo deviceInfo = DeviceInfo.buildEntity(context);

        //发起请求
        APIManager.getInstance(context).getDeviceApiService().getDeviceID(deviceInfo)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<Response>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        // Adding each request's Disposable lets onDestroy cancel a request that is
                        // still waiting for an answer.
                        mCompositeDisposable.add(d);
                    }

                    @Override
                    public void onNext(Response response) {
                        // A state of "1" marks success, and data then carries the new device ID.
                        if ("1".equals(response.getState())) {
                            // The ID and the IMEI snapshot are saved before the chained calls, so
                            // reportAppState can read "device_id" from preferences and the next
                            // startReport can take the cached path.
                            ReckonService.this.deviceId = response.getData();
                            //持有设备ID写文件
                            DeviceManager.saveDeviceID(context, deviceId);
                            //保存该设备信息
                            DeviceManager.saveDeviceInfo(context);
                            //上报设备状态
                            reportDeviceState();
                            //获取应用ID
                            getRemoteAppID();
                            // The chained requests have only been started, and their results
                            // arrive in later main-thread callbacks, after this message.
                            addState("获取设备ID成功:" + deviceId);
                        } else {
                            // Any other state ends the start: no app ID is fetched and no timer is
                            // created.
                            mRepotrStateListener.onError();
                            addState("获取设备ID错误:" + response.getError());
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        mRepotrStateListener.onError();
                        addState("获取设备ID错误:" + e.getMessage());
                    }

                    @Override
                    public void onComplete() {
                        Log.i(TAG, "onCompleted");
                    }
                });
        // The result arrives asynchronously, so this returns whatever deviceId held before the
        // request, which is null on a first run.
        return deviceId;
    }

    /**
     * 获取服务端应用ID
     */
    private String getRemoteAppID() {
        //构建请求实体
        AppInfo appInfo = AppInfo.buildEntity(context);
        //发起请求
        APIManager.getInstance(context).getAppInfoApiService().getAppId(appInfo)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<Response>() {
                    @Override
                    public void onError(Throwable e) {
                        mRepotrStateListener.onError();
                        addState("获取应用ID错误:" + e.getMessage());
                    }

                    @Override
                    public void onComplete() {
                        Log.i(TAG, "onCompleted");
                    }

                    @Override
                    public void onSubscribe(Disposable d) {
                        mCompositeDisposable.add(d);
                    }

                    @Override
                    public void onNext(Response response) {
                        // The app ID is saved before reportAppUseCount, which reads it back
                        // through AppManager, and before startReportState, whose state "1" report
                        // reads the "app_id" key.
                        if ("1".equals(response.getState())) {
                            ReckonService.this.appId = response.getData();
                            //保存应用ID
                            AppManager.saveAppID(context, appId);
                            addState("获取应用ID成功:" + appId);
                            //上报应用使用次数
                            reportAppUseCount();
                            // On a first run this success callback is the only path to
                            // startReportState and its timer.
                            startReportState();
                        } else {
                            mRepotrStateListener.onError();
                            addState("获取应用ID错误:" + response.getError());
                        }
                    }

                });
        return appId;
    }

    /**
     * 上传应用状态信息
     */
    private void reportAppState(final String state) {
        // All three IDs below come from preferences, not fields, so this works on the cached path
        // too; a missing key is sent as null.
        AppState appState = new AppState();
        appState.setPersonId(SharePrefUtil.getString(context, "person_id", null));
        appState.setDeviceId(SharePrefUtil.getString(context, "device_id", null));
        appState.setAppId(SharePrefUtil.getString(context, "app_id", null));
        // Callers send "1" when reporting starts, "2" on each tick and "3" from stopReport.
        appState.setAppState(state);
        APIManager.getInstance(context).getAppInfoApiService().uploadAppInfo(appState)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<Response>() {
                    @Override
                    public void onError(Throwable e) {
                        // Only the stop report tells the listener; failed "1" and "2" uploads just
                        // produce a message.
                        if (null != mRepotrStateListener && "3".equals(state)) {
                            mRepotrStateListener.onError();
                        }
                        addState("上报应用运行状态失败:" + e.getMessage());
                    }

                    @Override
                    public void onComplete() {
                        Log.i(TAG, "onCompleted");
                    }

                    @Override
                    public void onSubscribe(Disposable d) {
                        mCompositeDisposable.add(d);

                    }

                    @Override
                    public void onNext(Response response) {
                        Log.i(TAG, response.toString());
                        if ("1".equals(response.getState())) {
                            // One counter serves every state: a start followed by two ticks, all
                            // succeeding, yields messages numbered 1, 2 and 3.
                            count++;
                            addState("上报应用运行状态成功,运行状态:" + state + ",第" + count + "次上传");
                            if (null != mRepotrStateListener && "3".equals(state)) {
                                mRepotrStateListener.onStopReport();
                            }
                        } else {
                            // For state "3", a response with any other state calls neither
                            // onStopReport nor onError.
                            addState("上报应用运行状态失败:" + response.getError());
                        }
                    }
                });
    }

    /**
     * 上传设备状态信息
     */
    private String reportDeviceState() {
        DeviceState deviceState = DeviceState.buildEntity(context);
        APIManager.getInstance(context).getDeviceApiService().uploadDeviceState(deviceState)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<Response>() {
                    @Override
                    public void onError(Throwable e) {
                        // Device-state failures only produce a progress message; the
                        // RepotrStateListener is not told.
                        addState("上报设备状态失败:" + e.getMessage());
                    }

                    @Override
                    public void onComplete() {
                        Log.i(TAG, "onCompleted");
                    }

                    @Override
                    public void onSubscribe(Disposable d) {
                        mCompositeDisposable.add(d);

                    }

                    @Override
                    public void onNext(Response response) {
                        if ("1".equals(response.getState())) {
                            addState("上报设备状态成功");
                        } else {
                            addState("上报设备状态失败:" + response.getError());
                        }
                    }
                });
        return appId;
    }

    /**
     * 上传应用占用资源信息
     */
    private String reportAppResUsed() {
        //构建实体
        AppResUsed appResUsed = AppResUsed.buildEntity(context);
        // Runs on every tick and once from stopReport; as with the device report, its outcome only
        // reaches addState.
        APIManager.getInstance(context).getAppInfoApiService().uploadAppResUsed(appResUsed)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<Response>() {
                    @Override
                    public void onError(Throwable e) {
                        addState("上报应用占用资源信息失败:" + e.getMessage());
                    }

                    @Override
                    public void onComplete() {
                        Log.i(TAG, "onCompleted");
                    }

                    @Override
                    public void onSubscribe(Disposable d) {
                        mCompositeDisposable.add(d);

                    }

                    @Override
                    public void onNext(Response response) {
                        if ("1".equals(response.getState())) {
                            addState("上报应用占用资源信息成功");
                        } else {
                            addState("上报应用占用资源信息失败:" + response.getError());
                        }
                    }
                });
        return appId;
    }

    /**
     * 上报应用的使用次数
     */
    private String reportAppUseCount() {
        // The IDs are read from preferences, so they hold whatever startReport or the ID-fetch
        // callbacks saved just before this call.
        AppCountPlus appCountPlus = new AppCountPlus();
        appCountPlus.setDeviceId(DeviceManager.getLocalDeviceID(context));
        appCountPlus.setPersonId(PersonManager.getLocalPersonID(context));
        appCountPlus.setAppId(AppManager.getLocalAppID(context));
        APIManager.getInstance(context).getAppInfoApiService().appCountPlus(appCountPlus)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<Response>() {
                    @Override
                    public void onError(Throwable e) {
                        // Unlike the periodic reports, a failed use count calls onError, which can
                        // arrive after startReportState has already called onSuccess.
                        mRepotrStateListener.onError();
                        addState("上报应用使用次数失败:" + e.getMessage());
                    }

                    @Override
                    public void onComplete() {
                        Log.i(TAG, "onCompleted");
                    }

                    @Override
                    public void onSubscribe(Disposable d) {
                        mCompositeDisposable.add(d);
                    }

                    @Override
                    public void onNext(Response response) {
                        if ("1".equals(response.getState())) {
                            addState("上报应用使用次数成功");
                        } else {
                            mRepotrStateListener.onError();
                            addState("上报应用使用次数失败:" + response.getError());
                        }
                    }
                });
        return deviceId;
    }

    /**
     * 上报状态的监听器
     */
    public interface RepotrStateListener {

        /**
         * Called from startReportState once the ID steps have finished and the timer is being set
         * up.
         */
        void onSuccess();

        /**
         * Called only when the state "3" upload gets a response with state "1".
         */
        void onStopReport();

        /**
         * Can fire more than once per start, from an ID fetch, the use-count report or a failed
         * stop-state upload.
         */
        void onError();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // clear disposes the timer and every pending request, so none of their callbacks run
        // afterwards.
        unSubscribe();
        // Sent after unsubscribing, and delivered only if a StateListener is still set.
        addState("终止统计分析服务");
    }

    private void unSubscribe() {
        if (mCompositeDisposable != null) {
            mCompositeDisposable.clear();
        }
    }

    private void addState(String state) {
        // Logging sits inside this check, so without a listener the progress messages are dropped
        // entirely.
        if (mStateListener != null) {
            mStateListener.reportState(state);
            Log.i(TAG, state);
        }
    }
}
