/*
 * Builds and runs the node list screen: a scrollable column with a recommendation card, a search
 * field, sync and latency buttons, and one card per node taken from the account's node JSON. While
 * the page is both active and resumed, a handler tick re-reads the account and fetches the node
 * list every ten seconds. The fetch runs on the host's worker and applies its result on the UI
 * thread only if the request, lifecycle and account counters still match. Latency probes run on a
 * two-thread pool and are matched to a probe generation number, so resetProbes discards every
 * in-flight result. Automatic best selection waits until the fetch is done and no probe is
 * pending, then connects the online node with the lowest latency.
 */
package com.lantatec.vpn;

import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.SystemClock;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.SSLException;

import org.json.JSONArray;
import org.json.JSONObject;

final class NodesPage {
    private static final String PROBE_NOTE =
            "延迟为当前网络的 ICMP 往返时间，不代表下载速度。节点不响应探测时，可手动尝试连接。";
    private static final int INK = Color.rgb(23, 35, 65);
    private static final int PURPLE = Color.rgb(92, 82, 219);
    private static final int MUTED = Color.rgb(131, 144, 167);
    private static final int GREEN = Color.rgb(16, 185, 129);
    private static final int RED = Color.rgb(202, 70, 88);
    private static final int BG = Color.rgb(245, 247, 252);

    private final MainActivity host;
    private final ScrollView scroll;
    private final EditText search;
    private final Button test;
    private final Button best;
    private final Button retry;
    private final TextView sync;
    private final LinearLayout cards;
    private final TextView notice;
    private final TextView count;
    /**
     * Two threads means at most two probes measure at once; the rest queue behind them.
     */
    private final ExecutorService probes = Executors.newFixedThreadPool(2);
    /**
     * Probe threads and the UI thread both reach this set, hence the concurrent set; the probe
     * receives it, and resetProbes destroys every process found in it.
     */
    private final Set<Process> running = ConcurrentHashMap.newKeySet();
    /**
     * Keyed by node id and read and written only on the UI thread; -1 is stored for offline nodes,
     * and any negative value renders as not measurable.
     */
    private final Map<Integer, Long> latencies = new HashMap<>();
    /**
     * SystemClock.elapsedRealtime() of each node's last result, used by measureNodes to skip
     * probes younger than 25 seconds.
     */
    private final Map<Integer, Long> measuredAt = new HashMap<>();
    /**
     * Rebuilt by every drawCards call, so only labels currently on screen receive latency updates.
     */
    private final Map<Integer, TextView> latencyLabels = new HashMap<>();
    /**
     * Node ids whose probe is queued or running; while non-empty, the test button stays disabled
     * and attemptBest waits.
     */
    private final Set<Integer> pending = new HashSet<>();

    private JSONArray nodes = new JSONArray();
    private String accountToken = "";
    /**
     * JSON text of the last fetched list; refreshNodes compares against it to decide whether
     * probes must be reset and cards redrawn.
     */
    private String signature = "";
    /**
     * Volatile because probe pool threads read it to abandon work that belongs to an older
     * generation.
     */
    private volatile int probeGeneration;
    /**
     * Raised for each request and on stop, so acceptResult takes only the newest request's result.
     */
    private int fetchSequence;
    private int lifecycleGeneration;
    private boolean active;
    private boolean resumed;
    private boolean destroyed;
    private boolean fetching;
    private boolean expired;
    /**
     * True while the shown list came from the account's cache, or after a failed sync, and has not
     * yet been confirmed by a successful fetch.
     */
    private boolean cached;
    /**
     * Makes the next measureNodes ignore the 25-second freshness window, so every online node is
     * probed again.
     */
    private boolean forceProbe;
    private boolean bestPending;
    /**
     * Account token at the moment best selection was requested; attemptBest connects only if the
     * live account still has this token.
     */
    private String bestToken = "";

    /**
     * Removing callbacks before reposting keeps at most one tick queued, even if start also posts
     * one.
     */
    private final Runnable tick = new Runnable() {
        @Override public void run() {
            if (!isRunning()) return;
            refreshAccount();
            refreshNodes();
            host.handler.removeCallbacks(this);
            host.handler.postDelayed(this, 10000L);
        }
    };

    /**
     * Ends with refreshAccount so cached nodes appear immediately; no tick starts here because the
     * page is neither active nor resumed yet.
     */
    NodesPage(MainActivity host) {
        this.host = host;
        scroll = new ScrollView(host);
        scroll.setFillViewport(true);
        scroll.setClipToPadding(false);
        scroll.setBackgroundColor(BG);
        scroll.setVerticalScrollBarEnabled(false);

        LinearLayout root = column();
        root.setPadding(dp(22), dp(18), dp(22), dp(96));
        scroll.addView(root);

        LinearLayout title = new LinearLayout(host);
        title.setGravity(Gravity.CENTER_VERTICAL);
        TextView heading = text("节点列表", 27, INK);
        heading.setTypeface(null, Typeface.BOLD);
        title.addView(heading, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        count = text("0 个节点", 12, PURPLE);
        count.setPadding(dp(11), dp(7), dp(11), dp(7));
        count.setBackground(shape(Color.rgb(235, 232, 255), 20));
        title.addView(count);
        add(root, title, 0);
        add(root, text("找到适合当前网络的连接", 13, MUTED), 7);

        LinearLayout recommended = column();
        recommended.setPadding(dp(20), dp(19), dp(20), dp(19));
        GradientDrawable gradient = new GradientDrawable(GradientDrawable.Orientation.TL_BR,
                new int[]{Color.rgb(56, 83, 199), Color.rgb(113, 64, 211)});
        gradient.setCornerRadius(dp(23));
        recommended.setBackground(gradient);
        recommended.setElevation(dp(3));
        TextView rec = text("让每次连接，更从容", 18, Color.WHITE);
        rec.setTypeface(null, Typeface.BOLD);
        recommended.addView(rec);
        add(recommended, text("测量真实延迟，为你选择响应更快的节点", 12, Color.rgb(222, 226, 255)), 7);
        best = action("测延迟并连接最优节点", true);
        best.setTextColor(PURPLE);
        add(recommended, best, 16);
        best.setOnClickListener(v -> selectBest());
        add(root, recommended, 22);

        search = new EditText(host);
        search.setSingleLine(true);
        search.setTextSize(14);
        search.setTextColor(INK);
        search.setHintTextColor(MUTED);
        search.setHint("搜索国家、地区或节点名称");
        search.setPadding(dp(17), dp(14), dp(17), dp(14));
        search.setBackground(shape(Color.WHITE, 15));
        search.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        search.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        add(root, search, 21);
        search.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            // Every keystroke rebuilds all cards, which also rebinds latencyLabels to the new
            // views.
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) { drawCards(); }
            @Override public void afterTextChanged(Editable editable) {}
        });

        LinearLayout tools = new LinearLayout(host);
        tools.setGravity(Gravity.CENTER_VERTICAL);
        TextView available = text("可用节点", 16, INK);
        available.setTypeface(null, Typeface.BOLD);
        tools.addView(available, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        retry = action("同步", false);
        retry.setContentDescription("重新同步节点列表");
        tools.addView(retry, new LinearLayout.LayoutParams(dp(64), dp(45)));
        test = action("测延迟", false);
        LinearLayout.LayoutParams testParams = new LinearLayout.LayoutParams(dp(82), dp(45));
        testParams.leftMargin = dp(6);
        tools.addView(test, testParams);
        add(root, tools, 15);
        // With no token or an expired login this opens the sign-in dialog instead of syncing.
        retry.setOnClickListener(v -> {
            refreshAccount();
            if (accountToken.isEmpty() || expired) host.authDialog(); else refreshNodes();
        });
        // A cached or empty list is fetched first, with forceProbe carried into that fetch's
        // measurement; otherwise probes reset and run at once, and the flag is cleared straight
        // after.
        test.setOnClickListener(v -> {
            refreshAccount();
            if (accountToken.isEmpty() || expired) {
                host.authDialog();
            } else {
                forceProbe = true;
                if (cached || nodes.length() == 0) refreshNodes(); else {
                    resetProbes();
                    measureNodes(true);
                    forceProbe = false;
                }
            }
        });

        sync = text("登录后即可获取节点", 11, MUTED);
        add(root, sync, 5);
        cards = column();
        add(root, cards, 15);
        notice = text(PROBE_NOTE, 11, MUTED);
        notice.setLineSpacing(dp(4), 1f);
        add(root, notice, 17);
        refreshAccount();
    }

    public View view() { return scroll; }

    /**
     * Ignores repeated values, so a second call with the same value neither restarts nor stops the
     * tick.
     */
    public void setActive(boolean value) {
        if (active == value) return;
        active = value;
        if (isRunning()) start(); else stop();
    }

    /**
     * refreshAccount may already call start; calling start twice is harmless because start removes
     * any queued tick before posting.
     */
    public void resume() {
        resumed = true;
        refreshAccount();
        if (isRunning()) start();
    }

    public void pause() {
        resumed = false;
        stop();
    }

    /**
     * shutdownNow interrupts running probe tasks; stop has already bumped the generations, so
     * their results would be dropped anyway.
     */
    public void destroy() {
        destroyed = true;
        stop();
        probes.shutdownNow();
    }

    /**
     * With an unchanged token this only redraws, which lets host changes such as the selected
     * profile show up. A new token stops all work, clears per-account state and loads the
     * account's cached_nodes, falling back to an empty list when the account or the array is
     * absent.
     */
    public void refreshAccount() {
        JSONObject current = host.app.account();
        String token = current == null ? "" : current.optString("token");
        if (token.equals(accountToken)) {
            renderSelection();
            return;
        }
        stop();
        accountToken = token;
        expired = false;
        bestPending = false;
        bestToken = "";
        forceProbe = false;
        signature = "";
        nodes = current == null ? new JSONArray() : current.optJSONArray("cached_nodes");
        if (nodes == null) nodes = new JSONArray();
        cached = nodes.length() > 0;
        // Clearing the search triggers drawCards through the watcher, and drawCards runs again
        // below once the labels and state are set.
        search.setText("");
        sync.setText(token.isEmpty() ? "登录后即可查看和连接节点"
                : cached ? "已显示上次列表，正在验证当前状态…" : "正在获取节点列表…");
        sync.setTextColor(MUTED);
        retry.setText(token.isEmpty() ? "登录" : "同步");
        drawCards();
        updateActions();
        if (isRunning()) start();
    }

    public void renderSelection() {
        drawCards();
        updateActions();
    }

    /**
     * If the page is not running, bestPending stays set and the fetch happens on the first tick
     * after start, because becoming active or resumed calls start rather than stop.
     */
    public void selectBest() {
        refreshAccount();
        if (accountToken.isEmpty() || expired) {
            host.authDialog();
            return;
        }
        if (host.busy) return;
        bestPending = true;
        bestToken = accountToken;
        forceProbe = true;
        updateActions();
        sync.setText("正在同步节点并测量延迟，完成后自动连接…");
        sync.setTextColor(PURPLE);
        if (isRunning()) refreshNodes();
    }

    private boolean isRunning() { return active && resumed && !destroyed; }

    /**
     * Posting rather than running directly means the first tick runs on the handler's next turn.
     */
    private void start() {
        host.handler.removeCallbacks(tick);
        host.handler.post(tick);
    }

    /**
     * Bumping both counters makes acceptResult reject any fetch still in flight. Clearing fetching
     * lets a later start fetch again without waiting for that stale request.
     */
    private void stop() {
        host.handler.removeCallbacks(tick);
        lifecycleGeneration++;
        fetchSequence++;
        fetching = false;
        bestPending = false;
        resetProbes();
        updateActions();
    }

    /**
     * Guards keep to one fetch at a time and no fetch while the host is busy or the login is
     * missing or expired; token, lifecycle and request id are captured to check the result later.
     */
    private void refreshNodes() {
        if (!isRunning() || fetching || host.busy || accountToken.isEmpty() || expired) return;
        fetching = true;
        final String token = accountToken;
        final int lifecycle = lifecycleGeneration;
        final int requestId = ++fetchSequence;
        updateActions();
        host.app.worker.execute(() -> {
            try {
                JSONObject data = host.request("GET", "client/nodes", null, token);
                JSONArray freshNodes = data.getJSONArray("nodes");
                // A failure to store the cache is swallowed so that the fresh list is still shown.
                try { host.app.cacheNodes(token, freshNodes); } catch (Exception ignored) {}
                host.runOnUiThread(() -> {
                    if (!acceptResult(token, lifecycle, requestId)) return;
                    fetching = false;
                    String nextSignature = freshNodes.toString();
                    boolean changed = !nextSignature.equals(signature);
                    // A list that was cached must be redrawn even when unchanged, so card statuses
                    // switch from the cached wording to live online or offline wording.
                    boolean verifiedCache = cached;
                    nodes = freshNodes;
                    cached = false;
                    signature = nextSignature;
                    // Changed node data makes the old latencies meaningless, so they are cleared
                    // before measuring again.
                    if (changed || forceProbe) resetProbes();
                    if (changed || verifiedCache) drawCards();
                    sync.setText(bestPending ? "正在测量延迟，完成后自动连接最优节点…"
                            : "已同步 · 每 10 秒自动更新");
                    sync.setTextColor(MUTED);
                    notice.setText(PROBE_NOTE);
                    retry.setText("同步");
                    measureNodes(forceProbe);
                    forceProbe = false;
                    updateActions();
                    // Runs after measureNodes so that, if every node was fresh and nothing was
                    // queued, best selection completes right away.
                    attemptBest();
                });
            } catch (Exception error) {
                host.runOnUiThread(() -> {
                    if (!acceptResult(token, lifecycle, requestId)) return;
                    fetching = false;
                    // A SecurityException is treated as an expired login: the list stays, probes
                    // stop, and the cards switch to the expired status.
                    if (error instanceof SecurityException) {
                        expired = true;
                        bestPending = false;
                        resetProbes();
                        sync.setText("登录已失效，请重新登录后获取节点");
                        retry.setText("登录");
                        drawCards();
                    } else {
                        // Keeping cached true for a non-empty list marks it unverified again,
                        // which blocks attemptBest and shows cached status on the cards until a
                        // fetch succeeds.
                        cached = nodes.length() > 0;
                        String message = error instanceof UnknownHostException ? "后台地址解析失败"
                                : error instanceof SocketTimeoutException ? "后台同步超时"
                                : error instanceof SSLException ? "安全连接失败，请检查手机日期和网络"
                                : "节点同步暂时失败";
                        sync.setText(message + (nodes.length() > 0 ? "，保留上次列表" : "") + "；10 秒后重试");
                        // A pending best selection is abandoned instead of connecting on a list
                        // that could not be confirmed.
                        if (bestPending) {
                            bestPending = false;
                            notice.setText("同步未成功，已取消自动选择。可稍后重试，或手动选择已有节点。");
                        }
                        drawCards();
                    }
                    sync.setTextColor(RED);
                    updateActions();
                });
            }
        });
    }

    // Drops results from an older request, a stopped page or a different account.
    private boolean acceptResult(String token, int lifecycle, int requestId) {
        // sameAccount also checks the host's live account, not just this page's stored token.
        return isRunning() && !host.isFinishing() && lifecycle == lifecycleGeneration
                && requestId == fetchSequence && sameAccount(token);
    }

    /**
     * The default value of -2 for a missing user id versus -1 elsewhere is not involved here; a
     * null account always fails this check.
     */
    private boolean sameAccount(String token) {
        JSONObject current = host.app.account();
        return current != null && token.equals(accountToken) && token.equals(current.optString("token"));
    }

    /**
     * Incrementing the generation makes queued tasks return early and drops UI posts from probes
     * already running. Pending is cleared so the test button is enabled again.
     */
    private void resetProbes() {
        probeGeneration++;
        for (Process process : running) process.destroy();
        running.clear();
        pending.clear();
        latencies.clear();
        measuredAt.clear();
        for (TextView label : latencyLabels.values()) {
            label.setText("待测量");
            label.setTextColor(MUTED);
        }
    }

    /**
     * Offline nodes get -1 without a probe. Example of the freshness rule: a node measured at
     * elapsed time 100000 is skipped at 110000 (10000 < 25000) but probed again at 130000 (30000),
     * unless force is set.
     */
    private void measureNodes(boolean force) {
        if (!isRunning() || accountToken.isEmpty() || expired) return;
        final int generation = probeGeneration;
        final String token = accountToken;
        long now = SystemClock.elapsedRealtime();
        for (int i = 0; i < nodes.length(); i++) {
            JSONObject node = nodes.optJSONObject(i);
            if (node == null) continue;
            final int id = node.optInt("id");
            if (!node.optBoolean("online")) {
                latencies.put(id, -1L);
                updateLatency(id);
                continue;
            }
            Long last = measuredAt.get(id);
            if (!force && last != null && now - last < 25000L) continue;
            // Adding to pending before queueing the probe prevents a second probe for the same id
            // while the first is still outstanding.
            if (!pending.add(id)) continue;
            updateLatency(id);
            final String endpoint = node.optString("endpoint");
            probes.execute(() -> {
                // The generation is checked again on the pool thread because a task may wait in
                // the queue long after a reset.
                if (generation != probeGeneration || destroyed) return;
                long milliseconds = NodeProbe.measure(endpoint, running);
                host.runOnUiThread(() -> {
                    // The result is dropped if probes were reset, the page stopped, or the account
                    // changed while the probe was running.
                    if (generation != probeGeneration || !isRunning() || !sameAccount(token)) return;
                    pending.remove(id);
                    latencies.put(id, milliseconds);
                    measuredAt.put(id, SystemClock.elapsedRealtime());
                    updateLatency(id);
                    updateActions();
                    attemptBest();
                });
            });
        }
        updateActions();
    }

    /**
     * Runs only when no fetch is running, the list is confirmed, no probe is outstanding, the host
     * is idle and the requesting account is unchanged. Among online nodes with a non-negative
     * latency the strictly smaller value wins, so ties keep the earlier node: for {3:120, 5:-1,
     * 7:120} node 3 is chosen.
     */
    private void attemptBest() {
        if (!bestPending || !isRunning() || fetching || cached || !pending.isEmpty() || host.busy || !sameAccount(bestToken)) return;
        int bestId = -1;
        long bestLatency = Long.MAX_VALUE;
        for (int i = 0; i < nodes.length(); i++) {
            JSONObject node = nodes.optJSONObject(i);
            if (node == null || !node.optBoolean("online")) continue;
            int id = node.optInt("id");
            Long value = latencies.get(id);
            if (value != null && value >= 0L && value < bestLatency) {
                bestLatency = value;
                bestId = id;
            }
        }
        // The flag is cleared before connecting so that later probe results do not trigger a
        // second connection.
        bestPending = false;
        updateActions();
        if (bestId < 0) {
            sync.setText("未测得可用延迟，请手动尝试连接节点");
            sync.setTextColor(RED);
            return;
        }
        sync.setText("已选择当前延迟最低的节点 · " + bestLatency + " ms");
        sync.setTextColor(PURPLE);
        host.connectNode(bestId);
    }

    private void updateActions() {
        if (retry == null || test == null || best == null) return;
        // Buttons follow fetching, host busy, pending probes and bestPending; callers run this
        // after changing any of those.
        retry.setEnabled(!fetching && !host.busy);
        test.setEnabled(!host.busy && !fetching && pending.isEmpty());
        test.setText(pending.isEmpty() ? "测延迟" : "测延迟中");
        best.setEnabled(!host.busy && !bestPending);
        best.setText(bestPending ? "正在测延迟，完成后自动连接…" : "测延迟并连接最优节点");
    }

    /**
     * Filtering is a case-insensitive substring match over name, country and region joined with
     * spaces. For example, a query of " JP " trims and lowercases to "jp" and matches a region of
     * "Tokyo JP". The empty-state text depends first on whether there is a token, then on whether
     * a query is set.
     */
    private void drawCards() {
        if (cards == null) return;
        latencyLabels.clear();
        cards.removeAllViews();
        count.setText(nodes.length() + " 个节点");
        String query = search.getText().toString().trim().toLowerCase(Locale.ROOT);
        int shown = 0;
        for (int i = 0; i < nodes.length(); i++) {
            JSONObject node = nodes.optJSONObject(i);
            if (node == null) continue;
            String name = node.optString("name", "连接节点");
            String searchable = name + " " + node.optString("country") + " " + node.optString("region");
            if (!query.isEmpty() && !searchable.toLowerCase(Locale.ROOT).contains(query)) continue;
            // The first visible card gets no top margin, and each later card gets 12dp.
            add(cards, nodeCard(node), shown++ == 0 ? 0 : 12);
        }
        if (shown == 0) {
            LinearLayout empty = column();
            empty.setGravity(Gravity.CENTER);
            empty.setPadding(dp(20), dp(29), dp(20), dp(29));
            empty.setBackground(shape(Color.WHITE, 21));
            TextView glyph = text("◎", 40, PURPLE);
            empty.addView(glyph);
            TextView heading = text(accountToken.isEmpty() ? "登录后，开启连接"
                    : !query.isEmpty() ? "没有匹配的节点" : "节点正在路上", 16, INK);
            heading.setTypeface(null, Typeface.BOLD);
            add(empty, heading, 11);
            TextView body = text(accountToken.isEmpty() ? "无需手动填写密钥和服务器地址"
                    : !query.isEmpty() ? "试试搜索其他国家或节点名称" : "可重新同步，或联系管理员检查节点",
                    12, MUTED);
            body.setGravity(Gravity.CENTER);
            add(empty, body, 8);
            if (accountToken.isEmpty()) {
                Button login = action("登录账号", false);
                login.setOnClickListener(v -> host.authDialog());
                add(empty, login, 17);
            }
            cards.addView(empty);
        }
    }

    /**
     * The captured token lets a click that arrives after an account change do nothing. The
     * different fallbacks, -1 for profile fields and -2 for the user id, keep two missing ids from
     * counting as a match.
     */
    private View nodeCard(JSONObject node) {
        final int id = node.optInt("id");
        final String token = accountToken;
        final boolean online = node.optBoolean("online");
        JSONObject currentAccount = host.app.account();
        JSONObject user = currentAccount == null ? null : currentAccount.optJSONObject("user");
        final boolean selected = host.app.profile != null && user != null
                && host.app.profile.optInt("account_id", -1) == user.optInt("id", -2)
                && host.app.profile.optInt("node_id", -1) == id;
        LinearLayout card = column();
        card.setPadding(dp(16), dp(17), dp(16), dp(15));
        GradientDrawable style = shape(selected ? Color.rgb(247, 245, 255) : Color.WHITE, 20);
        style.setStroke(dp(1), selected ? Color.rgb(194, 185, 246) : Color.rgb(234, 238, 248));
        card.setBackground(style);
        card.setElevation(dp(1));
        card.setClickable(true);
        card.setFocusable(true);
        String raw = node.optString("name", "连接节点");
        // The display string is split at its first space: a prefix before a space at position one
        // or later becomes the flag glyph and the rest the name; otherwise a globe glyph is used
        // and the whole string is the name.
        String display = NodeFlags.display(raw);
        int separator = display.indexOf(' ');
        String emoji = separator > 0 ? display.substring(0, separator) : "🌐";
        String name = separator > 0 ? display.substring(separator).trim() : display;
        LinearLayout row = new LinearLayout(host);
        row.setGravity(Gravity.CENTER_VERTICAL);
        TextView flag = text(emoji, 27, INK);
        flag.setGravity(Gravity.CENTER);
        flag.setBackground(shape(Color.rgb(243, 245, 252), 14));
        flag.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        row.addView(flag, new LinearLayout.LayoutParams(dp(47), dp(47)));
        LinearLayout text = column();
        LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        textParams.leftMargin = dp(12);
        TextView title = text(name, 16, INK);
        title.setTypeface(null, Typeface.BOLD);
        title.setMaxLines(2);
        text.addView(title);
        // Status wording and colour take precedence in this order: expired, then cached, then
        // online or offline.
        String status = expired ? "登录已失效" : cached ? "上次状态 · 正在验证" : online ? "● 在线 · 可连接" : "● 暂时离线";
        TextView statusText = text(status, 11, expired ? RED : cached ? MUTED : online ? GREEN : MUTED);
        add(text, statusText, 6);
        row.addView(text, textParams);
        TextView go = text("›", 28, online && !expired ? PURPLE : MUTED);
        go.setGravity(Gravity.CENTER);
        row.addView(go, new LinearLayout.LayoutParams(dp(28), dp(44)));
        card.addView(row);
        View divider = new View(host);
        divider.setBackgroundColor(Color.rgb(236, 239, 248));
        LinearLayout.LayoutParams dividerParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(1));
        dividerParams.topMargin = dp(14);
        dividerParams.bottomMargin = dp(11);
        card.addView(divider, dividerParams);
        LinearLayout bottom = new LinearLayout(host);
        bottom.setGravity(Gravity.CENTER_VERTICAL);
        TextView action = text(selected ? "当前选择" : "点击即可连接", 11, selected ? PURPLE : MUTED);
        bottom.addView(action, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        TextView latency = text("待测量", 13, MUTED);
        latency.setTypeface(null, Typeface.BOLD);
        bottom.addView(latency);
        latencyLabels.put(id, latency);
        updateLatency(id);
        card.addView(bottom);
        card.setContentDescription(name + "，" + status + (selected ? "，当前选择" : "，点击连接"));
        card.setAlpha(!online || expired ? 0.65f : 1f);
        card.setOnClickListener(v -> {
            if (!online || host.busy || !sameAccount(token)) return;
            if (expired) {
                host.authDialog();
                return;
            }
            // A manual choice cancels any pending automatic selection so two connections are not
            // started.
            bestPending = false;
            updateActions();
            host.connectNode(id);
        });
        return card;
    }

    /**
     * Offline nodes always show the offline text. Otherwise a pending probe wins over any stored
     * value. Latencies are coloured green below 150 ms, amber from 150 to 299 ms, and red from 300
     * ms; for example, 150 shows amber.
     */
    private void updateLatency(int id) {
        TextView label = latencyLabels.get(id);
        if (label == null) return;
        JSONObject node = findNode(id);
        if (node == null || !node.optBoolean("online")) {
            label.setText("节点离线");
            label.setTextColor(MUTED);
            return;
        }
        Long value = latencies.get(id);
        label.setText(pending.contains(id) ? "测量中…" : value == null ? "待测量" : value < 0 ? "暂无法测得" : value + " ms");
        label.setTextColor(pending.contains(id) || value == null || value < 0 ? MUTED
                : value < 150 ? GREEN : value < 300 ? Color.rgb(197, 137, 38) : RED);
    }

    /**
     * Linear scan returning the first node with a matching id, or null when none matches.
     */
    private JSONObject findNode(int id) {
        for (int i = 0; i < nodes.length(); i++) {
            JSONObject node = nodes.optJSONObject(i);
            if (node != null && node.optInt("id") == id) return node;
        }
        return null;
    }

    private int dp(int value) { return host.dp(value); }
    private LinearLayout column() {
        LinearLayout layout = new LinearLayout(host);
        layout.setOrientation(LinearLayout.VERTICAL);
        return layout;
    }
    private TextView text(String value, int size, int color) {
        TextView view = new TextView(host);
        view.setText(value);
        view.setTextSize(size);
        view.setTextColor(color);
        return view;
    }
    private GradientDrawable shape(int color, int radius) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        drawable.setCornerRadius(dp(radius));
        return drawable;
    }
    /**
     * Children are added full width with their natural height, separated by a top margin given in
     * dp.
     */
    private void add(LinearLayout parent, View view, int topDp) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.topMargin = dp(topDp);
        parent.addView(view, params);
    }
    /**
     * The solid style uses a white background for use on the gradient card; the other style uses a
     * light purple fill, and both share purple text.
     */
    private Button action(String label, boolean solid) {
        Button button = new Button(host);
        button.setAllCaps(false);
        button.setStateListAnimator(null);
        button.setElevation(0f);
        button.setText(label);
        button.setTextSize(12);
        button.setTextColor(PURPLE);
        // The 46dp minimum comes from setMinHeight, while the view's own minimum height is set to
        // zero; padding stays compact.
        button.setMinHeight(dp(46));
        button.setMinimumHeight(0);
        button.setMinWidth(0);
        button.setMinimumWidth(0);
        button.setPadding(dp(9), dp(6), dp(9), dp(6));
        button.setBackground(shape(solid ? Color.WHITE : Color.rgb(235, 232, 255), 12));
        return button;
    }
}
