/*
 * Shows a NodesPage as the whole screen, passes lifecycle calls on to it, and gives it three
 * services: a login dialog, a JSON request helper aimed at the saved backend address, and
 * connecting to a node. Network work runs on app.worker, and results come back through
 * runOnUiThread, so busy and page rendering are only touched on the main thread. Connecting
 * fetches a node's config, normalises it through TunnelConfig, stores it as the selected profile
 * and asks for VPN consent. onActivityResult then starts TunnelService. A 401 anywhere surfaces as
 * SecurityException, which callers turn into a login prompt or a wrong-password message.
 */
package com.lantatec.vpn;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.VpnService;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

public final class MainActivity extends Activity {
    /**
     * Request code checked in onActivityResult, and also passed directly when consent is already
     * held.
     */
    private static final int VPN_CONSENT = 1;

    /**
     * Bound to the main looper, so anything posted to it runs on the UI thread.
     */
    final Handler handler = new Handler(Looper.getMainLooper());
    VpnApp app;
    /** True while a connect is in flight. */
    boolean busy;
    private NodesPage page;

    @Override protected void onCreate(Bundle state) {
        super.onCreate(state);
        app = (VpnApp) getApplication();
        page = new NodesPage(this);
        setContentView(page.view());
        page.setActive(true);
    }

    @Override protected void onResume() {
        super.onResume();
        page.resume();
    }

    @Override protected void onPause() {
        page.pause();
        super.onPause();
    }

    @Override protected void onDestroy() {
        page.destroy();
        super.onDestroy();
    }

    /**
     * Converts density-independent units to whole pixels. For example, 22 at density 2.0 gives
     * Math.round(44.0) = 44, and 8 at density 1.5 gives 12.
     */
    int dp(int value) { return Math.round(value * getResources().getDisplayMetrics().density); }

    /** 登录对话框：后台地址、账号和密码；成功后保存账户并刷新节点页。 */
    void authDialog() {
        // Avoids attaching a dialog window to an activity that is already closing.
        if (isFinishing()) return;
        LinearLayout form = new LinearLayout(this);
        form.setOrientation(LinearLayout.VERTICAL);
        form.setPadding(dp(22), dp(8), dp(22), 0);
        EditText address = field(form, "后台地址", InputType.TYPE_TEXT_VARIATION_URI);
        // Prefilled with the saved address, which is the empty string before any login because
        // backend() uses optString.
        address.setText(app.backend());
        EditText username = field(form, "账号", 0);
        EditText password = field(form, "密码", InputType.TYPE_TEXT_VARIATION_PASSWORD);
        // The positive button gets no listener here and is wired after show(), so a tap does not
        // dismiss the dialog automatically and it stays open on errors.
        AlertDialog dialog = new AlertDialog.Builder(this).setTitle("登录账号").setView(form)
                .setPositiveButton("登录", null).setNegativeButton("取消", null).create();
        dialog.show();
        // getButton only returns the button once the dialog is shown, hence this order.
        Button login = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        login.setOnClickListener(v -> {
            String backend = address.getText().toString().trim();
            String user = username.getText().toString().trim();
            // Unlike the address and account, the password is not trimmed, so surrounding spaces
            // are part of it.
            String secret = password.getText().toString();
            if (backend.isEmpty() || user.isEmpty() || secret.isEmpty()) {
                toast("请填写后台地址、账号和密码");
                return;
            }
            // Blocks a second tap from queueing another login while one runs. It is re-enabled
            // only on failure, because success dismisses the dialog.
            login.setEnabled(false);
            app.worker.execute(() -> {
                try {
                    // Saved before the request because request() reads the address from
                    // app.backend(). A failed login still keeps the new address.
                    app.backend(backend);
                    JSONObject answer = request("POST", "client/login",
                            new JSONObject().put("username", user).put("password", secret), null);
                    // Only the token and the user object are kept. If either is missing, getString
                    // or getJSONObject throws, and the catch below reports a failed login.
                    app.account(new JSONObject().put("token", answer.getString("token"))
                            .put("user", answer.getJSONObject("user")));
                    runOnUiThread(() -> {
                        dialog.dismiss();
                        page.refreshAccount();
                    });
                } catch (Exception error) {
                    runOnUiThread(() -> {
                        login.setEnabled(true);
                        // SecurityException comes only from the 401 branch of request(). Every
                        // other failure shows its message.
                        toast(error instanceof SecurityException ? "账号或密码错误" : "登录失败：" + error.getMessage());
                    });
                }
            });
        });
    }

    /**
     * Sends a JSON request to the saved backend address. A 401 throws SecurityException, other
     * errors an IOException with the server's "error" text.
     */
    JSONObject request(String method, String path, JSONObject body, String token) throws Exception {
        String base = app.backend();
        HttpURLConnection connection = (HttpURLConnection) new URL(base.endsWith("/") ? base + path : base + "/" + path).openConnection();
        try {
            // Milliseconds: 10 s to connect, 15 s for each read.
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(15000);
            connection.setRequestMethod(method);
            connection.setRequestProperty("Accept", "application/json");
            if (token != null) connection.setRequestProperty("Authorization", "Bearer " + token);
            if (body != null) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                try (OutputStream out = connection.getOutputStream()) { out.write(body.toString().getBytes(StandardCharsets.UTF_8)); }
            }
            int code = connection.getResponseCode();
            // Checked before any body is read, so a 401 always becomes SecurityException whatever
            // the server sent.
            if (code == 401) throw new SecurityException("登录已失效");
            // Error statuses carry their body on the error stream, which may be null. read() turns
            // null into "".
            String text = read(code < 400 ? connection.getInputStream() : connection.getErrorStream());
            if (code < 400) return new JSONObject(text);
            String message = "HTTP " + code;
            // Prefers the server's "error" field. An empty or non-JSON body makes JSONObject
            // throw, so the message stays, for example, "HTTP 500".
            try { message = new JSONObject(text).optString("error", message); } catch (Exception ignored) {}
            throw new IOException(message);
        } finally {
            // Runs on every path, including both throws above.
            connection.disconnect();
        }
    }

    /** Fetches the node's config, keeps it as the selected profile, then brings the tunnel up. */
    void connectNode(int id) {
        JSONObject account = app.account();
        // Ignored while another connect is in flight or when nobody is logged in.
        if (busy || account == null) return;
        busy = true;
        // Rendered once after busy is set and again after it is cleared on either path below.
        page.renderSelection();
        app.worker.execute(() -> {
            try {
                // Uses the token from the account read at the start, so a login that lands
                // meanwhile does not change this request.
                JSONObject answer = request("GET", "client/nodes/" + id + "/config", null, account.optString("token"));
                // The config is parsed and rewritten before anything is stored: invalid text
                // throws here, and the profile keeps the normalised wg-quick text. account_id and
                // node_id let keepProfile find the existing profile for the same pair.
                app.keepProfile(new JSONObject().put("name", answer.getString("name"))
                        .put("config", TunnelConfig.parse(answer.getString("config")).toWgQuickString())
                        .put("account_id", account.getJSONObject("user").getInt("id")).put("node_id", id));
                runOnUiThread(() -> {
                    busy = false;
                    page.renderSelection();
                    // prepare returns null when consent was already given. In that case the result
                    // handler is called directly with RESULT_OK, so both cases follow one path.
                    Intent consent = VpnService.prepare(this);
                    if (consent == null) onActivityResult(VPN_CONSENT, RESULT_OK, null);
                    else startActivityForResult(consent, VPN_CONSENT);
                });
            } catch (Exception error) {
                runOnUiThread(() -> {
                    busy = false;
                    page.renderSelection();
                    // An expired token reopens the login dialog instead of showing a toast.
                    if (error instanceof SecurityException) authDialog();
                    else toast("连接失败：" + error.getMessage());
                });
            }
        });
    }

    @Override protected void onActivityResult(int request, int result, Intent data) {
        if (request != VPN_CONSENT) return;
        // The intent carries no data, because TunnelService reads the selected profile from
        // VpnApp.
        if (result == RESULT_OK) startService(new Intent(this, TunnelService.class));
        else toast("未获得 VPN 授权，未建立连接");
    }

    /**
     * The variation is OR-ed onto TYPE_CLASS_TEXT; 0 gives plain text.
     */
    private EditText field(LinearLayout form, String hint, int variation) {
        EditText field = new EditText(this);
        field.setSingleLine(true);
        field.setHint(hint);
        field.setInputType(InputType.TYPE_CLASS_TEXT | variation);
        form.addView(field);
        return field;
    }

    private void toast(String message) { Toast.makeText(this, message, Toast.LENGTH_LONG).show(); }

    /**
     * Reads to the end in 4 KB chunks, closes the stream and decodes the bytes as UTF-8.
     */
    private static String read(InputStream in) throws IOException {
        if (in == null) return "";
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (InputStream stream = in) { byte[] buffer = new byte[4096]; for (int n; (n = stream.read(buffer)) != -1;) out.write(buffer, 0, n); }
        return out.toString("UTF-8");
    }
}
