/*
 * Robolectric tests that drive the whole nodes screen against BackendStub: login, sync, caching,
 * search, session expiry, latency probes, choosing the best node, and bringing tunnels up through
 * TunnelService. Views are found by matching their text or hint against a regular expression.
 * waitUntil pumps the main looper so results posted from worker and probe threads are delivered.
 * Each test gets a fresh backend and activity, and logIn waits for the synced status line before
 * going on. fillLogin, find and waitUntil are static so Launch can reuse them.
 */
package com.lantatec.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class NodesScreenTest {
    private BackendStub backend;
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before public void start() throws Exception {
        backend = new BackendStub(0);
        open();
    }

    @After public void stop() {
        // Runs the full lifecycle so the page's pause and destroy code runs after each test.
        controller.pause().stop().destroy();
        backend.stop();
    }

    @Test public void loginRefusesEmptyFieldsAndWrongPassword() throws Exception {
        // An empty password is refused before any request is made.
        AlertDialog dialog = fillLogin(root(), backend.url(), "");
        assertEquals("请填写后台地址、账号和密码", ShadowToast.getTextOfLatestToast());
        ((TextView) find(dialog.getWindow().getDecorView(), "密码")).setText("wrong");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitUntil(() -> "账号或密码错误".equals(ShadowToast.getTextOfLatestToast()));
        // After the 401, the dialog is still open and no account has been stored.
        assertTrue(dialog.isShowing());
        assertNull(activity.app.account());
    }

    @Test public void syncShowsCardsWithFlagAndState() throws Exception {
        logIn();
        assertNotNull(find(root(), "🇭🇰"));
        assertNotNull(find(root(), "🇯🇵"));
        assertNotNull(find(root(), "Edge"));
        assertNotNull(find(root(), "● 暂时离线"));
        assertNotNull(find(root(), "4 个节点"));
        // The synced list of four nodes is also cached on the account.
        assertEquals(4, activity.app.account().getJSONArray("cached_nodes").length());
    }

    @Test public void nextStartShowsCachedListAsUnverified() throws Exception {
        logIn();
        // Simulates a restart: the activity goes away, the backend stops, and the app reloads its
        // catalog from preferences. The new screen first shows the cached list as unverified, then
        // keeps it when sync fails.
        controller.pause().stop().destroy();
        backend.stop();
        activity.app.onCreate();
        open();
        assertNotNull(find(root(), "上次状态 · 正在验证"));
        waitFor("节点同步暂时失败，保留上次列表；10 秒后重试");
        assertNotNull(find(root(), "JP Tokyo"));
    }

    @Test public void searchMatchesNameCountryAndRegion() throws Exception {
        logIn();
        TextView search = (TextView) find(root(), "搜索国家、地区或节点名称");
        search.setText("日本");
        assertNotNull(find(root(), "JP Tokyo"));
        assertNull(find(root(), "香港 01"));
        search.setText("香港");
        assertNotNull(find(root(), "香港 01"));
        search.setText("nowhere");
        assertNotNull(find(root(), "没有匹配的节点"));
    }

    @Test public void restartedBackendShowsLoginExpired() throws Exception {
        logIn();
        int port = backend.port();
        backend.stop();
        // A new backend on the same port does not know the old token, so the next sync gets a 401.
        backend = new BackendStub(port);
        find(root(), "同步").performClick();
        waitFor("登录已失效，请重新登录后获取节点");
        assertNotNull(find(root(), "登录已失效"));
        find(root(), "登录").performClick();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test public void latencyOfLoopbackNodesAndUnreachableHost() throws Exception {
        logIn();
        waitFor("测延迟");
        find(root(), "测延迟").performClick();
        assertNotNull(find(root(), "测量中…"));
        waitFor("测延迟");
        // After one probe round there is a measured node, an unreachable one and an offline one.
        assertNotNull(find(root(), "\\d+ ms"));
        assertNotNull(find(root(), "暂无法测得"));
        assertNotNull(find(root(), "节点离线"));
    }

    @Test public void bestNodeIsChosenAndConnected() throws Exception {
        logIn();
        find(root(), "测延迟并连接最优节点").performClick();
        waitFor("已选择当前延迟最低的节点 · \\d+ ms");
        waitFor("当前选择");
        int node = activity.app.profile.getInt("node_id");
        // Either of the two nodes with a measured latency may win.
        assertTrue(node == 1 || node == 2);
    }

    @Test public void tappedNodeBringsItsTunnelUp() throws Exception {
        logIn();
        // Starts the service with the exact intent the activity asked for, after consent was
        // granted.
        ServiceController<TunnelService> service = Robolectric.buildService(TunnelService.class, connect("JP Tokyo", Activity.RESULT_OK))
                .create().startCommand(0, 1);
        assertNotNull(find(card("JP Tokyo"), "当前选择"));
        assertEquals("10.8.2.7/32", WireGuardEngine.config.addresses.get(0).toString());
        assertTrue(WireGuardEngine.tunnel.getFileDescriptor().valid());
        // The engine received the same normalised text that was stored as the profile.
        assertEquals(activity.app.profile.getString("config"), WireGuardEngine.config.toWgQuickString());

        ParcelFileDescriptor first = WireGuardEngine.tunnel;
        connect("香港 01", Activity.RESULT_OK);
        service.startCommand(0, 2);
        assertEquals("10.8.1.7/32", WireGuardEngine.config.addresses.get(0).toString());
        // Switching to another node closed the first tunnel's descriptor.
        assertFalse(first.getFileDescriptor().valid());
        assertEquals(1, activity.app.profile.getInt("node_id"));
        connect("JP Tokyo", Activity.RESULT_OK);
        JSONObject saved = new JSONObject(activity.getSharedPreferences("catalog", 0).getString("catalog", ""));
        // Connecting to JP Tokyo again reused its profile, so only two profiles are saved.
        assertEquals(2, saved.getJSONArray("profiles").length());
        assertEquals(2, activity.app.profile.getInt("node_id"));
        service.destroy();
        // Destroying the service stops the engine.
        assertNull(WireGuardEngine.config);
    }

    @Test public void refusedConsentStartsNoTunnel() throws Exception {
        logIn();
        // Refused consent means no service start is requested.
        assertNull(connect("JP Tokyo", Activity.RESULT_CANCELED));
        assertEquals("未获得 VPN 授权，未建立连接", ShadowToast.getTextOfLatestToast());
    }

    /** Taps the node's card, answers the VPN consent and returns the service start it asked for. */
    private Intent connect(String name, int consent) throws Exception {
        card(name).performClick();
        // Waits for the worker to fetch the config and the consent screen to be requested.
        waitUntil(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(request, consent, null);
        Intent started = shadowOf(activity).getNextStartedService();
        // Any service start must target TunnelService.
        if (started != null) assertEquals(TunnelService.class.getName(), started.getComponent().getClassName());
        return started;
    }

    private void open() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    /** Opens the login dialog from the screen's 登录账号 button, fills it and presses 登录. */
    static AlertDialog fillLogin(View screen, String backend, String password) {
        // Needs the screen's 登录账号 button to be visible.
        find(screen, "登录账号").performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        View form = dialog.getWindow().getDecorView();
        ((TextView) find(form, "后台地址")).setText(backend);
        ((TextView) find(form, "账号")).setText("demo");
        ((TextView) find(form, "密码")).setText(password);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        return dialog;
    }

    private void logIn() throws Exception {
        AlertDialog dialog = fillLogin(root(), backend.url(), "demo-pass");
        waitFor("已同步 · 每 10 秒自动更新");
        assertFalse(dialog.isShowing());
    }

    private View root() { return activity.getWindow().getDecorView(); }

    private View card(String name) {
        View view = find(root(), name);
        while (!view.isClickable()) view = (View) view.getParent();
        return view;
    }

    /** The first view whose text or hint matches the pattern. */
    static View find(View view, String pattern) {
        // Depth first with children in order. String.matches needs the whole text to match, so a
        // pattern like "\\d+ ms" does not match a longer label.
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            if (text.getText().toString().matches(pattern) || text.getHint() != null && text.getHint().toString().matches(pattern)) return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), pattern);
                if (found != null) return found;
            }
        }
        return null;
    }

    private void waitFor(String pattern) throws Exception { waitUntil(() -> find(root(), pattern) != null); }

    /** Runs the main looper until the condition holds, while worker and probe threads answer. */
    static void waitUntil(java.util.function.BooleanSupplier condition) throws Exception {
        // Polls every 20 ms for up to 20 s, idling the main looper before each check, and fails
        // with AssertionError on timeout.
        for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
        }
        throw new AssertionError("timed out");
    }
}
