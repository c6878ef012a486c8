package com.ralreto.huaway;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.Looper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/** 通过首页和钥匙端替身走 AwayLink 的各项工作。 */
@RunWith(RobolectricTestRunner.class)
public class AwayLinkTest {
    static final String[] PERMS = { Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
                                    Manifest.permission.ACCESS_FINE_LOCATION };
    Application app = RuntimeEnvironment.getApplication();
    BluetoothAdapter bt = BluetoothAdapter.getDefaultAdapter();
    ActivityController<MainActivity> c;
    MainActivity a;

    @Before public void setUp() {
        shadowOf(bt).setEnabled(true);
        shadowOf(app).grantPermissions(PERMS);
        // setup() runs create, start and resume, so the listener and the one-second refresh loop
        // are already in place before any click.
        a = (c = Robolectric.buildActivity(MainActivity.class).setup()).get();
    }

    /**
     * AwayLink keeps its state in static fields, so without this a link or listener from one test
     * would leak into the next.
     */
    @After public void tearDown() { AwayLink.destroy(); AwayLink.setListener(null); }

    /**
     * n is appended as a single character to the address, so only 1 to 9 give a well-formed
     * address.
     */
    static CarKey key(int n) { return new CarKey("C0:FF:EE:00:00:0" + n, "CarKey-" + n, false); }

    /**
     * Runs every main-looper task that falls due within s seconds of fake time; scan windows,
     * connection callbacks and retries advance only through this.
     */
    static void idle(int s) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(s)); }

    String status() { return a.status.getText().toString(); }

    /**
     * The shadow records each connectGatt call on the device, so this counts connection attempts,
     * including closed ones.
     */
    static int connects(CarKey k) { return shadowOf(k.dev).getBluetoothGatts().size(); }

    @Test public void away1KeepsTheLinkAndTheKeyAnswers() {
        CarKey k = key(1).advertise();
        a.away1.performClick(); idle(15);
        assertEquals(List.of("W:away=1"), k.got);
        assertTrue(status(), status().startsWith("已连接 · 临时下车生效中"));
        assertTrue(ShadowLog.getLogsForTag("huaway").stream().anyMatch(l -> l.msg.contains("链路在线 rssi=-60")));
    }

    @Test public void away2SendsMode2() {
        CarKey k = key(1).advertise();
        a.away2.performClick(); idle(15);
        assertEquals(List.of("W:away=2"), k.got);
    }

    @Test public void cancelWritesAway0OverTheLink() {
        CarKey k = key(1).advertise();
        a.away1.performClick(); idle(15);
        a.cancel.performClick(); idle(2);
        assertEquals(List.of("W:away=1", "W:away=0"), k.got);
        assertTrue(status(), status().startsWith("已取消"));
        assertFalse(AwayLink.linked);
    }

    @Test public void finishingTheAppDropsTheLink() {
        CarKey k = key(1).advertise();
        a.away1.performClick(); idle(15);
        a.finish(); c.pause().stop().destroy();
        assertFalse(AwayLink.linked);
        assertTrue(shadowOf(shadowOf(k.dev).getBluetoothGatts().get(0)).isClosed());
    }

    @Test public void bluetoothOff() {
        shadowOf(bt).setEnabled(false);
        a.away1.performClick();
        assertTrue(status(), status().startsWith("车机蓝牙没开"));
    }

    @Test public void permissionRowAsksForThem() {
        a.perm.performClick();
        assertEquals(Arrays.asList(PERMS), Arrays.asList(shadowOf(a).getLastRequestedPermission().requestedPermissions));
    }

    @Test public void preflightWithoutNearbyDevicePermissions() {
        shadowOf(app).denyPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        a.away1.performClick();
        assertTrue(status(), status().startsWith("缺「附近的设备」权限：回 App 首页点权限行授权"));
        assertFalse(AwayLink.envOk());
        assertTrue(AwayLink.envText(), AwayLink.envText().contains("扫描权限=无"));
    }

    @Test public void aNonKeyIsTriedOnceEachRound() {
        CarKey hid = new CarKey("C0:FF:EE:00:00:09", null, true);
        hid.isKey = false;
        hid.advertise();
        a.away1.performClick(); idle(60);
        // Over 60 seconds the non-key device is connected three times, one attempt per search
        // round.
        assertEquals(3, connects(hid));
        assertTrue(AwayLink.state, AwayLink.state.endsWith("（也没有已配对的钥匙端）"));
        assertFalse(AwayLink.linked);
    }

    @Test public void fourNonKeysEndTheSearch() {
        for (int n = 1; n <= 4; n++) { CarKey k = key(n); k.isKey = false; k.advertise(); }
        a.away1.performClick(); idle(15);
        // With four advertising devices that all lack the key service, the search ends with this
        // state within 15 seconds.
        assertEquals("附近没有钥匙端（都不是）", AwayLink.state);
    }

    @Test public void aKeyThatRefusesThisHeadUnit() {
        CarKey k = key(1).advertise();
        k.refuse = true;
        a.away1.performClick(); idle(15);
        assertTrue(status(), status().startsWith("这台车机还没被设为车机 → 手机 App 里添加一次"));
        assertFalse(AwayLink.linked);
    }

    @Test public void hidAdvertisementWithoutNameIsACandidate() {
        // An advertisement with no name and only the HID UUID 0x1812 still makes the device a
        // candidate.
        CarKey k = new CarKey("C0:FF:EE:00:00:07", null, true).advertise();
        a.away1.performClick(); idle(15);
        assertEquals(List.of("W:away=1"), k.got);
    }

    @Test public void nothingInRangeThenTheBondedKey() {
        a.away1.performClick(); idle(45);
        // Nothing advertises and nothing is bonded, so the round ends with no candidate at all.
        assertEquals("扫了12秒一个广播都没收到（也没有已配对的钥匙端）", AwayLink.state);
        CarKey k = key(1);  // 不广播，只在已配对列表里
        // The second attempt can find the key only through the bonded list, because it never
        // advertises.
        shadowOf(bt).setBondedDevices(Set.of(k.dev));
        a.away1.performClick(); idle(45);
        assertEquals(List.of("W:away=1"), k.got);
        assertTrue(AwayLink.linked);
    }

    @Test public void pairingWhenTheProbeReadsEmpty() {
        CarKey k = key(1).advertise();
        k.plain = true;
        a.away1.performClick(); idle(2);
        assertEquals("车机屏上点配对，授权这台车机", AwayLink.state);
        assertEquals(List.of(), k.got);
        idle(12);
        assertEquals(List.of("W:away=1"), k.got);
        assertEquals(1, connects(k));  // 同一条链路上等完配对再写
        AwayLink.destroy(); k.got.clear();  // 已配对：读到空也马上写
        // After the first round the device reports BOND_BONDED, so the second run writes within
        // one second instead of waiting for pairing.
        assertEquals(BluetoothDevice.BOND_BONDED, k.dev.getBondState());
        a.away1.performClick(); idle(1);
        assertEquals(List.of("W:away=1"), k.got);
    }

    @Test public void aBondWaitEndsWithItsRound() {
        CarKey k = key(1).advertise(), k2 = key(2).advertise();
        k.plain = k2.plain = true;
        a.away1.performClick(); idle(2);
        k.isKey = false; k.drop(); idle(12);  // 下一轮在 k2 上重新等配对
        assertEquals(List.of(), k2.got);
        // Both keys read empty; k drops at 2 seconds and is no longer a key, so the next round
        // waits on k2 and its write lands between 14 and 18 seconds.
        idle(4);
        assertEquals(List.of("W:away=1"), k2.got);
    }

    @Test public void theLinkDropsAfterTheWrite() {
        CarKey k = key(1).advertise();
        List<String> heard = new ArrayList<>();
        AwayLink.setListener((up, msg) -> heard.add(up + " " + msg));
        a.away1.performClick(); idle(15);
        k.drop(); idle(1);
        // The listener hears exactly two flips: up after the write, then down when the key end
        // drops the link.
        assertEquals(List.of("true 已连接 · 临时下车生效中", "false 连接断开 → 临时下车已取消"), heard);
    }

    @Test public void moreTapsSendNothingMore() {
        CarKey k = key(1).advertise();
        // Extra taps while a round or a link is active send nothing, so only the first away1 write
        // reaches the key.
        a.away1.performClick(); a.away2.performClick(); idle(15);
        a.away2.performClick(); idle(15);
        assertEquals(List.of("W:away=1"), k.got);
    }

    @Test public void stopWithoutALinkDropsTheRound() {
        CarKey k = key(1).advertise();
        // A cancel before any link exists ends the round, so nothing is ever written.
        a.away1.performClick(); a.cancel.performClick(); idle(15);
        assertEquals("已取消", AwayLink.state);
        assertEquals(List.of(), k.got);
    }

    @Test public void aRefusedWriteIsRetriedThenItsReasonStays() {
        CarKey k = key(1).advertise();
        k.refuseWrite = true;
        a.away1.performClick(); idle(60);
        // The refused write is retried on fresh connections, three within 60 seconds, and its
        // reason then stays as the state.
        assertEquals(3, connects(k));
        assertEquals("写请求被拒（MTU 太小？）", AwayLink.state);
    }
}
