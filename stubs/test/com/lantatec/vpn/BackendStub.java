/*
 * Stand-in for the VPN's backend server, on the JDK's HttpServer. Users and nodes come from
 * stubs/backend.json; tokens are random and kept in memory, so a restart expires them. It serves
 * client/login, client/nodes and client/nodes/{id}/config, building each config for its user and
 * node.
 */
package com.lantatec.vpn;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

final class BackendStub {
    private static final Pattern CONFIG = Pattern.compile("/client/nodes/(\\d+)/config");
    private final SecureRandom random = new SecureRandom();
    private final Map<String, JSONObject> tokens = new ConcurrentHashMap<>();
    private final JSONObject data;
    private final HttpServer server;

    BackendStub(int port) throws Exception {
        data = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/backend.json")), StandardCharsets.UTF_8));
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/client/", this::handle);
        server.start();
    }

    String url() { return "http://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort() + "/"; }

    int port() { return server.getAddress().getPort(); }

    void stop() { server.stop(0); }

    private void handle(HttpExchange exchange) throws IOException {
        int code = 200;
        JSONObject answer;
        try {
            String path = exchange.getRequestURI().getPath(), auth = exchange.getRequestHeaders().getFirst("Authorization");
            JSONObject user = auth != null && auth.startsWith("Bearer ") ? tokens.get(auth.substring(7)) : null;
            Matcher config = CONFIG.matcher(path);
            JSONObject node = config.matches() ? find("nodes", "id", config.group(1)) : null;
            if (path.equals("/client/login") && exchange.getRequestMethod().equals("POST")) {
                JSONObject body = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                user = find("users", "name", body.optString("username"));
                if (user == null || !user.getString("password").equals(body.optString("password"))) {
                    code = 401;
                    answer = new JSONObject().put("error", "账号或密码错误");
                } else {
                    String token = new BigInteger(160, random).toString(36);
                    tokens.put(token, user);
                    answer = new JSONObject().put("token", token)
                            .put("user", new JSONObject().put("id", user.getInt("id")).put("name", user.getString("name")));
                }
            } else if (user == null) {
                code = 401;
                answer = new JSONObject().put("error", "登录已失效");
            } else if (path.equals("/client/nodes")) {
                JSONArray nodes = new JSONArray();
                for (int i = 0; i < data.getJSONArray("nodes").length(); i++) {
                    JSONObject listed = new JSONObject(data.getJSONArray("nodes").getJSONObject(i).toString());
                    listed.remove("public_key");
                    nodes.put(listed);
                }
                answer = new JSONObject().put("nodes", nodes);
            } else if (node != null) {
                int id = node.getInt("id"), userId = user.getInt("id");
                answer = new JSONObject().put("name", node.getString("name")).put("config", "[Interface]\nPrivateKey = "
                        + user.getString("private_key") + "\nAddress = 10.8." + id + "." + userId + "/32\nDNS = 10.8." + id
                        + ".1\n\n[Peer]\nPublicKey = " + node.getString("public_key") + "\nAllowedIPs = 0.0.0.0/0\nEndpoint = "
                        + node.getString("endpoint") + "\nPersistentKeepalive = 25\n");
            } else {
                code = 404;
                answer = new JSONObject().put("error", "未找到");
            }
        } catch (Exception e) {
            code = 400;
            answer = new JSONObject();
            try { answer.put("error", "请求无效"); } catch (Exception ignored) {}
        }
        byte[] bytes = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) { out.write(bytes); }
    }

    private JSONObject find(String list, String key, String value) throws Exception {
        JSONArray items = data.getJSONArray(list);
        for (int i = 0; i < items.length(); i++) if (items.getJSONObject(i).optString(key).equals(value)) return items.getJSONObject(i);
        return null;
    }
}
