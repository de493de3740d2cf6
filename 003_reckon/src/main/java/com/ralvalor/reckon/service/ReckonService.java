/*
 * A bound Android service that registers a device and an app with the reporting server and then
 * reports app state on a timer. startReport saves the person ID and fetches a device ID if none is
 * stored or the device identifier has changed. It then fetches an app ID if none is stored or the
 * app version has changed. Only after that does it count a use and start the five-minute state
 * reports. Every network call runs on the io scheduler, delivers its result on the main thread and
 * adds its Disposable to one CompositeDisposable, which onDestroy clears. Progress text goes to
 * the optional StateListener, and outcomes go to the caller's ReportStateListener.
 */
package com.ralvalor.reckon.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import com.ralvalor.reckon.common.Log;
import com.ralvalor.reckon.entity.Response;
import com.ralvalor.reckon.function.AppManager;
import com.ralvalor.reckon.function.DeviceManager;
import com.ralvalor.reckon.function.PersonManager;
import com.ralvalor.reckon.function.StateListener;
import com.ralvalor.reckon.model.ReckonModel;
import com.ralvalor.reckon.model.ReckonModelImpl;

import io.reactivex.Observable;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.concurrent.TimeUnit;

public class ReckonService extends Service {
    private final static String TAG = ReckonService.class.getSimpleName();
    private Context context;
    /**
     * Gates the periodic reports. stopReport clears it, but the interval keeps ticking until a new
     * start replaces it or onDestroy clears the disposables.
     */
    private volatile boolean isReport = false;
    /**
     * Counts successful app-state reports of every state, for the progress messages only. Nothing
     * in this class resets it.
     */
    private int count;
    /**
     * Holds every subscription this service starts, so a single clear cancels both the pending
     * requests and the timer.
     */
    private CompositeDisposable mCompositeDisposable;
    /**
     * The current timer subscription. It is kept so that a later start can remove it, and
     * CompositeDisposable.remove also disposes it.
     */
    private Disposable reportDisposable;
    private StateListener mStateListener;//产生服务回调
    /**
     * Set by each startReport and then called directly by most error paths, so startReport must
     * run before any other report.
     */
    private ReportStateListener mReportStateListener; //使用方回调
    private ReckonModel reckonModel;
    /**
     * Last IDs received in this service instance. Request bodies read the copies saved in
     * preferences, not these fields.
     */
    private String deviceId;
    private String appId;

    @Override
    public void onCreate() {
        super.onCreate();
        // The service itself is the Context that the model uses for preferences and API clients.
        context = this;
        reckonModel = new ReckonModelImpl(context);
        mCompositeDisposable = new CompositeDisposable();
    }

    @Override
    public IBinder onBind(Intent intent) {
        Log.i(TAG, "onBind");
        // Each bind gets a new ReportBinder, but every binder drives the same service state and
        // the same listeners.
        return new ReportBinder();
    }

    public class ReportBinder extends Binder {

        /**
         * Saves the person ID first, so every request body built afterwards carries it. For
         * example, on a first run no device ID is stored, so getRemoteDeviceID runs. Its success
         * reports the device state and calls getRemoteAppID, and that success counts a use and
         * calls startReportState.
         */
        public void startReport(String personID, ReportStateListener reportStateListener) {
            mReportStateListener = reportStateListener;

            PersonManager.savePersonID(context, personID);
            if (DeviceManager.isExistDeviceID(context) && DeviceManager.isSameDevice(context)) {

                //上报设备运行状态
                reportDeviceState();

                // If an ID is stored and the version code and name are unchanged, the fetch is
                // skipped. After an upgrade a new ID is fetched, and saveAppID stores it with the
                // new version, so the next start skips the fetch.
                if (AppManager.isExistAppID(context) && !AppManager.isUpgrade(context)) {//appid存在,开始执行上传程序
                    //App使用次数+1
                    reportAppUseCount();
                    startReportState();
                } else {//appid不存在或者升级了
                    getRemoteAppID();
                }
            } else {
                getRemoteDeviceID();
            }
        }

        /**
         * Sends a final resource report and app state 3, then stops the timed reports. Only the
         * state-3 request notifies the caller: onStopReport on a success state, onError when the
         * request throws. A non-success answer reaches only the StateListener.
         */
        public void stopReport() {
            //上报App运行时占用的资源
            reportAppResUsed();
            reportAppState("3");
            isReport = false;
            Log.i(TAG, "stopReport");
        }

        /**
         * A null listener leaves any earlier one in place. With no listener set, addState drops
         * every message.
         */
        public void addSateListener(StateListener stateListener) {
            if (null != stateListener) {
                mStateListener = stateListener;
            }
        }
    }

    /**
     * Called from startReport or after a successful app-ID fetch. It tells the caller about
     * success before the first state report is even sent.
     */
    private void startReportState() {
        addState("开启统计服务成功");
        // startReport has already set this listener on every path that reaches this method.
        mReportStateListener.onSuccess();

        //定时每隔5分钟上报App状态,此时状态为正在使用中
        isReport = true;
        reportAppState("1");
        // The first tick comes 5 minutes after start, and the immediate "1" above covers time
        // zero. Ticks arrive on RxJava's computation scheduler. A new start replaces the timer of
        // an earlier one, so each tick reports once.
        if (null != reportDisposable) {
            mCompositeDisposable.remove(reportDisposable);
        }
        reportDisposable = Observable.interval(5, TimeUnit.MINUTES).
                subscribe(value -> {
                    // stopReport writes this flag from whichever thread calls the binder, and the
                    // tick reads it on the computation thread.
                    if (isReport) {
                        // Failures of tick reports never reach the caller, because reportAppState
                        // notifies the caller only for state 3.
                        reportAppState("2");
                        //定时上报运行时的App占用资源情况
                        reportAppResUsed();
                    }
                });
        mCompositeDisposable.add(reportDisposable);
    }

    /**
     * Requests a device ID. On a success state it saves the ID together with the current device
     * identifier, so the next startReport finds a matching device and skips this call.
     */
    private void getRemoteDeviceID() {
        reckonModel.getRemoteDeviceID().subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<Response>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        mCompositeDisposable.add(d);
                    }

                    @Override
                    public void onNext(Response response) {
                        // Only state 1 counts as success. Any other state, or a thrown error,
                        // calls onError and ends the chain, so no app-ID fetch or reporting
                        // starts.
                        if ("1".equals(response.getState())) {
                            deviceId = response.getData();
                            DeviceManager.saveDeviceID(context, deviceId);
                            // Saved right after the ID, so that later isSameDevice checks compare
                            // against the identifier present when this ID was issued.
                            DeviceManager.saveDeviceInfo(context);

                            //上报设备状态信息
                            reportDeviceState();

                            //获取AppID
                            getRemoteAppID();
                            addState("获取设备ID成功:" + deviceId);
                        } else {
                            mReportStateListener.onError();
                            addState("从服务器获取设备ID错误:" + response.getError());
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        mReportStateListener.onError();
                        addState("获取设备ID错误:" + e.getMessage());
                    }

                    @Override
                    public void onComplete() {
                        Log.i(TAG, "onCompleted");
                    }
                });
    }

    /**
     * Requests an app ID. On success, saveAppID also caches the current version, so isUpgrade
     * stays false until the app version changes again.
     */
    private void getRemoteAppID() {
        reckonModel.getRemoteAppID().subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<Response>() {
                    @Override
                    public void onError(Throwable e) {
                        mReportStateListener.onError();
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
                        // Any state other than 1 calls onError and leaves the timer unstarted.
                        if ("1".equals(response.getState())) {
                            appId = response.getData();
                            AppManager.saveAppID(context, appId);
                            addState("获取应用ID成功:" + appId);

                            //应用使用次数+1
                            reportAppUseCount();

                            startReportState();
                        } else {
                            mReportStateListener.onError();
                            addState("从服务器获取应用ID错误:" + response.getError());
                        }
                    }
                });
    }

    /**
     * 根据参数state上报App运行状态
     *
     * @param state
     */
    private void reportAppState(final String state) {
        // The callbacks below capture state and use it to decide whether the caller hears the
        // result.
        reckonModel.reportAppState(state).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<Response>() {
                    @Override
                    public void onError(Throwable e) {
                        //只有停止上报时出错才通知使用方
                        if (null != mReportStateListener && "3".equals(state)) {
                            mReportStateListener.onError();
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
                            // Rises with every successful report of any state. For example, after
                            // the start report and two ticks all succeed, the message names the
                            // third upload.
                            count++;
                            addState("上报应用运行状态成功,运行状态:" + state + ",第" + count + "次上传");
                            // Only the stop report ends in onStopReport. A successful report of
                            // state 1 or 2 shows up only through addState.
                            if (null != mReportStateListener && "3".equals(state)) {
                                mReportStateListener.onStopReport();
                            }
                        } else {
                            addState("上报应用运行状态失败:" + response.getError());
                        }
                    }
                });
    }

    /**
     * 上报设备状态信息
     */
    private void reportDeviceState() {
        // Outcomes of this report go only to the StateListener. The caller's listener is never
        // told.
        reckonModel.reportDeviceState()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<Response>() {
                    @Override
                    public void onError(Throwable e) {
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
    }

    /**
     * 上报App占用资源信息，在上报状态时调用
     */
    private void reportAppResUsed() {
        // Called at stop and on each tick. Its outcome goes only to the StateListener.
        reckonModel.reportAppResUsed().subscribeOn(Schedulers.io())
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
    }

    /**
     * 上报App使用次数
     */
    private void reportAppUseCount() {
        // Both a thrown error and a non-1 state call the caller's onError. Reporting still starts,
        // because each caller calls startReportState right after this method, so the caller can
        // receive both onSuccess and onError.
        reckonModel.reportAppUseCount()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<Response>() {
                    @Override
                    public void onError(Throwable e) {
                        mReportStateListener.onError();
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
                            mReportStateListener.onError();
                            addState("上报应用使用次数失败:" + response.getError());
                        }
                    }
                });

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clearing disposes the timer and every pending request, so none of their callbacks run
        // afterwards.
        unSubscribe();
        // Sent after the clear, so a registered StateListener still gets this last message.
        addState("终止统计分析服务");
    }

    private void unSubscribe() {
        if (null != mCompositeDisposable) {
            mCompositeDisposable.clear();
        }
    }

    private void addState(String state) {
        // Messages are logged only when a StateListener is present.
        if (mStateListener != null) {
            mStateListener.reportState(state);
            Log.i(TAG, state);
        }
    }

    /**
     * Callbacks to the user of the service. onSuccess fires when reporting starts, and
     * onStopReport after a successful stop report. onError fires when an ID fetch or the use-count
     * report fails, or when the stop report request throws.
     */
    public interface ReportStateListener {

        void onSuccess();

        void onStopReport();

        void onError();
    }
}
