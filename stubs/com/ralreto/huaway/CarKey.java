/*
 * 替身（stand-in）：钥匙端设备，不是真设备。搭在 Robolectric 自己的蓝牙影子上，只做测试和 HeadUnit 用到的：
 * 广播时每秒一包，一次一包、只给正在跑的扫描；connectGatt 后在主线程报连上，给 4259C001/4259C002
 * （不是钥匙端就只给别的服务）；记下写进来的命令，读到的是回包 "#<n>\nOK" 或 "#<n>\nERR:auth"。
 * 和真设备一样，close() 不再带来断开回调（从不调 notifyConnection）。
 */
package com.ralreto.huaway;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.Handler;
import android.os.Looper;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.robolectric.shadows.ShadowBluetoothGatt;

public class CarKey {
    private static final UUID SVC = UUID.fromString("4259C001-4155-544F-E0A9-E50E24DCCA9E");
    private static final UUID CHR = UUID.fromString("4259C002-4155-544F-E0A9-E50E24DCCA9E");
    private static final UUID HID = UUID.fromString("00001812-0000-1000-8000-00805F9B34FB");
    private static final Handler H = new Handler(Looper.getMainLooper());

    final BluetoothDevice dev;
    final List<String> got = new ArrayList<>();  // 写进来的命令
    /** isKey=false：别的设备，没有 4259C001；plain：链路没加密，读回来是空的；refuse：这台车机没被添加过。 */
    boolean isKey = true, plain, refuse, refuseWrite;
    private BluetoothGatt link;
    private final ScanResult ad;

    /** hid：广播里带 HID UUID 0x1812；name 为 null 就不带名字。 */
    CarKey(String addr, String name, boolean hid) {
        dev = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(addr);
        shadowOf(dev).setName(name);
        shadowOf(dev).setCreatedBond(true);  // 用户在车机屏上点了配对
        shadowOf(dev).setGattConnectionInterceptor(this::connected);
        // Every advertisement carries the same RSSI of -60 and a timestamp of 0, whereas real scan
        // results carry the measured signal strength and the time of receipt.
        ad = new ScanResult(dev, hid ? ScanRecord.parseFromBytes(new byte[] {3, 3, 0x12, 0x18}) : null, -60, 0);
    }

    /** 在近处广播：每秒一包，只给正在跑的扫描。 */
    CarKey advertise() {
        H.postDelayed(new Runnable() { public void run() {
            BluetoothLeScanner sc = BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner();
            if (sc != null) for (ScanCallback cb : new ArrayList<>(shadowOf(sc).getScanCallbacks()))
                cb.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, ad);
            H.postDelayed(this, 1000);
        }}, 500);
        return this;
    }

    /** 链路从钥匙端这头断了。 */
    void drop() { shadowOf(link).getGattCallback().onConnectionStateChange(link, 8, BluetoothProfile.STATE_DISCONNECTED); }

    private void connected(final BluetoothGatt g) {
        final ShadowBluetoothGatt sg = shadowOf(g);
        final BluetoothGattCallback app = sg.getGattCallback();
        BluetoothGattService s = new BluetoothGattService(isKey ? SVC : HID, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(CHR,
                BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE,
                BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
        c.setValue(new byte[0]);
        s.addCharacteristic(c);
        sg.addDiscoverableService(s);
        sg.setRssi(-60);
        if (refuseWrite) sg.setWriteCharacteristicResult(BluetoothGatt.GATT_WRITE_NOT_PERMITTED);
        sg.setGattCallback(new BluetoothGattCallback() {
            @Override public void onConnectionStateChange(BluetoothGatt g, int st, int ns) { app.onConnectionStateChange(g, st, ns); }
            @Override public void onServicesDiscovered(BluetoothGatt g, int st) { app.onServicesDiscovered(g, st); }
            @Override public void onMtuChanged(BluetoothGatt g, int mtu, int st) { app.onMtuChanged(g, mtu, st); }
            @Override public void onReadRemoteRssi(BluetoothGatt g, int rssi, int st) { app.onReadRemoteRssi(g, rssi, st); }
            @Override public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic ch, int st) {
                ch.setValue(plain ? "" : "#" + got.size() + "\n" + (refuse ? "ERR:auth" : "OK"));
                app.onCharacteristicRead(g, ch, st);
            }
            @Override public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic ch, int st) {
                got.add(new String(ch.getValue(), StandardCharsets.UTF_8));
                app.onCharacteristicWrite(g, ch, st);
            }
        });
        link = g;
        H.post(new Runnable() { public void run() {
            if (!sg.isClosed()) sg.getGattCallback().onConnectionStateChange(g, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
        }});
    }
}
