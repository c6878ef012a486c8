/*
 * Sends one text command to a key-side device over BLE and keeps the GATT link open while that
 * command is in effect. start() fixes the command, begin() runs a preflight check, and scan()
 * looks for a candidate by name or by advertised HID UUID. connect() then discovers the custom
 * service, asks for a larger MTU, probes by reading the characteristic, bonds if the read comes
 * back empty, and writes. All state is static and shared; every round bumps sGen, and each
 * callback and delayed runnable compares the gen it captured so work from an older round drops
 * out. Failures go through retryOrGiveUp, which rescans up to MAX_TRY rounds and then tries a
 * bonded device once.
 */
package com.ralreto.huaway;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelUuid;
import android.provider.Settings;

import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

/**
 * 走蓝牙直连，把"临时下车"命令写给钥匙端。
 *
 * 用法：
 *   AwayLink.setListener(...);
 *   AwayLink.start(context, mode);   // mode==1 →"W:away=2"，否则 →"W:away=1"
 *   AwayLink.stop(context);          // 取消 →"W:away=0"
 */
public class AwayLink {

    /**
     * Fired on the main looper only when the linked flag actually flips, not on every change of
     * the state text.
     */
    public interface Listener { void onLink(boolean up, String msg); }

    /**
     * A connected device must expose this service and the CHR characteristic inside it; otherwise
     * it is closed and treated as not a key.
     */
    private static final UUID SVC = UUID.fromString("4259C001-4155-544F-E0A9-E50E24DCCA9E");
    private static final UUID CHR = UUID.fromString("4259C002-4155-544F-E0A9-E50E24DCCA9E");
    /**
     * A scan result counts as a candidate if its advertised service UUIDs include this one, even
     * when no matching name is present.
     */
    private static final UUID HID = UUID.fromString("00001812-0000-1000-8000-00805F9B34FB");

    private static final long SCAN_MS = 12_000;
    /**
     * Used for devices found by scanning; the bonded autoConnect path waits 45 seconds instead.
     */
    private static final long CONN_MS = 10_000;
    private static final long BOND_WAIT_MS = 12_000;  // 给够用户去车机屏幕点配对
    /**
     * Counts scan rounds: sAttempt starts at 0 and retryOrGiveUp rescans while sAttempt < 2, so
     * rounds 0, 1 and 2 run before the bonded fallback.
     */
    private static final int MAX_TRY = 3;

    /**
     * Scan heartbeats, timeouts, bond waits and listener notifications are all posted on this
     * main-looper handler.
     */
    private static final Handler H = new Handler(Looper.getMainLooper());

    // 对外可观察：UI 读这些决定显示什么
    public static volatile boolean  linked = false;
    /**
     * Always overwritten by setState, even with an empty string.
     */
    public static volatile String   state  = "未连接";
    public static volatile String   lastResult = "还没点过临时下车";  // 最近一条非空状态，方便看出是哪一步断的
    /** preflight 诊断串，"是不是权限/定位/蓝牙关了" 一眼能看出来。 */
    public static volatile String   env    = "未检查";

    /**
     * Holds the application context, so the caller's context is not kept alive across rounds.
     */
    private static Context  sCtx;
    private static Listener sListener;
    private static BluetoothAdapter sAdapter;

    /**
     * The single live connection; close() nulls it only when handed this same object, so closing a
     * stale gatt leaves a newer one in place.
     */
    private static BluetoothGatt           sGatt;
    /**
     * Set after discovery finds CHR; when both this and sGatt are non-null, stop() can write over
     * the existing link.
     */
    private static BluetoothGattCharacteristic sCh;
    private static ScanCallback            sScanCb;

    /**
     * writeNow always sends whatever this holds at that moment, so stop() changing it redirects
     * any later write to away=0.
     */
    private static String  sCmd;           // 一次点击钉死这条命令
    private static int     sAttempt;
    /**
     * sBusy blocks overlapping clicks; sStopReq makes every retry point end as cancelled; sWrote
     * stops timeouts and disconnects from retrying; sReadForAuth separates the probe read from
     * reply reads; sBondTried limits the bonded fallback to once per start; sBondWait holds the
     * connection timeout off while the user pairs.
     */
    private static boolean sBusy, sStopReq, sScanning, sWrote, sReadForAuth, sBondTried, sBondWait;
    /**
     * sHits counts every scan result in the current round and sCands only those that look like
     * keys.
     */
    private static int     sGen, sHits, sCands;  // sGen 防止跨轮次的旧回调污染
    /**
     * Cleared at each tap and before each retry round, not on the rescan that goes on to the next
     * device, so a device that is not a key is tried once a round.
     */
    private static final Set<String> sTried = new HashSet<>();  // 本轮试过的地址，不再重复试

    public static void setListener(Listener l) { sListener = l; }

    /** 临时下车：mode==1 发 away=2，其它发 away=1。走 BLE 写给钥匙端。 */
    public static void start(Context ctx, int mode) {
        if (ctx == null) return;
        sCtx = ctx.getApplicationContext();
        // Repeated clicks while the command is active or a round is running are ignored.
        if (linked) { Adv.L("直连: 已经在生效中，不用再连"); return; }
        if (sBusy)  { Adv.L("直连: 上一轮还没结束，忽略这次点击"); return; }
        // Per-click counters reset here; retries within the click reuse them.
        sStopReq = false; sAttempt = 0; sBondTried = false; sTried.clear();
        // Example: mode 1 gives "W:away=2"; mode 0 or any other value gives "W:away=1".
        sCmd = "W:away=" + (mode == 1 ? 2 : 1);
        sWrote = false;
        // Set before begin() so a second click during the round hits the sBusy check.
        sBusy = true;
        setState(false, "正在连接钥匙端…");
        begin();
    }

    /** 取消临时下车。 */
    public static void stop(Context ctx) {
        if (ctx != null) sCtx = ctx.getApplicationContext();
        if (sCtx == null) return;
        // Setting this first makes any retry point still pending report cancellation instead of
        // trying again.
        sStopReq = true;
        sCmd = "W:away=0";
        sWrote = false;
        // With a live characteristic, away=0 is written over the existing link and
        // onCharacteristicWrite closes it because sStopReq is set.
        if (sGatt != null && sCh != null) { writeNow(sGatt); return; }
        // 没有活着的链路：不新建连接，直接复位状态
        cancelPending();
        setState(false, "已取消");
    }

    public static void destroy() { cleanup(); }

    /** 给 UI 用：当前环境一眼看清是哪条把直连堵死了。 */
    public static String envText() { return env; }

    /** 环境对不对：不对就别走点击流程了，系统都不让你扫。 */
    public static boolean envOk() { return preflight(sCtx) == null; }

    private static void setState(boolean up, String why) {
        // Example: false to false with new text updates state and lastResult but fires no
        // callback.
        boolean changed = up != linked;
        linked = up; state = why;
        if (why != null && why.length() > 0) lastResult = why;
        // Read into a local so the posted runnable uses the listener that was current at this
        // moment.
        final Listener l = sListener;
        if (changed && l != null)
            H.post(new Runnable() { public void run() { l.onLink(up, why); } });
    }

    // 作废进行中的一轮：代号加一、停扫、关连接、清状态
    private static void cancelPending() {
        // Invalidates the gen captured by every pending callback and runnable.
        sGen++;
        stopScan(); close(sGatt); sCh = null; sBusy = false;
    }
    // 断开：回到没在直连的静息态
    private static void cleanup() { cancelPending(); if (linked) setState(false, "已断开"); }

    // ================= step 0 环境体检 =================
    private static void begin() {
        if (sCtx == null) { sBusy = false; return; }
        BluetoothManager bm = (BluetoothManager) sCtx.getSystemService(Context.BLUETOOTH_SERVICE);
        // The adapter is fetched again at the start of each click.
        sAdapter = bm == null ? null : bm.getAdapter();
        String e = preflight(sCtx);
        // A non-null reason ends the click with that text as the visible state.
        if (e != null) { sBusy = false;
            Adv.L("直连: " + e + "（" + env + "）"); setState(false, e); return; }
        Adv.L("直连: 找钥匙端（" + sCmd + "）" + env);
        scan();
    }

    // 体检：返回 null 表示能走，返回非 null 就是堵死这条的具体原因。
    private static String preflight(Context c) {
        if (c == null) return "没有上下文";
        // Fetches the adapter when envOk() is called before any click has run begin().
        if (sAdapter == null) { BluetoothManager bm = (BluetoothManager) c.getSystemService(Context.BLUETOOTH_SERVICE);
            sAdapter = bm == null ? null : bm.getAdapter(); }
        int sdk = Build.VERSION.SDK_INT;
        // Defaults are true, so checks skipped on older SDKs or aborted by an exception pass.
        boolean fine = true, scanP = true, connP = true, loc = true;
        try {
        if (sdk >= Build.VERSION_CODES.M) {
            fine = c.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
            if (sdk >= Build.VERSION_CODES.S) {
                scanP = c.checkSelfPermission(Manifest.permission.BLUETOOTH_SCAN) == PackageManager.PERMISSION_GRANTED;
                connP = c.checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED;
            }
        }
        loc = locationOn(c);
        } catch (Throwable ig) { /* 查不了就按默认值放行 */ }
        // Built before the checks, so the diagnostic string is current even when a blocking reason
        // is returned.
        env = "安卓" + Build.VERSION.RELEASE + "(" + sdk + ") 定位权限=" + (fine ? "有" : "无")
                + " 定位开关=" + (loc ? "开" : "关") + " 扫描权限=" + (scanP ? "有" : "无");
        // Checked in order: Bluetooth off first, then the nearby-device permissions, then location
        // permission and location switch, which only block below SDK 31. Example: SDK 30 with
        // location denied gets the location message; SDK 33 with location off passes.
        if (sAdapter == null || !sAdapter.isEnabled()) return "车机蓝牙没开";
        if (!scanP || !connP) return "缺「附近的设备」权限：回 App 首页点权限行授权";
        if (sdk < Build.VERSION_CODES.S && !fine) return "缺「位置信息」权限：安卓扫蓝牙必须有它";
        if (sdk < Build.VERSION_CODES.S && !loc) return "系统「位置信息」是关的：打开后扫描才出结果";
        return null;
    }

    private static boolean locationOn(Context c) {
        try {
            // SDK 28+ asks LocationManager; older versions read the secure LOCATION_MODE setting,
            // where anything other than OFF counts as on.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                LocationManager lm = (LocationManager) c.getSystemService(Context.LOCATION_SERVICE);
                return lm != null && lm.isLocationEnabled();
            }
            return Settings.Secure.getInt(c.getContentResolver(), Settings.Secure.LOCATION_MODE,
                    Settings.Secure.LOCATION_MODE_OFF) != Settings.Secure.LOCATION_MODE_OFF;
        } catch (Throwable e) { return true; }  // 读不到就别拦
    }

    // ================= step 1 扫 =================
    private static void scan() {
        // A fresh generation per round; callbacks and runnables below capture it.
        final int gen = ++sGen;
        sScanning = true; sHits = 0; sCands = 0;
        Adv.L("直连: 扫 " + (SCAN_MS/1000) + " 秒（第 " + (sAttempt+1) + " 轮）");
        sScanCb = new ScanCallback() {
            @Override public void onScanResult(int t, ScanResult r) {
                if (gen != sGen) return;  // 上一轮留下的回调
                sHits++;
                BluetoothDevice d = r.getDevice();
                String n = nameOf(d, r);
                // Name match is case-insensitive, so "CarKey-1" qualifies.
                boolean cand = (n != null && n.toLowerCase(Locale.US).contains("carkey"))
                            || hasHid(r.getScanRecord());
                if (!cand) {
                    // Only the first three non-candidate ads are logged per round, enough to tell
                    // "nothing received" from "nothing recognised".
                    if (sHits <= 3)  // 只记前几条非钥匙广播：能区分"收不到"和"认不出"
                        Adv.L("直连: 收到广播 " + d.getAddress() + " rssi=" + r.getRssi()
                              + " name=" + (n == null ? "null" : n));
                    return;
                }
                sCands++;
                String addr = d.getAddress();
                Adv.L("直连: 看到钥匙 " + addr + " rssi=" + r.getRssi()
                      + (n == null ? "" : " " + n));
                // Scanning stops before connecting, so only one connection attempt runs at a time.
                if (!sTried.add(addr)) return;  // 同一台别试两次
                stopScan();
                connect(d, gen, false);
            }
            @Override public void onScanFailed(int c) {
                if (gen != sGen) return;
                // A scan failure ends the click directly without retrying.
                sScanning = false; sBusy = false;
                Adv.L("直连: 扫描失败 code=" + c); setState(false, "扫描失败 code=" + c);
            }
        };
        try {
            ScanSettings st = new ScanSettings.Builder()
                .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build();
            // No filters: every advertisement is delivered and filtering happens in onScanResult.
            sAdapter.getBluetoothLeScanner().startScan(null, st, sScanCb);
        } catch (Throwable t) {
            sBusy = false; sScanning = false;
            Adv.L("直连: 起扫异常 " + t); setState(false, "起扫异常 " + t); return;
        }
        // 心跳：每 3 秒记一次"收到几包"
        H.postDelayed(new Runnable() { public void run() {
            // Reposts itself every 3 seconds until the generation changes or scanning stops.
            if (gen != sGen || !sScanning) return;
            Adv.L("直连: 扫… 收到 " + sHits + " 包 / 候选 " + sCands);
            H.postDelayed(this, 3_000);
        }}, 3_000);
        H.postDelayed(new Runnable() { public void run() {
            // stopScan() clears sScanning when a candidate is found, so this timeout does nothing
            // once a connection has started.
            if (gen != sGen || !sScanning) return;
            stopScan();
            // 整个扫描窗口内没连上候选，按 sHits 区分原因
            String why = sHits == 0
                ? "扫了" + (SCAN_MS/1000) + "秒一个广播都没收到"
                : "扫了" + (SCAN_MS/1000) + "秒没认出钥匙端（收到" + sHits + "包）";
            retryOrGiveUp(why);
        }}, SCAN_MS);
    }

    private static String nameOf(BluetoothDevice d, ScanResult r) {
        // Tries the device's cached name first, then the advertised name; both may be null.
        String n = null;
        try { n = d.getName(); } catch (Throwable e) {}
        if (n == null) { try { ScanRecord rec = r.getScanRecord(); n = rec == null ? null : rec.getDeviceName(); } catch (Throwable e) {} }
        return n;
    }

    private static boolean hasHid(ScanRecord rec) {
        if (rec == null) return false;
        try { List<ParcelUuid> us = rec.getServiceUuids();
            if (us == null) return false;
            for (ParcelUuid u : us) if (u != null && HID.equals(u.getUuid())) return true;
        } catch (Throwable e) {}
        return false;
    }

    private static void retryOrGiveUp(String why) {
        // Checked before scheduling, and checked again inside the delayed rescan in case stop()
        // ran during the 1.2-second pause.
        if (sStopReq) { sBusy = false; setState(false, "已取消"); return; }
        if (sAttempt < MAX_TRY - 1) {
            sAttempt++;
            Adv.L("直连: " + why + "，重试 " + sAttempt);
            H.postDelayed(new Runnable() { public void run() {
                if (sStopReq) { sBusy = false; setState(false, "已取消"); return; }
                sTried.clear(); scan(); } }, 1200);
        } else {
            tryBonded(why);  // 扫描重试用完，改试已配对地址
        }
    }

    // ================= step 1.5 扫描没结果 → 改走已配对地址直连 =================
    private static void tryBonded(String why) {
        if (sStopReq) { sBusy = false; setState(false, "已取消"); return; }
        // Reached a second time when the bonded connection itself fails, which ends the click with
        // the scan reason.
        if (sBondTried) {  // 同一轮只试一次已配对地址
            sBusy = false; setState(false, why + "（临时下车没生效）"); return;
        }
        sBondTried = true;
        BluetoothDevice cand = null;
        try {
            Set<BluetoothDevice> bs = sAdapter == null ? null : sAdapter.getBondedDevices();
            // Takes the first bonded device whose name contains "carkey".
            if (bs != null) for (BluetoothDevice d : bs) {
                String n = null; try { n = d.getName(); } catch (Throwable e) {}
                if (n != null && n.toLowerCase(Locale.US).contains("carkey")) { cand = d; break; }
            }
        } catch (Throwable e) {}
        if (cand == null) {
            sBusy = false;
            setState(false, why + "（也没有已配对的钥匙端）"); return;
        }
        Adv.L("直连: 扫描没找到，改走已配对地址直连 " + cand.getAddress());
        setState(false, "正在连已配对的钥匙端…");
        // Makes fail() skip its retry branch, and any retryOrGiveUp call goes straight to
        // tryBonded, which then ends because sBondTried is set.
        sAttempt = MAX_TRY;  // 后续失败不再重试
        connect(cand, ++sGen, true);
    }

    // ================= step 2 直连 + 发现服务 =================
    /** @param autoConnect 已配对地址直连走 true，扫描找到的走 false。 */
    private static void connect(BluetoothDevice d, final int gen, final boolean autoConnect) {
        Adv.L("直连: 连接 " + d.getAddress() + (autoConnect ? "（已配对直连）" : ""));
        sBondWait = false;
        // TRANSPORT_LE forces a low-energy connection even when the device also supports classic
        // Bluetooth.
        sGatt = d.connectGatt(sCtx, autoConnect, new BluetoothGattCallback() {
            boolean mtuDone;  // MTU 回调来过，兜底就不用再探测

            @Override public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
                // A callback from an outdated round closes the gatt it was handed and does nothing
                // else.
                if (gen != sGen) { close(g); return; }
                if (newState == BluetoothProfile.STATE_CONNECTED) {
                    try { g.discoverServices(); } catch (Throwable t) { fail("discover 异常 " + t); }
                } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                    close(g); sCh = null; sBusy = false;
                    if (sStopReq) { setState(false, "已取消"); return; }
                    // A drop before any write counts as a failed attempt; a drop after a write
                    // ends the command along with the link.
                    if (!linked && !sWrote) {
                        // 还没写成功就断 → 走重试/退路
                        retryOrGiveUp("连接断开 status=" + status);
                    } else {
                        // 写成功后断开 → 临时下车随链路一起结束
                        Adv.L("直连: 链路断开 → 钥匙端已恢复自动锁车");
                        setState(false, "连接断开 → 临时下车已取消");
                    }
                }
            }

            @Override public void onServicesDiscovered(BluetoothGatt g, int status) {
                if (gen != sGen) { close(g); return; }
                if (status != BluetoothGatt.GATT_SUCCESS) { fail("发现服务失败 " + status); return; }
                BluetoothGattService svc = g.getService(SVC);
                BluetoothGattCharacteristic ch = svc == null ? null : svc.getCharacteristic(CHR);
                if (ch == null) {
                    // 没有我们的服务 = 这设备不是钥匙端：关掉，继续扫下一台
                    Adv.L("直连: 这个设备没有 4259C001，不是钥匙端，继续找");
                    close(g); sCh = null;
                    // Keeps searching while fewer than four addresses have been tried this round;
                    // otherwise the click ends.
                    if (sTried.size() < 4) { sBusy = true; scan(); }
                    else { sBusy = false; setState(false, "附近没有钥匙端（都不是）"); }
                    return;
                }
                sCh = ch;
                // 申请 MTU 64；请求发出后若回调迟迟不来，1.2 秒后兜底继续
                boolean asked = false;
                try { asked = g.requestMtu(64); } catch (Throwable e) {}
                // If the MTU request was accepted, the probe runs from onMtuChanged, or from this
                // 1.2-second fallback when that callback has not come; it uses whatever sGatt is then.
                if (asked) { H.postDelayed(new Runnable() { public void run() {
                    if (gen != sGen || mtuDone) return; probeAuth(sGatt); } }, 1200); }
                else probeAuth(g);
            }

            @Override public void onMtuChanged(BluetoothGatt g, int mtu, int st) {
                if (gen != sGen) return;
                mtuDone = true;
                Adv.L("直连: MTU=" + mtu + " status=" + st);
                probeAuth(g);  // 不关心协商结果
            }

            // --- 探测：读一次特征值，根据有没有值判断加没加密 ---
            @Override public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic ch, int status) {
                if (gen != sGen) return;
                String v = null;
                // The value is decoded as UTF-8; a decoding error leaves v null.
                try { byte[] bs = ch.getValue(); v = bs == null ? null : new String(bs, "UTF-8"); } catch (Throwable e) {}
                if (sReadForAuth) {
                    sReadForAuth = false;
                    // Any non-empty read is taken as proof the link is encrypted; null or empty
                    // leads to bonding.
                    boolean encrypted = v != null && v.length() > 0;
                    Adv.L("直连: 探测" + (encrypted ? "已加密" : "未加密（读到空）"));
                    if (encrypted) writeNow(g);        // 读到值 → 直接写
                    else          requestBond(g);      // 空 → 需要配对
                } else {
                    // Reads not started by probeAuth are treated as replies from the key side.
                    handleReply(v);
                }
            }

            @Override public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic ch, int status) {
                if (gen != sGen) return;
                if (status != BluetoothGatt.GATT_SUCCESS) {
                    // A failed write goes through fail(), which may close the link and retry.
                    Adv.L("直连: 写入失败 status=" + status); fail("写入失败 status=" + status); return;
                }
                sWrote = true;
                Adv.L("直连: 已写入 " + sCmd);
                // When stop was requested, the completed write ends the link instead of keeping
                // it.
                if (sStopReq) { close(g); sCh = null; sBusy = false; setState(false, "已取消"); return; }
                // The connection is deliberately left open; a later disconnect reports the command
                // as cancelled.
                sBusy = false; setState(true, "已连接 · 临时下车生效中");  // 链路保持
                // 问一次链路信号和钥匙端回包
                try { g.readRemoteRssi(); g.readCharacteristic(ch); } catch (Throwable e) {}
            }

            @Override public void onReadRemoteRssi(BluetoothGatt g, int rssi, int status) {
                if (status == BluetoothGatt.GATT_SUCCESS)
                    Adv.L("直连: 链路在线 rssi=" + rssi);
            }
        }, BluetoothDevice.TRANSPORT_LE);

        // A null gatt ends the click without retrying.
        if (sGatt == null) { sBusy = false; setState(false, "connectGatt 返回 null"); return; }
        // 连接超时：已配对直连等 45 秒，扫描找到的等 CONN_MS
        long wait = autoConnect ? 45_000 : CONN_MS;
        H.postDelayed(new Runnable() { public void run() {
            if (gen != sGen) return;
            // Only a round that never wrote and still holds its gatt is retried; a link already
            // holding the command, one waiting for the user to pair, or a round that already ended
            // and closed it, is left alone.
            if (!sWrote && !linked && sGatt != null && !sBondWait) { close(sGatt); sBusy = false; retryOrGiveUp("连接超时"); }
        }}, wait);
    }

    // ================= step 3 探测是否需要配对 =================
    private static void probeAuth(BluetoothGatt g) {
        if (g == null || sCh == null) return;
        sReadForAuth = true;
        boolean ok = false; try { ok = g.readCharacteristic(sCh); } catch (Throwable e) {}
        // If the read cannot even be started, the probe is skipped and the write goes ahead.
        if (!ok) { sReadForAuth = false; writeNow(g); }
    }

    // 发起配对（系统对话框在车机屏幕上）
    private static void requestBond(BluetoothGatt g) {
        BluetoothDevice d = g == null ? null : g.getDevice();
        if (d == null) { fail("没有设备对象"); return; }
        // Already bonded yet read empty: writing is tried without another bond request.
        if (d.getBondState() == BluetoothDevice.BOND_BONDED) {
            // 已绑定却读不到：直接试写
            Adv.L("直连: 已绑定但读不到 → 直接尝试写"); writeNow(g); return;
        }
        Adv.L("直连: 发起配对（车机屏上点配对）");
        setState(false, "车机屏上点配对，授权这台车机");
        boolean asked = false;
        try { asked = d.createBond(); } catch (Throwable e) {}
        // When the bond request is refused, the write is attempted at once.
        if (!asked) { writeNow(g); return; }
        sBondWait = true;  // 等配对期间不算连接超时
        final int gen = sGen;
        // 等用户点配对，超时后不论配对结果都再写一次
        H.postDelayed(new Runnable() { public void run() {
            // Guarded by sGen like the other runnables; it also checks that a gatt still exists
            // and nothing has been written yet.
            if (gen != sGen || sGatt == null || sWrote) return;
            BluetoothDevice dd = sGatt.getDevice();
            boolean bonded = dd != null && dd.getBondState() == BluetoothDevice.BOND_BONDED;
            Adv.L("直连: 配对" + (bonded ? "成功" : "没完成") + "，再写一次");
            writeNow(sGatt); }}, BOND_WAIT_MS);
    }

    // ================= step 4 写命令 =================
    private static void writeNow(BluetoothGatt g) {
        if (g == null || sCh == null) { fail("通道丢了"); return; }
        try {
            sCh.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
            // Example: "W:away=0" is eight ASCII characters, so eight bytes are written.
            sCh.setValue(sCmd.getBytes("UTF-8"));
            // A false return means the request was not queued, and it goes through fail().
            if (!g.writeCharacteristic(sCh)) fail("写请求被拒（MTU 太小？）");
        } catch (Throwable t) { fail("写异常 " + t); }
    }

    private static void handleReply(String v) {
        if (v == null) return;
        String s = v; int nl = s.indexOf('\n');
        // Strips one leading line starting with '#'. Example: "#7\nERR:auth" becomes "ERR:auth"; a
        // '#' string with no newline is kept whole.
        if (s.startsWith("#") && nl > 0) s = s.substring(nl + 1);
        Adv.L("直连: 回包 " + s);
        if (s.contains("ERR:auth")) setState(false, "这台车机还没被设为车机 → 手机 App 里添加一次");
    }

    private static void fail(String why) {
        Adv.L("直连: " + why);
        BluetoothGatt g = sGatt;
        // Retries only while a gatt exists, nothing has been written and sAttempt < 2; otherwise
        // it ends the click with the link closed, showing the new reason.
        if (g != null && !sWrote && sAttempt < MAX_TRY - 1) {
            close(g); retryOrGiveUp(why);
        } else {
            close(g);
            sBusy = false; setState(false, why);
        }
    }

    private static void stopScan() {
        sScanning = false;
        // Clearing sScanCb first makes a second call a no-op.
        ScanCallback cb = sScanCb; sScanCb = null;
        if (cb != null && sAdapter != null) {
            try { sAdapter.getBluetoothLeScanner().stopScan(cb); } catch (Throwable e) {}
        }
    }

    private static void close(BluetoothGatt g) {
        if (g != null && g == sGatt) sGatt = null;
        // Disconnect and close are guarded separately so an exception in one still lets the other
        // run.
        try { if (g != null) g.disconnect(); } catch (Throwable e) {}
        try { if (g != null) g.close();     } catch (Throwable e) {}
    }
}
