/*
 * Holds app-wide state: one worker thread for network jobs, the selected profile, and a
 * ProfileCatalog loaded from shared preferences at start. Every catalog accessor is synchronized
 * on the application object, so the worker and main threads see one consistent catalog. Each
 * change is followed by save(), which writes the whole document as one JSON string. profile is
 * volatile because TunnelService and activities read it without taking the lock.
 */
package com.lantatec.vpn;

import android.app.Application;
import android.content.SharedPreferences;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/** 连接、账户与后台地址都存放在一份 ProfileCatalog 文档里，每次改动后保存。 */
public final class VpnApp extends Application {
    /**
     * One thread, so queued jobs run one at a time in submission order.
     */
    final ExecutorService worker = Executors.newSingleThreadExecutor();
    /** 当前选择的连接；没有选择时为 null。 */
    volatile JSONObject profile;
    private ProfileCatalog catalog;

    @Override public void onCreate() {
        super.onCreate();
        try {
            String saved = prefs().getString("catalog", null);
            // With nothing saved, the catalog starts empty. Unreadable saved JSON makes startup
            // fail through IllegalStateException.
            catalog = new ProfileCatalog(saved == null ? null : new JSONObject(saved));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        profile = catalog.selected();
    }

    synchronized JSONObject account() { return catalog.account(); }

    synchronized void account(JSONObject account) throws Exception {
        catalog.account(account);
        save();
    }

    /** Stores the list only while token is still the account's, so a late fetch cannot touch a newer login. */
    synchronized void cacheNodes(String token, JSONArray nodes) throws Exception {
        JSONObject current = catalog.account();
        if (current == null || !token.equals(current.optString("token"))) return;
        // Adds the list to a copy made through the account's JSON text rather than changing the
        // current object.
        catalog.account(new JSONObject(current.toString()).put("cached_nodes", nodes));
        save();
    }

    /** Updates the profile of the same account and node, or adds one, and selects it. */
    synchronized void keepProfile(JSONObject next) throws Exception {
        String id = null;
        JSONArray profiles = catalog.profiles();
        // Looks for an existing profile with the same account_id and node_id, stopping at the
        // first match.
        for (int i = 0; i < profiles.length() && id == null; i++) {
            JSONObject p = profiles.getJSONObject(i);
            if (p.optInt("account_id", -1) == next.getInt("account_id") && p.optInt("node_id", -1) == next.getInt("node_id")) id = p.getString("id");
        }
        if (id == null) catalog.add(next);
        else {
            // The stored profile keeps its id, so a repeat connect to the same node replaces it
            // instead of adding a second one.
            catalog.update(new JSONObject(next.toString()).put("id", id));
            catalog.select(id);
        }
        profile = catalog.selected();
        save();
    }

    /**
     * The empty string when no address was ever saved.
     */
    synchronized String backend() { return catalog.document().optString("backend"); }

    synchronized void backend(String address) throws Exception {
        catalog.document().put("backend", address);
        save();
    }

    private SharedPreferences prefs() { return getSharedPreferences("catalog", MODE_PRIVATE); }

    /**
     * apply writes asynchronously; the in-memory catalog is already current.
     */
    private void save() { prefs().edit().putString("catalog", catalog.document().toString()).apply(); }
}
