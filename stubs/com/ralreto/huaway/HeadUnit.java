/*
 * 替身（stand-in）：车机本身和车上的人，不是真车机。在 Robolectric 里起 MainActivity、开蓝牙、把钥匙端替身
 * CarKey-1 放到近处，按 -Dtaps 依次点（perm, away1, away2, cancel；perm 在系统对话框上点允许），每点一下
 * 让主线程时钟走 15 秒，再打印屏幕上的字。安卓日志打到 stdout。mvn test 不跑它，-Dtest=HeadUnit 才跑。
 */
package com.ralreto.huaway;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.os.Looper;
import android.view.View;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class HeadUnit {
    @Test public void run() {
        ShadowLog.stream = System.out;
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        new CarKey("C0:FF:EE:00:00:01", "CarKey-1", false).advertise();
        for (String t : System.getProperty("taps", "perm,away1,cancel").split(",")) {
            View v = t.equals("perm") ? a.perm : t.equals("away1") ? a.away1
                   : t.equals("away2") ? a.away2 : t.equals("cancel") ? a.cancel : null;
            if (v == null) throw new IllegalArgumentException("不认识的点击：" + t);
            v.performClick();
            if (v == a.perm) {  // 系统对话框上点了允许
                String[] ps = shadowOf(a).getLastRequestedPermission().requestedPermissions;
                shadowOf(a.getApplication()).grantPermissions(ps);
                // The all-zero results array equals PERMISSION_GRANTED for every entry, as if the
                // user allowed everything, whereas the real system dialog reports what was
                // actually chosen.
                a.onRequestPermissionsResult(1, ps, new int[ps.length]);
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
            System.out.println("【点了 " + t + "】\n" + a.perm.getText() + "\n" + a.status.getText());
        }
    }
}
