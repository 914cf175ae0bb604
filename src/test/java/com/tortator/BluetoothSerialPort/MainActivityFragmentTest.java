/*
 * Tests for the terminal fragment inside MainActivity: switching between text and hex receive
 * views, sending typed text as ASCII or hex bytes, timed repeated sending, clearing, and saving
 * the receive area to external storage. Tests that need a link call connectTerminal, which
 * connects through the base class and reads what the app wrote from the shadow socket's output
 * sink. Other tests only launch with Bluetooth enabled. The fragment field must be refreshed after
 * every launch because each launch builds a new activity.
 */
package com.tortator.BluetoothSerialPort;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.view.View;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MainActivityFragmentTest extends BluetoothTestBase {
    MainActivityFragment fragment;
    /**
     * Bytes the app wrote to the shadow socket; set only by connectTerminal, so tests that only
     * launch must not read it.
     */
    InputStream device;

    void connectTerminal() throws Exception {
        // The sink exposes what the app writes to the socket as a readable stream.
        device = shadowOf(connect()).getOutputStreamSink();
        fragment = fragment();
    }

    void launchTerminal() {
        launch(true);
        fragment = fragment();
    }

    //读出设备收到的n个字节
    byte[] received(int n) throws Exception {
        // Waits for at least n bytes, then reads exactly n; extra bytes stay in the stream for a
        // later available() check.
        waitFor(() -> available() >= n);
        byte[] bytes = new byte[n];
        assertEquals(n, device.read(bytes));
        return bytes;
    }

    int available() {
        try {
            // Wrapped unchecked so it can be called inside the lambda given to waitFor.
            return device.available();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    byte[] send(String text) throws Exception {
        fragment.editText_send.setText(text);
        fragment.button_send.performClick();
        // Expected byte count: spaces are dropped and in hex mode two characters make one byte, so
        // "1a 2B" gives 4 / 2 = 2 and "ABC" gives 3 / 2 = 1 by integer division.
        return received(text.replace(" ", "").length() / (fragment.aSwitch_hex_send.isChecked() ? 2 : 1));
    }

    @Test
    public void hexSwitchChangesShownReceiveView() {
        launchTerminal();
        fragment.aSwitch_hex_receive.setChecked(true);
        assertEquals(View.GONE, fragment.scrollView_receive.getVisibility());
        assertEquals(View.VISIBLE, fragment.scrollView_receive_hex.getVisibility());
        fragment.aSwitch_hex_receive.setChecked(false);
        assertEquals(View.VISIBLE, fragment.scrollView_receive.getVisibility());
        assertEquals(View.GONE, fragment.scrollView_receive_hex.getVisibility());
    }

    @Test
    public void sendWritesAsciiOrHexBytes() throws Exception {
        connectTerminal();
        assertArrayEquals("Hi".getBytes(), send("Hi"));
        fragment.aSwitch_hex_send.setChecked(true);
        assertArrayEquals(new byte[]{0x1A, 0x2B}, send("1a 2B"));
        // 奇数个字符时最后一位丢掉
        assertArrayEquals(new byte[]{(byte) 0xAB}, send("ABC"));
        // Nothing left over shows that the trailing C produced no byte.
        assertEquals(0, available());
    }

    @Test
    public void sendRefusesNonHexAndMissingConnection() throws Exception {
        connectTerminal();
        fragment.aSwitch_hex_send.setChecked(true);
        // G is not a hex digit, so the whole send is refused and no byte reaches the device.
        fragment.editText_send.setText("1A 2G");
        fragment.button_send.performClick();
        waitFor(() -> "非16进制字符".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(0, available());

        // 断开后不再发送
        fragment.aSwitch_hex_send.setChecked(false);
        // A tap while connected disconnects, so the send below must write nothing.
        activity.fab.performClick();
        fragment.editText_send.setText("Hi");
        fragment.button_send.performClick();
        // Real time for any background write to happen before checking that none did.
        Thread.sleep(200);
        assertEquals(0, available());
    }

    @Test
    public void timedSendRefusesWithoutConnectionOrInterval() throws Exception {
        launchTerminal();
        fragment.aSwitch_time.setChecked(true);
        // Fails at once without a connection, and the switch is turned back off.
        assertEquals("蓝牙还未连接", ShadowToast.getTextOfLatestToast());
        assertFalse(fragment.aSwitch_time.isChecked());

        // Launches a new activity, so the fragment from the first launch is replaced.
        connectTerminal();
        fragment.aSwitch_time.setChecked(true);
        assertEquals("请设置时间间隔", ShadowToast.getTextOfLatestToast());
        assertFalse(fragment.aSwitch_time.isChecked());

        fragment.editText_time.setText("0");
        fragment.aSwitch_time.setChecked(true);
        assertEquals("时间间隔不能为0", ShadowToast.getTextOfLatestToast());
        assertFalse(fragment.aSwitch_time.isChecked());
        // The interval field stays editable because timed sending never started.
        assertTrue(fragment.editText_time.isEnabled());
    }

    @Test
    public void timedSendRepeatsUntilSwitchedOff() throws Exception {
        connectTerminal();
        fragment.editText_send.setText("A");
        fragment.editText_time.setText("100");
        fragment.aSwitch_time.setChecked(true);
        // The interval field is locked while timed sending runs.
        assertFalse(fragment.editText_time.isEnabled());
        // With a 100 ms interval, three sends of A arrive while waitFor polls.
        assertArrayEquals("AAA".getBytes(), received(3));

        fragment.aSwitch_time.setChecked(false);
        assertTrue(fragment.editText_time.isEnabled());
        // A send already under way may still land after switching off, so 150 ms are allowed and
        // the stream is drained before checking the next 300 ms stay silent.
        Thread.sleep(150);
        device.skip(available());
        Thread.sleep(300);
        assertEquals(0, available());
    }

    @Test
    public void clearEmptiesBothReceiveViews() {
        launchTerminal();
        fragment.textView_receive.setText("Hi");
        fragment.textView_receive_hex.setText("48 69 ");
        fragment.button_clear.performClick();
        assertEquals("", fragment.textView_receive.getText().toString());
        assertEquals("", fragment.textView_receive_hex.getText().toString());
    }

    @Test
    public void saveWritesShownViewAndOpensIt() throws Exception {
        launchTerminal();
        // Granted up front so the save button writes at once instead of asking.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Expected target: a folder under external storage holding the typed name with .txt added.
        File file = new File(Environment.getExternalStorageDirectory(), "2131492896/log.txt");
        fragment.editText_save.setText("log");
        fragment.button_save.performClick();
        // With the text receive view empty the save is refused and no file is created.
        assertEquals("接收区不能为空", ShadowToast.getTextOfLatestToast());
        assertFalse(file.exists());

        fragment.textView_receive.setText("Hi");
        fragment.textView_receive_hex.setText("48 69 ");
        fragment.button_save.performClick();
        // The hex view is hidden, so the text view's content is written.
        assertEquals("Hi", new String(Files.readAllBytes(file.toPath())));
        // After saving, the app starts a view intent on the file as plain text.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(Uri.fromFile(file), intent.getData());
        assertEquals("text/plain", intent.getType());

        // 显示Hex接收区时保存Hex内容，覆盖旧文件；打不开时提示
        fragment.aSwitch_hex_receive.setChecked(true);
        // Starting an activity now fails when none handles the intent, which leads to the error
        // toast while the file is still written.
        shadowOf(activity.getApplication()).checkActivities(true);
        fragment.button_save.performClick();
        // The same file is overwritten with the hex view's text.
        assertEquals("48 69 ", new String(Files.readAllBytes(file.toPath())));
        assertEquals("出错，但文件已保存在SD卡", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void saveAsksForStoragePermission() {
        // The first pass denies the permission and the second grants it; each pass relaunches the
        // activity.
        for (int result : new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED}) {
            launchTerminal();
            fragment.textView_receive.setText("Hi");
            fragment.editText_save.setText("log");
            fragment.button_save.performClick();
            // Without the permission, the save button requests write access instead of saving.
            ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
            assertArrayEquals(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, request.requestedPermissions);
            if (result == PackageManager.PERMISSION_GRANTED) {
                shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            }
            // Hands the result back as the system would; on grant the app saves.
            activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{result});
        }
        // The denial toast from the first pass is still the latest, so the granted pass saved
        // without a toast, and its file exists.
        assertEquals("写SD权限被拒", ShadowToast.getTextOfLatestToast());
        assertTrue(new File(Environment.getExternalStorageDirectory(), "2131492896/log.txt").exists());
    }
}
