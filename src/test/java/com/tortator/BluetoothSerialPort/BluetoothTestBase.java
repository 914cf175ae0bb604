/*
 * Shared Robolectric base for the Bluetooth tests: subclasses start MainActivity against the
 * shadow default adapter with launch or connect, then drive the UI through these helpers.
 * Choreographer frames are paused, so the main looper moves only through idle, which advances it
 * 50 ms per call. waitFor repeats idle while polling for work done on other threads. choose and
 * connect depend on each other in order: search, found broadcast, dialog click, then waiting for
 * the connected toast.
 */
package com.tortator.BluetoothSerialPort;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.widget.ProgressBar;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Collections;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

//测试共用：启动界面、推进主线程、等后台线程、经搜索对话框连接设备
@RunWith(RobolectricTestRunner.class)
public abstract class BluetoothTestBase {
    /**
     * UUID used by socket() to get the shadow RFCOMM socket.
     */
    static final UUID MY_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    BluetoothAdapter adapter;
    MainActivity activity;

    @Before
    public void setUpHost() {
        // FABProgressCircle的动画不停，主线程只能按时间一步步推进
        ShadowChoreographer.setPaused(true);
        adapter = BluetoothAdapter.getDefaultAdapter();
    }

    void launch(boolean enabled) {
        // Set before the activity is built so it starts in this state; launch(false) leads to the
        // disabled icon in the tests.
        shadowOf(adapter).setEnabled(enabled);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
    }

    MainActivityFragment fragment() {
        // Looked up again on each call, because each launch builds a new activity with its own
        // fragment.
        return (MainActivityFragment) activity.getSupportFragmentManager().findFragmentById(R.id.fragment);
    }

    static void idle() {
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(50));
    }

    static void waitFor(BooleanSupplier condition) {
        // Polls the condition, moving the looper 50 ms and sleeping 10 ms of real time per round
        // so background threads can progress; the test fails once 5 seconds of wall-clock time
        // have passed.
        long end = System.currentTimeMillis() + 5000;
        while (!condition.getAsBoolean()) {
            assertTrue("等待超时", System.currentTimeMillis() < end);
            idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    BluetoothDevice device(String name, String address) {
        // The name is set on the shadow; passing null gives a nameless device, which some tests
        // need.
        BluetoothDevice device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(name);
        return device;
    }

    static BluetoothSocket socket() throws Exception {
        // The tests treat the socket returned here as the one the app connects through, so they
        // rely on this UUID giving back that same socket.
        return ShadowBluetoothDevice.newInstance("00:00:00:00:00:00").createRfcommSocketToServiceRecord(MY_UUID);
    }

    static void broadcast(Intent intent) {
        // Each broadcast is followed by idle so receivers on the main thread have run before the
        // caller checks results.
        RuntimeEnvironment.getApplication().sendBroadcast(intent);
        idle();
    }

    static void found(BluetoothDevice device) {
        broadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
    }

    static AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    //点蓝牙按钮搜索，收到设备后在对话框里选中它
    void choose(BluetoothDevice device) {
        activity.fab.performClick();
        idle();
        found(device);
        // Clicks position 0 of the latest dialog's list, so the device to choose must be listed
        // first.
        dialog().getListView().performItemClick(null, 0, 0);
        idle();
    }

    //连接一个已配对的设备，直到界面显示已连接
    BluetoothSocket connect() throws Exception {
        launch(true);
        BluetoothDevice device = device("HC-05", "00:11:22:33:44:55");
        // Marked bonded and put in the adapter's bonded set so the app connects without pairing
        // first.
        shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED);
        shadowOf(adapter).setBondedDevices(Collections.singleton(device));
        choose(device);
        // The connection finishes on another thread, so success is detected by the toast text.
        waitFor(() -> "已连接到HC-05".equals(ShadowToast.getTextOfLatestToast()));
        return socket();
    }

    int icon() {
        // Returns the resource id the FAB's current drawable was created from, for comparison with
        // mipmap ids.
        return shadowOf(activity.fab.getDrawable()).getCreatedFromResId();
    }

    //进度圈150ms后出现，淡入淡出还要时间
    float arcAlpha() {
        // Ten idle calls give 500 ms of looper time, covering the delay and fade.
        for (int i = 0; i < 10; i++) {
            idle();
        }
        // Returns the alpha of the first ProgressBar child; the tests read 1 as shown and 0 as
        // hidden.
        for (int i = 0; i < activity.fabProgressCircle.getChildCount(); i++) {
            if (activity.fabProgressCircle.getChildAt(i) instanceof ProgressBar) {
                return activity.fabProgressCircle.getChildAt(i).getAlpha();
            }
        }
        throw new AssertionError("没有进度圈");
    }
}
