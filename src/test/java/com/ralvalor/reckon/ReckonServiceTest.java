/*
 * End-to-end Robolectric tests of ReckonService against a ReportServer on a free local port. Each
 * test binds the service as a client would, starts or stops reporting, then checks the JSON
 * requests the server accepted and what reached the two listeners. A TestScheduler replaces the
 * RxJava computation scheduler, so periodic reporting advances only when a test calls
 * advanceTimeBy. Requests travel over real sockets, so the helpers poll on wall-clock time while
 * idling the main looper, which lets queued callbacks run.
 */
package com.ralvalor.reckon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;

import com.google.gson.JsonObject;
import com.ralvalor.reckon.api.APIManager;
import com.ralvalor.reckon.entity.Response;
import com.ralvalor.reckon.function.AppManager;
import com.ralvalor.reckon.function.DeviceManager;
import com.ralvalor.reckon.service.ReckonService;
import com.ralvalor.reckon.share.SharePrefUtil;

import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.TestScheduler;

import java.io.IOException;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import stubs.ReportServer;

@RunWith(RobolectricTestRunner.class)
public class ReckonServiceTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Virtual clock: the five-minute period passes only through advanceTimeBy, never by waiting.
     */
    private final TestScheduler timer = new TestScheduler();
    /** 使用方回调收到的事件，和 StateListener 收到的过程信息 */
    private final List<String> events = Collections.synchronizedList(new ArrayList<>());
    /**
     * The lists are synchronized because callbacks may add to them from other threads while the
     * test thread reads them.
     */
    private final List<String> states = Collections.synchronizedList(new ArrayList<>());
    /**
     * Records each callback by name, so a test can assert both the order and the count, such as
     * exactly List.of("onSuccess").
     */
    private final ReckonService.ReportStateListener listener = new ReckonService.ReportStateListener() {
        @Override
        public void onSuccess() {
            events.add("onSuccess");
        }

        @Override
        public void onStopReport() {
            events.add("onStopReport");
        }

        @Override
        public void onError() {
            events.add("onError");
        }
    };
    private ReportServer server;
    private ServiceController<ReckonService> controller;
    private ReckonService.ReportBinder binder;

    /**
     * The scheduler handler must be installed before the service is created, or
     * Observable.interval would bind to the real computation scheduler. Fixing ANDROID_ID and
     * version 1.0 gives every test the same starting identity.
     */
    @Before
    public void setUp() throws IOException {
        RxJavaPlugins.setComputationSchedulerHandler(scheduler -> timer);
        server = new ReportServer(0);
        // Port 0 lets the system choose a free port. start returns that port, and usePort saves it
        // so the service's client points there.
        usePort(server.start());
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "android-a");
        ManagerTest.installVersion(context, 1, "1.0");
    }

    /**
     * reset removes the scheduler override so it does not leak into other test classes.
     */
    @After
    public void tearDown() {
        server.stop();
        RxJavaPlugins.reset();
    }

    private void usePort(int port) {
        SharePrefUtil.saveString(context, "ip", "127.0.0.1");
        SharePrefUtil.saveString(context, "port", String.valueOf(port));
    }

    /** 像使用方一样创建并绑定服务 */
    private ReckonService.ReportBinder bind() {
        // create runs onCreate. Calling onBind directly yields the binder a client would receive.
        controller = Robolectric.buildService(ReckonService.class).create();
        binder = (ReckonService.ReportBinder) controller.get().onBind(new Intent(context, ReckonService.class));
        binder.addSateListener(states::add);
        // Registering null tests whether the binder tolerates it; the tests later expect the state
        // messages to keep arriving.
        binder.addSateListener(null);
        return binder;
    }

    /**
     * Polls for up to 10 seconds of real time. Each pass idles the main looper then sleeps 10 ms,
     * and a timeout fails with the progress messages collected so far.
     */
    private void await(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 10_000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out; states: " + states, System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    /** 给在途的请求留出时间后处理主线程消息 */
    private void settle() throws InterruptedException {
        // The 300 ms sleep lets in-flight requests reach the server; idling then runs any results
        // queued on the main looper.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** 再过十分钟也没有新的状态上报 */
    private void assertNoMoreTicks() throws InterruptedException {
        // Ten virtual minutes covers two five-minute periods, so an unchanged appState count means
        // no timer is still running.
        int stateCount = count("appState");
        timer.advanceTimeBy(10, TimeUnit.MINUTES);
        settle();
        assertEquals(stateCount, count("appState"));
    }

    /**
     * Only requests the server accepted are counted. Refused ones, such as an unknown device ID,
     * never appear.
     */
    private int count(String path) {
        return server.accepted(path).size();
    }

    /**
     * Reads a field of the newest accepted request on a path. It throws if none was accepted.
     */
    private String last(String path, String field) {
        List<JsonObject> requests = server.accepted(path);
        return requests.get(requests.size() - 1).get(field).getAsString();
    }

    /**
     * Uses a prefix match because the message continues after the state code.
     */
    private boolean stateReported(String state) {
        return states.stream().anyMatch(s -> s.startsWith("上报应用运行状态成功,运行状态:" + state));
    }

    /** 启动上报并等到状态 "1" 被服务端接受 */
    private void startAndAwait(String personId) throws InterruptedException {
        // The appState count before binding is the baseline for both counts. On a fresh test,
        // started is 0, so the wait lasts until one appState, one appCountPlus and a state "1"
        // message have arrived.
        int started = count("appState");
        bind().startReport(personId, listener);
        await(() -> count("appState") > started && count("appCountPlus") > started && stateReported("1"));
    }

    /**
     * A first start is expected to register the device and the app, then report state "1" and a
     * count for the given person ID. The deviceState request is awaited separately because it may
     * arrive after appState.
     */
    @Test
    public void firstStartRegistersDeviceAndAppThenReports() throws InterruptedException {
        startAndAwait("P-1");
        await(() -> count("deviceState") == 1);
        String deviceId = DeviceManager.getLocalDeviceID(context);
        String appId = AppManager.getLocalAppID(context);
        assertEquals(deviceId, last("deviceState", "deviceId"));
        assertEquals("1", last("appState", "appState"));
        assertEquals("P-1", last("appState", "personId"));
        assertEquals(appId, last("appState", "appId"));
        assertEquals("P-1", last("appCountPlus", "personId"));
        assertEquals(List.of("onSuccess"), events);
        assertTrue(states.contains("获取设备ID成功:" + deviceId));
        assertTrue(states.contains("获取应用ID成功:" + appId));
    }

    /**
     * After destroy, a new service on the same device and version should reuse the stored IDs. The
     * expected tally is one deviceId, one appId and two appCountPlus.
     */
    @Test
    public void startOnTheSameDeviceAndVersionDoesNotRegisterAgain() throws InterruptedException {
        startAndAwait("P-1");
        controller.destroy();
        startAndAwait("P-1");
        assertEquals(1, count("deviceId"));
        assertEquals(1, count("appId"));
        assertEquals(2, count("appCountPlus"));
        assertEquals("1", last("appState", "appState"));
    }

    /**
     * A new version needs only a new app ID, so the tally is one deviceId and two appId. A new
     * ANDROID_ID needs both: the server keys app IDs by device, which brings the totals to two
     * deviceId and three appId.
     */
    @Test
    public void changedVersionOrDeviceRegistersAgain() throws InterruptedException {
        startAndAwait("P-1");
        String deviceId = DeviceManager.getLocalDeviceID(context);
        String appId = AppManager.getLocalAppID(context);
        controller.destroy();
        ManagerTest.installVersion(context, 2, "2.0");
        startAndAwait("P-1");
        assertEquals(1, count("deviceId"));
        assertEquals(2, count("appId"));
        assertEquals(deviceId, last("appState", "deviceId"));
        assertNotEquals(appId, last("appState", "appId"));
        assertEquals(AppManager.getLocalAppID(context), last("appState", "appId"));

        controller.destroy();
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "android-b");
        startAndAwait("P-1");
        assertEquals(2, count("deviceId"));
        assertEquals(3, count("appId"));
        assertNotEquals(deviceId, last("appState", "deviceId"));
        assertEquals(DeviceManager.getLocalDeviceID(context), last("appState", "deviceId"));
    }

    /**
     * After 4 virtual minutes nothing is sent; at 5 minutes one appResUsed and a state "2" arrive,
     * and at 10 minutes a second appResUsed.
     */
    @Test
    public void reportsStateAndResourcesEveryFiveMinutes() throws InterruptedException {
        startAndAwait("P-1");
        timer.advanceTimeBy(4, TimeUnit.MINUTES);
        settle();
        assertEquals(0, count("appResUsed"));
        timer.advanceTimeBy(1, TimeUnit.MINUTES);
        await(() -> count("appResUsed") == 1 && stateReported("2"));
        assertEquals("2", last("appState", "appState"));
        timer.advanceTimeBy(5, TimeUnit.MINUTES);
        await(() -> count("appResUsed") == 2);
    }

    /**
     * Stopping sends one appResUsed and state "3", calls onStopReport, and leaves no running
     * timer.
     */
    @Test
    public void stopReportSendsResourcesAndStateThreeThenNothing() throws InterruptedException {
        startAndAwait("P-1");
        binder.stopReport();
        await(() -> events.contains("onStopReport") && count("appResUsed") == 1);
        assertEquals("3", last("appState", "appState"));
        assertNoMoreTicks();
        assertEquals(1, count("appResUsed"));
    }

    /**
     * The stop sends appResUsed number 1 and the first tick after restarting sends number 2. A
     * leftover timer would also tick, giving 3 requests and two state "2" reports.
     */
    @Test
    public void startAgainOnTheSameServiceKeepsOneTimer() throws InterruptedException {
        startAndAwait("P-1");
        binder.stopReport();
        await(() -> events.contains("onStopReport") && count("appResUsed") == 1);
        binder.startReport("P-1", listener);
        await(() -> count("appCountPlus") == 2 && "1".equals(last("appState", "appState")));
        timer.advanceTimeBy(5, TimeUnit.MINUTES);
        await(() -> count("appResUsed") == 2);
        settle();
        assertEquals(2, count("appResUsed"));
        assertEquals(1, server.accepted("appState").stream().filter(r -> "2".equals(r.get("appState").getAsString())).count());
    }

    /**
     * The stored device info matches, so the service is expected to skip registration and ask for
     * an app ID with an ID the server never issued. The refusal should reach onError and the state
     * listener, with no appState sent.
     */
    @Test
    public void serverRefusalReachesBothListeners() throws InterruptedException {
        // 本地存有服务端从未给出的设备ID
        DeviceManager.saveDeviceID(context, "D-unknown");
        DeviceManager.saveDeviceInfo(context);
        bind().startReport("P-1", listener);
        await(() -> events.contains("onError"));
        assertTrue(states.contains("从服务器获取应用ID错误:设备ID未注册:D-unknown"));
        assertEquals(0, count("appState"));
    }

    @Test
    public void noServerReachesBothListeners() throws IOException, InterruptedException {
        // The port is bound and then released at once, so nothing is expected to be listening
        // there when the service connects.
        try (ServerSocket socket = new ServerSocket(0)) {
            usePort(socket.getLocalPort());
        }
        bind().startReport("P-1", listener);
        await(() -> events.contains("onError"));
        assertEquals(List.of("onError"), events);
        assertTrue(states.stream().anyMatch(s -> s.startsWith("获取设备ID错误:")));
    }

    /**
     * Destroying the service should send the termination message to the state listener and leave
     * no timer ticking.
     */
    @Test
    public void destroyEndsTimerAndTellsStateListener() throws InterruptedException {
        startAndAwait("P-1");
        controller.destroy();
        assertTrue(states.contains("终止统计分析服务"));
        assertNoMoreTicks();
    }

    /**
     * Destroying right after start should drop the requests already begun. Two settles give any
     * stray request time to land, and none may be accepted or reach the listener.
     */
    @Test
    public void destroyDropsPendingRequests() throws InterruptedException {
        bind().startReport("P-1", listener);
        controller.destroy();
        settle();
        settle();
        assertEquals(0, count("appId"));
        assertTrue(events.isEmpty());
    }

    /**
     * The same fields in any order are expected to give the same person ID, different fields a
     * different one, and an empty map a state of "0".
     */
    @Test
    public void userApiGivesPersonIdForFields() {
        APIManager apiManager = APIManager.getInstance(context);
        Response first = apiManager.getUserApiService().getUserID(Map.of("name", "张三", "phone", "100")).blockingFirst();
        Response again = apiManager.getUserApiService().getUserID(Map.of("phone", "100", "name", "张三")).blockingFirst();
        Response other = apiManager.getUserApiService().getUserID(Map.of("name", "李四")).blockingFirst();
        assertEquals("1", first.getState());
        assertEquals(first.getData(), again.getData());
        assertNotEquals(first.getData(), other.getData());
        assertEquals("0", apiManager.getUserApiService().getUserID(Map.of()).blockingFirst().getState());
    }
}
