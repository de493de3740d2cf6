/*
 * 上报服务端的替身（stand-in）：真正的统计服务端在这里拿不到，这是一个小的可工作的替代品，
 * 用 JDK HttpServer 和 Gson 写成，只服务 APIManager 各接口提交的路径（/as/clientSdkApi/ 下），
 * 按 entity.Response 读取的 JSON（state、data、error）作答，state "1" 表示成功，"0" 表示失败。
 * 数据只存在内存中。启动：mvn -q test-compile exec:java -Dexec.args=8030
 */
package stubs;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class ReportServer {
    public static final String BASE_PATH = "/as/clientSdkApi/";

    private final Gson gson = new Gson();
    private final HttpServer server;
    /** 设备标识 -> 设备ID */
    private final Map<String, String> deviceIds = new HashMap<>();
    /** 设备ID、包名、版本 -> 应用ID */
    private final Map<String, String> appIds = new HashMap<>();
    /** 应用ID -> 所属设备ID */
    private final Map<String, String> appDevices = new HashMap<>();
    /** 表单字段 -> 个人ID */
    private final Map<String, String> personIds = new HashMap<>();
    /** 路径 -> 已接受的请求 */
    private final Map<String, List<JsonObject>> accepted = new HashMap<>();
    private int lastId;

    public ReportServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(port), 0);
        server.createContext(BASE_PATH, this::handle);
    }

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args.length > 0 ? args[0] : "8030");
        new ReportServer(port).start();
        System.out.println("上报服务端替身已启动: http://127.0.0.1:" + port + BASE_PATH);
    }

    /** 启动并返回实际端口（端口 0 时由系统分配） */
    public int start() {
        server.start();
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** 某个路径下已接受的请求，按到达顺序 */
    public synchronized List<JsonObject> accepted(String path) {
        return new ArrayList<>(accepted.getOrDefault(path, new ArrayList<>()));
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().substring(BASE_PATH.length());
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        JsonObject answer;
        synchronized (this) {
            answer = answer(path, body);
        }
        System.out.println("[ReportServer] " + path + " " + body + " -> " + answer);
        byte[] bytes = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private JsonObject answer(String path, String body) {
        JsonObject request;
        try {
            request = "userInfo".equals(path) ? formFields(body) : gson.fromJson(body, JsonObject.class);
        } catch (JsonParseException | IllegalArgumentException e) {
            return failure("请求格式错误:" + e.getMessage());
        }
        if (request == null) {
            return failure("请求为空");
        }
        switch (path) {
            case "deviceId":
                return deviceId(request);
            case "appId":
                return appId(request);
            case "deviceState":
                return deviceState(request);
            case "appState":
            case "appResUsed":
            case "appCountPlus":
                String error = appError(request);
                if (error == null && "appState".equals(path) && text(request, "appState").isEmpty()) {
                    error = "缺少应用状态";
                }
                return error != null ? failure(error) : keep(path, request, "");
            case "userInfo":
                return personId(request);
            default:
                return failure("未知接口:" + path);
        }
    }

    private JsonObject deviceId(JsonObject request) {
        String identifier = text(request, "identifier");
        if (identifier.isEmpty()) {
            return failure("缺少设备标识");
        }
        return keep("deviceId", request, deviceIds.computeIfAbsent(identifier, key -> newId("D")));
    }

    private JsonObject appId(JsonObject request) {
        String deviceId = text(request, "deviceId");
        String packageName = text(request, "packageName");
        String error = deviceError(deviceId);
        if (error != null) {
            return failure(error);
        }
        if (packageName.isEmpty() || !request.has("appVersionCode")) {
            return failure("缺少应用包名或版本");
        }
        String key = deviceId + "|" + packageName + "|" + text(request, "appVersionCode") + "|"
                + text(request, "appVersionName");
        String appId = appIds.computeIfAbsent(key, k -> newId("A"));
        appDevices.put(appId, deviceId);
        return keep("appId", request, appId);
    }

    private JsonObject deviceState(JsonObject request) {
        String error = deviceError(text(request, "deviceId"));
        return error == null ? keep("deviceState", request, "") : failure(error);
    }

    /** 设备ID不是本服务端给出的时返回错误信息 */
    private String deviceError(String deviceId) {
        return deviceIds.containsValue(deviceId) ? null : "设备ID未注册:" + deviceId;
    }

    /** 应用类请求需要已注册的设备ID和属于该设备的应用ID，不满足时返回错误信息 */
    private String appError(JsonObject request) {
        String deviceId = text(request, "deviceId");
        String appId = text(request, "appId");
        String error = deviceError(deviceId);
        if (error == null && !deviceId.equals(appDevices.get(appId))) {
            error = "应用ID未注册:" + appId;
        }
        return error;
    }

    private JsonObject personId(JsonObject fields) {
        if (fields.size() == 0) {
            return failure("缺少个人信息");
        }
        // 字段排序后作为键，同样的字段得到同一个个人ID
        Map<String, String> sorted = new TreeMap<>();
        for (Map.Entry<String, JsonElement> field : fields.entrySet()) {
            sorted.put(field.getKey(), field.getValue().getAsString());
        }
        return keep("userInfo", fields, personIds.computeIfAbsent(sorted.toString(), key -> newId("P")));
    }

    private JsonObject formFields(String body) {
        JsonObject fields = new JsonObject();
        for (String pair : body.split("&")) {
            if (!pair.isEmpty()) {
                String[] parts = pair.split("=", 2);
                fields.addProperty(URLDecoder.decode(parts[0], StandardCharsets.UTF_8),
                        parts.length > 1 ? URLDecoder.decode(parts[1], StandardCharsets.UTF_8) : "");
            }
        }
        return fields;
    }

    private String newId(String prefix) {
        return prefix + (++lastId);
    }

    private static String text(JsonObject request, String name) {
        JsonElement value = request.get(name);
        return value == null || value.isJsonNull() ? "" : value.getAsString();
    }

    private JsonObject keep(String path, JsonObject request, String data) {
        accepted.computeIfAbsent(path, key -> new ArrayList<>()).add(request);
        JsonObject answer = new JsonObject();
        answer.addProperty("state", "1");
        answer.addProperty("data", data);
        return answer;
    }

    private static JsonObject failure(String error) {
        JsonObject answer = new JsonObject();
        answer.addProperty("state", "0");
        answer.addProperty("error", error);
        return answer;
    }
}
