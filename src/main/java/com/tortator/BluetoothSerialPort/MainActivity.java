/*
 * Turns one floating button into a Bluetooth serial terminal whose tap action depends on
 * MyBluetoothState: turn the adapter on, search for devices and offer them in a picker dialog,
 * report a connect in progress, or close the open socket. A long press turns Bluetooth off.
 * Picking a device runs BluetoothConnectThread on a new thread. That thread either opens an RFCOMM
 * socket to an already bonded device or starts bonding, and a broadcast receiver starts a fresh
 * connect once bonding completes. Worker threads report results to the handler as
 * BLUETOOTH_CONNECT messages, and the handler updates the button. After a connect succeeds, a
 * single-thread executor reads one byte at a time. Each byte comes back as a BLUETOOTH_READ
 * message, is shown in the fragment, and triggers the next read.
 */
package com.tortator.BluetoothSerialPort;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Toast;

import com.github.jorgecastilloprz.FABProgressCircle;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.util.Iterator;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class MainActivity extends AppCompatActivity {
    private static final String TAG = "MainActivity";
    /**
     * Service record UUID passed to createRfcommSocketToServiceRecord to choose which service on
     * the remote device the socket connects to.
     */
    private static final UUID MY_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    private BluetoothAdapter bluetoothAdapter = null;
    /**
     * Assigned on the connect worker thread and set back to null on the main thread when the user
     * disconnects or long-presses to turn Bluetooth off.
     */
    public BluetoothSocket bluetoothSocket = null;
    public OutputStream outputStream = null;
    /**
     * Read only by BluetoothReceiveThread; if getInputStream failed it stays as it was, and the
     * first read then throws and ends the read chain.
     */
    private DataInputStream dataInputStream = null;

    //蓝牙状态
    private MyBluetoothState myBluetoothState = null;

    private AlertDialog.Builder bluetoothDialog = null;

    /**
     * Values for Message.what sent to the handler; for BLUETOOTH_CONNECT, arg1 is 0 for failure, 1
     * for success (arg2 then holds the row index) and 2 when bonding ended without a bond.
     */
    public static final int BLUETOOTH_READ = 0;
    public static final int BLUETOOTH_CONNECT = 1;

    /**
     * Parallel lists: row i of arrayAdapter and row i of addressAdapter describe the same device;
     * both are recreated each time a search starts.
     */
    private ArrayAdapter<String> arrayAdapter = null;   //放设备名称的数组
    private ArrayAdapter<String> addressAdapter = null;   //放设备地址的数组
    private Toast toast = null;
    /**
     * Row index remembered when bonding starts, so the bond receiver can start a new connect for
     * the same row.
     */
    int lastID;
    /**
     * True from a device pick until a BLUETOOTH_CONNECT result arrives; while true, the
     * discovery-finished broadcast leaves the progress circle visible.
     */
    boolean isConnecting;

    /**
     * Two instances of the same receiver class so the search and bond registrations can be
     * unregistered independently of each other.
     */
    private BluetoothBroadcastReceiver bluetoothSearchBroadcastReceiver = null;
    private BluetoothBroadcastReceiver bluetoothBondBroadcastReceiver = null;

    Toolbar toolbar;
    FloatingActionButton fab;
    FABProgressCircle fabProgressCircle;

    /**
     * One worker thread, so byte reads never overlap and arrive in the order they were read.
     */
    ExecutorService singleThreadExecutor = Executors.newSingleThreadExecutor();

    /**
     * OFF and ON come from the adapter or the button; CONNECTING is set only by a dialog pick;
     * CONNECTED is set only by a successful connect result.
     */
    enum MyBluetoothState {
        OFF, ON, CONNECTING, CONNECTED
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        // Without an adapter the activity finishes and every field below stays null, which is why
        // onDestroy checks bluetoothAdapter for null.
        if (bluetoothAdapter == null) {
            showToast("本设备不支持蓝牙功能");
            finish();
        } else {
            bluetoothSearchBroadcastReceiver = new BluetoothBroadcastReceiver();
            bluetoothBondBroadcastReceiver = new BluetoothBroadcastReceiver();
            bluetoothDialog = new AlertDialog.Builder(this);
            bluetoothDialog.setTitle("选择要连接的设备");

            toolbar = (Toolbar) findViewById(R.id.toolbar);
            setSupportActionBar(toolbar);

            fab = (FloatingActionButton) findViewById(R.id.fab);
            if (bluetoothAdapter.isEnabled()) {
                myBluetoothState = MyBluetoothState.ON;
                fab.setImageResource(R.mipmap.ic_bluetooth_white_24dp);
            } else {
                myBluetoothState = MyBluetoothState.OFF;
                fab.setImageResource(R.mipmap.ic_bluetooth_disabled_white_24dp);
            }

            fabProgressCircle = (FABProgressCircle) findViewById(R.id.fabProgressCircle);

            isConnecting = false;
            fab.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {

                    switch (myBluetoothState) {
                        case OFF:
                            // State switches to ON at once; enable() does not wait for the adapter
                            // to finish turning on.
                            bluetoothAdapter.enable();
                            fab.setImageResource(R.mipmap.ic_bluetooth_white_24dp);
                            myBluetoothState = MyBluetoothState.ON;
                            showToast("蓝牙已打开");
                            MyLog.v(TAG, "onClick: 蓝牙已打开");
                            break;
                        case ON:
                            //搜索蓝牙设备
                            fab.setImageResource(R.mipmap.ic_bluetooth_searching_white_24dp);
                            //显示搜索
                            fabProgressCircle.show();

                            // Any search already running is stopped so the list built below starts
                            // empty.
                            if (bluetoothAdapter.isDiscovering()) {
                                bluetoothAdapter.cancelDiscovery();
                            }
                            bluetoothAdapter.startDiscovery();

                            // Broadcasts are delivered on this main thread, so none can reach the
                            // receiver before the new adapters below exist, even though it is
                            // registered first.
                            IntentFilter intentFilter = new IntentFilter();
                            intentFilter.addAction(BluetoothDevice.ACTION_FOUND);
                            intentFilter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
                            registerReceiver(bluetoothSearchBroadcastReceiver, intentFilter);

                            arrayAdapter = new ArrayAdapter<>(MainActivity.this, android.R.layout.simple_list_item_1);
                            addressAdapter = new ArrayAdapter<>(MainActivity.this, android.R.layout.simple_list_item_1);
                            // `which` is the tapped row in arrayAdapter and, because the lists are
                            // filled together, also the index of its address in addressAdapter.
                            bluetoothDialog.setAdapter(arrayAdapter, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // isConnecting must be true before cancelDiscovery, because
                                    // the cancel triggers ACTION_DISCOVERY_FINISHED and the
                                    // receiver hides the progress circle only when isConnecting is
                                    // false.
                                    isConnecting = true;
                                    myBluetoothState = MyBluetoothState.CONNECTING;
                                    fabProgressCircle.show();
                                    fab.setImageResource(R.mipmap.ic_bluetooth_white_24dp);
                                    bluetoothAdapter.cancelDiscovery();
                                    // Connecting blocks, so it runs on its own thread and reports
                                    // back through the handler.
                                    BluetoothConnectThread bluetoothConnectThread = new BluetoothConnectThread();
                                    bluetoothConnectThread.id = which;
                                    new Thread(bluetoothConnectThread).start();
                                }
                            });

                            // Dismissing the dialog without a pick stops the search; the state
                            // stays ON, so the next tap searches again.
                            bluetoothDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                                @Override
                                public void onCancel(DialogInterface dialog) {
                                    isConnecting = false;
                                    fabProgressCircle.hide();
                                    bluetoothAdapter.cancelDiscovery();
                                    fab.setImageResource(R.mipmap.ic_bluetooth_white_24dp);
                                }
                            });

                            bluetoothDialog.show();
                            break;
                        case CONNECTING:
                            showToast("正在连接，请稍候");
                            MyLog.v(TAG, "onClick: 正在连接，请稍候");
                            break;
                        case CONNECTED:
                            // After a successful close the state returns to ON; the pending read
                            // in BluetoothReceiveThread then fails and is logged, which ends the
                            // read chain. If close throws, the state stays CONNECTED.
                            if (bluetoothSocket != null) {
                                try {
                                    bluetoothSocket.close();
                                    bluetoothSocket = null;
                                    fab.setImageResource(R.mipmap.ic_bluetooth_white_24dp);
                                    myBluetoothState = MyBluetoothState.ON;
                                    showToast("已断开连接");
                                    MyLog.v(TAG, "onClick: 已断开连接");
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                            break;
                    }
                }
            });

            fab.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {

                    // Returning true consumes the long press; in OFF it returns false, so the
                    // touch is treated as an ordinary tap on release, which turns Bluetooth on.
                    if (myBluetoothState != MyBluetoothState.OFF) {
                        if (bluetoothSocket != null) {
                            try {
                                bluetoothSocket.close();
                                bluetoothSocket = null;
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        bluetoothAdapter.disable();
                        myBluetoothState = MyBluetoothState.OFF;
                        fab.setImageResource(R.mipmap.ic_bluetooth_disabled_white_24dp);
                        showToast("蓝牙已关闭");
                        MyLog.v(TAG, "onLongClick: 蓝牙已关闭");
                        return true;
                    }
                    return false;
                }
            });
        }
    }

    @Override
    protected void onDestroy() {
        // Bluetooth is turned off whenever this activity is destroyed while the adapter is on.
        if (bluetoothAdapter != null && bluetoothAdapter.isEnabled()) {
            bluetoothAdapter.disable();
        }
        super.onDestroy();
    }

    /**
     * The caller must set id to the picked row index before starting the thread; every outcome
     * except starting a bond ends with one BLUETOOTH_CONNECT message.
     */
    private class BluetoothConnectThread implements Runnable {
        private int id;

        @Override
        public void run() {

            Message message = new Message();
            message.what = BLUETOOTH_CONNECT;

            Set<BluetoothDevice> devices = bluetoothAdapter.getBondedDevices();
            BluetoothDevice remoteDevice = null;
            Iterator<BluetoothDevice> iterator = devices.iterator();
            while (iterator.hasNext()) {
                BluetoothDevice bluetoothDevice = iterator.next();
                // The dialog row index is matched against bonded devices by its address, so two
                // bonded devices that share a name are told apart.
                if (addressAdapter.getItem(id).equals(bluetoothDevice.getAddress())) {
                    remoteDevice = bluetoothAdapter.getRemoteDevice(bluetoothDevice.getAddress());
                    break;
                }
            }
            // When no bonded device has the chosen address, the address at the same index in
            // addressAdapter is used. This relies on arrayAdapter and addressAdapter always being
            // filled together in the same order, which only the ACTION_FOUND branch of the
            // receiver does.
            if (remoteDevice == null) {
                // 未配对的设备先发起配对，配对完成后由广播接收器重新连接
                remoteDevice = bluetoothAdapter.getRemoteDevice(addressAdapter.getItem(id));
                try {
                    // createBond is called through reflection, and a failure is only printed; the
                    // bond receiver is registered either way.
                    Method creMethod = BluetoothDevice.class.getMethod("createBond");
                    creMethod.invoke(remoteDevice);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                IntentFilter intentFilter = new IntentFilter();
                intentFilter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
                // Registered from this worker thread, but onReceive still runs on the main thread.
                registerReceiver(bluetoothBondBroadcastReceiver, intentFilter);

                // No message is sent on this path, so the state stays CONNECTING until the bond
                // receiver reports.
                lastID = id;
            } else {
                try {
                    // connect() blocks until the link is up or fails; on failure the socket is
                    // closed and arg1 0 returns the button to ON.
                    bluetoothSocket = remoteDevice.createRfcommSocketToServiceRecord(MY_UUID);
                    bluetoothSocket.connect();
                    MyLog.d(TAG, "doInBackground: 蓝牙连接已建立");
                } catch (Exception e) {
                    try {
                        bluetoothSocket.close();
                        MyLog.w(TAG, "doInBackground: bluetoothSocket创建失败");
                    } catch (Exception e2) {
                        MyLog.w(TAG, "doInBackground: bluetoothSocket创建失败");
                    }
                    message.arg1 = 0;
                    handler.sendMessage(message);
                    return;
                }
                // Without an output stream the connect counts as failed.
                try {
                    outputStream = bluetoothSocket.getOutputStream();
                } catch (Exception e) {
                    MyLog.e(TAG, "doInBackground: outputStream创建失败");
                    message.arg1 = 0;
                    handler.sendMessage(message);
                    return;
                }

                // A missing input stream is only logged, and the connect is still reported as
                // successful.
                try {
                    dataInputStream = new DataInputStream(bluetoothSocket.getInputStream());
                } catch (IOException e) {
                    MyLog.e(TAG, "doInBackground: dataInputStream创建失败");
                }
                MyLog.i(TAG, "doInBackground: 蓝牙连接成功");
                message.arg1 = 1;
                // arg2 carries the row so the handler can name the device from arrayAdapter.
                message.arg2 = id;
                handler.sendMessage(message);
            }
        }
    }

    /**
     * Reads exactly one byte per run and posts it; the handler queues the next run, so reading
     * continues until a read throws.
     */
    private class BluetoothReceiveThread implements Runnable {
        @Override
        public void run() {
            int buff;
            try {
                buff = dataInputStream.readUnsignedByte();
                Message message = new Message();
                message.what = BLUETOOTH_READ;
                message.arg1 = buff;
                handler.sendMessage(message);
            } catch (Exception e) {
                MyLog.e(TAG, "doInBackground: 读取蓝牙时发生错误");
            }
        }
    }

    /**
     * One Toast is reused, so quick successive messages replace its text instead of queuing
     * several toasts.
     */
    public void showToast(String text) {
        if (toast == null) {
            toast = Toast.makeText(MainActivity.this, text, Toast.LENGTH_SHORT);
            toast.show();
        } else {
            toast.setText(text);
            toast.show();
        }
    }

    /**
     * Created along with the activity, so it runs on the main thread, and worker results are
     * applied to views here.
     */
    private Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case BLUETOOTH_READ:
                    // The fragment is looked up again for every byte, so the hex switch takes
                    // effect from the next byte received.
                    MainActivityFragment fragment = (MainActivityFragment) getSupportFragmentManager().findFragmentById(R.id.fragment);
                    if (fragment.aSwitch_hex_receive.isChecked()) {
                        String hexstring = "0123456789ABCDEF";
                        char[] array = new char[2];
                        // readUnsignedByte gives 0 to 255; for example, 167 gives 167 / 16 = 10
                        // ('A') and 167 % 16 = 7 ('7'), so "A7 " is appended.
                        int hexh = msg.arg1 / 16;
                        int hexl = msg.arg1 % 16;
                        array[0] = hexstring.charAt(hexh);
                        array[1] = hexstring.charAt(hexl);
                        String s = String.valueOf(array) + " ";
                        fragment.textView_receive_hex.append(s);
                        fragment.scrollView_receive_hex.smoothScrollTo(0, fragment.textView_receive_hex.getHeight());
                    } else {
                        // Each byte becomes the char with the same code (0 to 255), so a
                        // multi-byte UTF-8 character shows up as several separate characters.
                        char chr = (char) msg.arg1;
                        String s = String.valueOf(chr);
                        fragment.textView_receive.append(s);
                        fragment.scrollView_receive.smoothScrollTo(0, fragment.textView_receive.getHeight());
                    }

                    // 读取下一个字节
                    singleThreadExecutor.execute(new BluetoothReceiveThread());
                    break;
                case BLUETOOTH_CONNECT:
                    // Failure (0) and bond removed (2) both return to ON; only failure shows a
                    // toast.
                    if (msg.arg1 == 0) {
                        myBluetoothState = MyBluetoothState.ON;
                        fab.setImageResource(R.mipmap.ic_bluetooth_white_24dp);
                        fabProgressCircle.hide();
                        showToast("连接失败，请检查后重试");
                    } else if (msg.arg1 == 1) {
                        myBluetoothState = MyBluetoothState.CONNECTED;
                        fab.setImageResource(R.mipmap.ic_bluetooth_connected_white_24dp);
                        fabProgressCircle.hide();
                        // arrayAdapter here is the list from the most recent search, which the
                        // arg2 index was taken from.
                        showToast("已连接到" + arrayAdapter.getItem(msg.arg2));
                        singleThreadExecutor.execute(new BluetoothReceiveThread());
                        MyLog.d(TAG, "onPostExecute: 开启蓝牙接收");
                    } else if (msg.arg1 == 2) {
                        myBluetoothState = MyBluetoothState.ON;
                        fab.setImageResource(R.mipmap.ic_bluetooth_white_24dp);
                        fabProgressCircle.hide();
                    }
                    // Any result clears isConnecting, so later discovery-finished broadcasts hide
                    // the circle again.
                    isConnecting = false;
                    fabProgressCircle.hide();
                    break;
            }
            // Returning false lets Handler.handleMessage run after this callback.
            return false;
        }
    });

    /**
     * Handles both search broadcasts and bond broadcasts; each registration filters only its own
     * actions.
     */
    public class BluetoothBroadcastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            MyLog.e(TAG, "onReceive: " + action);
            if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                if (device != null) {
                    // Devices without a name are skipped in both lists together, which keeps the
                    // row indexes of the two adapters aligned.
                    if (device.getName() != null) {
                        arrayAdapter.add(device.getName());
                        addressAdapter.add(device.getAddress());
                        MyLog.e(TAG, "onReceive: name=" + device.getName() + "address=" + device.getAddress());
                    }
                }
            } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
                // This is also reached after cancelDiscovery from a pick or a dialog cancel, so
                // the search receiver is unregistered once per search.
                unregisterReceiver(bluetoothSearchBroadcastReceiver);
                fab.setImageResource(R.mipmap.ic_bluetooth_white_24dp);
                if (isConnecting == false)
                    fabProgressCircle.hide();
            }
            // A separate if rather than an else-if, but only the bond registration receives this
            // action.
            if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(action)) {
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                // Only the final bond states act. On BOND_BONDED a new connect starts for lastID.
                // Both final states unregister the bond receiver.
                if (device.getBondState() == BluetoothDevice.BOND_BONDED) {
                    MyLog.e(TAG, "配对成功");
                    unregisterReceiver(bluetoothBondBroadcastReceiver);
                    // Now that the device is bonded, the new thread is expected to find it among
                    // the bonded devices and take the socket-connect path.
                    BluetoothConnectThread bluetoothConnectThread = new BluetoothConnectThread();
                    bluetoothConnectThread.id = lastID;
                    new Thread(bluetoothConnectThread).start();
                } else if (device.getBondState() == BluetoothDevice.BOND_NONE) {
                    unregisterReceiver(bluetoothBondBroadcastReceiver);
                    Message message = new Message();
                    message.what = BLUETOOTH_CONNECT;
                    // arg1 2 returns the button to ON without the failure toast.
                    message.arg1 = 2;
                    handler.sendMessage(message);
                }
            }

        }

    }
}
