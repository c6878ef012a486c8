/*
 * Builds a plain vertical screen in code, turns taps into calls on AwayLink's static methods, and
 * mirrors AwayLink's public state and lastResult fields into the text rows. The rows repaint right
 * after each tap and after a permission result. They also repaint on each link flip reported
 * through the listener, and once per second while the activity is resumed, through a runnable that
 * reposts itself on the main-thread handler. onPause stops that loop, and the link itself is torn
 * down only when the activity is finishing.
 */
package com.ralreto.huaway;

import android.Manifest;
import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

/** 首页：权限行、两个临时下车键、取消键、状态行。显示的都是 AwayLink 的公开字段。 */
public class MainActivity extends Activity implements View.OnClickListener, AwayLink.Listener, Runnable {

    private static final Handler H = new Handler(Looper.getMainLooper());

    TextView perm, status;
    Button away1, away2, cancel;

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        LinearLayout v = new LinearLayout(this);
        v.setOrientation(LinearLayout.VERTICAL);
        v.addView(perm = new TextView(this));
        v.addView(away1 = new Button(this));
        v.addView(away2 = new Button(this));
        v.addView(cancel = new Button(this));
        v.addView(status = new TextView(this));
        away1.setText("临时下车（away=1）");
        away2.setText("临时下车（away=2）");
        cancel.setText("取消临时下车");
        // The status row gets no listener, so the last else branch in onClick is reached only by
        // the cancel button.
        for (View x : new View[] { perm, away1, away2, cancel }) x.setOnClickListener(this);
        setContentView(v);
        AwayLink.setListener(this);
    }

    /**
     * run() paints once and starts the one-second loop; onPause removes it, so each resume starts
     * exactly one loop.
     */
    @Override protected void onResume() { super.onResume(); AwayLink.envOk(); run(); }

    @Override protected void onPause() { super.onPause(); H.removeCallbacks(this); }

    @Override protected void onDestroy() {
        super.onDestroy();
        // A configuration change also destroys the activity, but isFinishing is false then, so the
        // link survives; only leaving the screen for good calls destroy.
        if (isFinishing()) AwayLink.destroy();
    }

    /**
     * Dispatches by view identity: away1 passes 0 and away2 passes 1 to AwayLink.start, and the
     * tests expect these to write away=1 and away=2.
     */
    @Override public void onClick(View v) {
        if (v == perm) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return;  // 老安卓装时就授了
            // On Android 12 and later the nearby-device permissions are needed as well as fine
            // location; request code 1 is not checked when the result arrives.
            requestPermissions(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                ? new String[] { Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
                                 Manifest.permission.ACCESS_FINE_LOCATION }
                : new String[] { Manifest.permission.ACCESS_FINE_LOCATION }, 1);
        } else if (v == away1) AwayLink.start(this, 0);
        else if (v == away2) AwayLink.start(this, 1);
        else AwayLink.stop(this);
        show();
    }

    @Override public void onRequestPermissionsResult(int code, String[] ps, int[] rs) { AwayLink.envOk(); show(); }

    // 监听只在 linked 翻转时来，其它变化靠每秒刷一次
    @Override public void onLink(boolean up, String msg) { show(); }

    @Override public void run() { show(); H.postDelayed(this, 1000); }

    private void show() {
        perm.setText("权限：" + AwayLink.envText() + "（点这里授权）");
        status.setText(AwayLink.state + "\n最近：" + AwayLink.lastResult);
    }
}
