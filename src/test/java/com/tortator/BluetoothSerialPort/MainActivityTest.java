/*
 * Tests for MainActivity's floating Bluetooth button. Its icon follows adapter state; a tap turns
 * Bluetooth on, searches, or disconnects depending on state, and a long press disconnects and
 * turns Bluetooth off. Searching opens a dialog filled from found-device broadcasts. Choosing a
 * device connects on a background thread, pairing first when the device is not bonded, and the
 * outcome is read from toasts, icons and the socket. The last test checks how bytes received from
 * the device show in the fragment.
 */
package com.tortator.BluetoothSerialPort;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.widget.ListAdapter;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MainActivityTest extends BluetoothTestBase {

    @Test
    public void startShowsBluetoothStateOnFab() {
        launch(true);
        // The action bar and the fragment's send button show that the layout and fragment were
        // created.
        assertNotNull(activity.getSupportActionBar());
        assertNotNull(activity.findViewById(R.id.button_send));
        assertEquals(R.mipmap.ic_bluetooth_white_24dp, icon());

        // launch builds a new activity, so the icon is read again with the adapter disabled.
        launch(false);
        assertEquals(R.mipmap.ic_bluetooth_disabled_white_24dp, icon());
    }

    @Test
    public void startWithoutAdapterFinishes() {
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        // Without Bluetooth support the activity shows a toast and finishes during setup.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("本设备不支持蓝牙功能", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void tapWhileOffTurnsBluetoothOn() {
        launch(false);
        activity.fab.performClick();
        assertTrue(adapter.isEnabled());
        assertEquals(R.mipmap.ic_bluetooth_white_24dp, icon());
        assertEquals("蓝牙已打开", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void longPressClosesConnectionAndTurnsBluetoothOff() throws Exception {
        BluetoothSocket socket = connect();
        // performLongClick returns true only when a long-click listener handled it.
        assertTrue(activity.fab.performLongClick());
        assertFalse(socket.isConnected());
        assertNull(activity.bluetoothSocket);
        assertFalse(adapter.isEnabled());
        assertEquals(R.mipmap.ic_bluetooth_disabled_white_24dp, icon());
        assertEquals("蓝牙已关闭", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void searchListsNamedDevicesUntilDiscoveryFinishes() {
        launch(true);
        activity.fab.performClick();
        idle();
        // With Bluetooth on, a tap starts discovery, swaps to the searching icon and shows the
        // progress circle at alpha 1.
        assertTrue(adapter.isDiscovering());
        assertEquals(R.mipmap.ic_bluetooth_searching_white_24dp, icon());
        assertEquals(1f, arcAlpha(), 0f);
        TextView title = (TextView) dialog().findViewById(R.id.alertTitle);
        assertEquals("选择要连接的设备", title.getText().toString());

        found(device("HC-05", "00:11:22:33:44:55"));
        // A device with a null name is left out, so three found devices give two rows.
        found(device(null, "00:11:22:33:44:66"));
        found(device("HC-06", "00:11:22:33:44:77"));
        ListAdapter list = dialog().getListView().getAdapter();
        assertEquals(2, list.getCount());
        assertEquals("HC-05", list.getItem(0));
        assertEquals("HC-06", list.getItem(1));

        // The discovery-finished broadcast hides the circle and restores the normal icon.
        broadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        assertEquals(0f, arcAlpha(), 0f);
        assertEquals(R.mipmap.ic_bluetooth_white_24dp, icon());
    }

    @Test
    public void cancelDialogStopsDiscovery() {
        launch(true);
        activity.fab.performClick();
        assertEquals(1f, arcAlpha(), 0f);
        // Cancelling the dialog stops discovery and hides the circle.
        dialog().cancel();
        idle();
        assertFalse(adapter.isDiscovering());
        assertEquals(0f, arcAlpha(), 0f);
    }

    @Test
    public void chooseBondedDeviceConnects() throws Exception {
        launch(true);
        BluetoothDevice nameless = device(null, "00:11:22:33:44:66");
        BluetoothDevice device = device("HC-05", "00:11:22:33:44:55");
        // 没有名字的已配对设备排在前面，查找时不能因它中断
        shadowOf(adapter).setBondedDevices(new LinkedHashSet<>(Arrays.asList(nameless, device)));
        BluetoothSocket socket = socket();
        // Holds the app's connect call so the in-progress state can be checked.
        shadowOf(socket).blockConnect();
        choose(device);

        // A tap while connecting only shows a wait message and does not start discovery.
        activity.fab.performClick();
        assertEquals("正在连接，请稍候", ShadowToast.getTextOfLatestToast());
        assertFalse(adapter.isDiscovering());

        // Releasing connect lets the background thread finish and report success.
        shadowOf(socket).unblockConnect();
        waitFor(() -> "已连接到HC-05".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(socket.isConnected());
        assertEquals(R.mipmap.ic_bluetooth_connected_white_24dp, icon());
    }

    @Test
    public void failedConnectReturnsToOn() throws Exception {
        launch(true);
        BluetoothDevice device = device("HC-05", "00:11:22:33:44:55");
        shadowOf(adapter).setBondedDevices(Collections.singleton(device));
        BluetoothSocket socket = socket();
        // The socket's connect will fail with this exception.
        shadowOf(socket).setConnectException(new IOException("连接被拒绝"));
        socket.close();
        choose(device);
        waitFor(() -> "连接失败，请检查后重试".equals(ShadowToast.getTextOfLatestToast()));
        // After a failure the icon returns to the on state and a tap searches again.
        assertEquals(R.mipmap.ic_bluetooth_white_24dp, icon());
        activity.fab.performClick();
        assertTrue(adapter.isDiscovering());
    }

    @Test
    public void unbondedDeviceIsPairedThenConnected() throws Exception {
        launch(true);
        BluetoothDevice device = device("HC-06", "00:11:22:33:44:77");
        // Lets createBond report success, so the app starts pairing.
        shadowOf(device).setCreatedBond(true);
        // 另一台同名设备已配对，按地址区分，不能连到它
        LinkedHashSet<BluetoothDevice> bonded = new LinkedHashSet<>();
        bonded.add(device("HC-06", "00:11:22:33:44:88"));
        shadowOf(adapter).setBondedDevices(bonded);
        choose(device);
        waitFor(() -> device.getBondState() == BluetoothDevice.BOND_BONDED);
        // The device joins the bonded set before the broadcast so the app can find it there by
        // address.
        bonded.add(device);
        bondStateChanged(device);
        waitFor(() -> "已连接到HC-06".equals(ShadowToast.getTextOfLatestToast()));
        // The socket from socket() is the one the app connected through.
        assertTrue(socket().isConnected());
        assertEquals(R.mipmap.ic_bluetooth_connected_white_24dp, icon());
    }

    @Test
    public void refusedPairingReturnsToOn() throws Exception {
        launch(true);
        BluetoothDevice device = device("HC-06", "00:11:22:33:44:77");
        // Nothing is bonded and createBond is not set to succeed, so the broadcast finds the
        // device still unbonded and the app returns to the on state.
        shadowOf(adapter).setBondedDevices(new LinkedHashSet<>());
        choose(device);
        bondStateChanged(device);
        assertEquals(R.mipmap.ic_bluetooth_white_24dp, icon());
        assertFalse(socket().isConnected());
        activity.fab.performClick();
        assertTrue(adapter.isDiscovering());
    }

    //等连接线程登记好配对广播接收器，再像系统一样发出配对状态变化
    void bondStateChanged(BluetoothDevice device) {
        Intent intent = new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED).putExtra(BluetoothDevice.EXTRA_DEVICE, device);
        // A broadcast sent before the receiver is registered would be lost, so the test polls
        // until a receiver matches the intent.
        waitFor(() -> shadowOf(activity.getApplication()).hasReceiverForIntent(intent));
        broadcast(intent);
    }

    @Test
    public void tapWhileConnectedDisconnects() throws Exception {
        BluetoothSocket socket = connect();
        activity.fab.performClick();
        assertFalse(socket.isConnected());
        assertNull(activity.bluetoothSocket);
        assertEquals("已断开连接", ShadowToast.getTextOfLatestToast());
        assertEquals(R.mipmap.ic_bluetooth_white_24dp, icon());
    }

    @Test
    public void receivedBytesShowAsAsciiOrHex() throws Exception {
        // Bytes written here are what the app reads from the socket.
        OutputStream device = shadowOf(connect()).getInputStreamFeeder();
        MainActivityFragment fragment = fragment();
        device.write("Hi".getBytes());
        waitFor(() -> "Hi".equals(fragment.textView_receive.getText().toString()));

        fragment.aSwitch_hex_receive.setChecked(true);
        // 无符号字节拆成高低两位16进制
        device.write(new byte[]{0x48, 0x69, 0x0F, (byte) 0xA7, (byte) 0xFF});
        // Each byte becomes two uppercase hex digits and a space, so 0x0F shows as 0F and 0xFF as
        // FF.
        waitFor(() -> "48 69 0F A7 FF ".equals(fragment.textView_receive_hex.getText().toString()));
        // The text view still holds only the first Hi, so bytes received in hex mode are not
        // appended to it.
        assertEquals("Hi", fragment.textView_receive.getText().toString());
    }
}
