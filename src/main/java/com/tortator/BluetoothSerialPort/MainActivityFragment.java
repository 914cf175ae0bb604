/*
 * Drives a serial-terminal screen over a Bluetooth link held by MainActivity. Switches and buttons
 * choose ASCII or hex display for received text, send the send box once or on a fixed-rate timer,
 * clear the receive panes, and save the visible pane to a text file. Every send goes through
 * BluetoothSendThread, which reads the send box and hex switch when it runs and writes to the
 * activity's outputStream, so it relies on the activity's bluetoothSocket and outputStream being
 * set elsewhere. Saving needs storage permission; when missing, the answer arrives in
 * onRequestPermissionsResult, which replays the save button.
 */
package com.tortator.BluetoothSerialPort;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class MainActivityFragment extends Fragment {
    //fragment对象的常量
    private static final String TAG = "SerialFragment";

    //activity对象
    private MainActivity mainActivity = null;

    //发送数据的线程
    private BluetoothSendThread bluetoothSendThread = null;

    //timer的类定义
    ScheduledExecutorService singleThreadScheduledExecutor = null;

    //对象的变量定义
    Switch aSwitch_hex_receive;
    /**
     * Read by BluetoothSendThread on every run, so flipping it also changes how the next timed
     * send is encoded.
     */
    Switch aSwitch_hex_send;
    Switch aSwitch_time;
    EditText editText_time;
    EditText editText_send;
    EditText editText_save;
    Button button_send;
    Button button_clear;
    Button button_save;
    /**
     * Only one receive pane is visible at a time; the hex receive switch picks which, and saving
     * takes the text of that same pane.
     */
    ScrollView scrollView_receive;
    ScrollView scrollView_receive_hex;
    TextView textView_receive;
    TextView textView_receive_hex;

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_main,container,false);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Looking views up through the activity works because onActivityCreated runs after
        // onCreateView, when the inflated layout is already in the activity's view hierarchy.
        mainActivity = (MainActivity)getActivity();//拿到activity对象
        aSwitch_hex_receive = (Switch)mainActivity.findViewById(R.id.switch_hex_receive);
        aSwitch_hex_send = (Switch)mainActivity.findViewById(R.id.switch_hex_send);
        aSwitch_time = (Switch)mainActivity.findViewById(R.id.switch_time);
        editText_time = (EditText)mainActivity.findViewById(R.id.edit_text_time);
        editText_send = (EditText)mainActivity.findViewById(R.id.edit_text_send);
        editText_save = (EditText)mainActivity.findViewById(R.id.edit_text_save);
        button_send = (Button)mainActivity.findViewById(R.id.button_send);
        button_clear = (Button)mainActivity.findViewById(R.id.button_clear);
        button_save = (Button)mainActivity.findViewById(R.id.button_save);
        scrollView_receive = (ScrollView)mainActivity.findViewById(R.id.scrollView_receive);
        scrollView_receive_hex = (ScrollView)mainActivity.findViewById(R.id.scrollView_receive_hex);
        textView_receive = (TextView)mainActivity.findViewById(R.id.text_receive);
        textView_receive_hex = (TextView)mainActivity.findViewById(R.id.text_receive_hex);

        //receive区Hex和ASCII切换
        aSwitch_hex_receive.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked){
                    // GONE rather than INVISIBLE, so the hidden pane takes no space and the shown
                    // one fills the area.
                    scrollView_receive.setVisibility(View.GONE);
                    scrollView_receive_hex.setVisibility(View.VISIBLE);
                }
                else{
                    scrollView_receive.setVisibility(View.VISIBLE);
                    scrollView_receive_hex.setVisibility(View.GONE);
                }
            }
        });

        //定时发送开关
        aSwitch_time.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked){
                    //检查当前是否存在蓝牙连接
                    if (mainActivity.bluetoothSocket==null) {
                        mainActivity.showToast("蓝牙还未连接");
                        aSwitch_time.setChecked(false);
                    }
                    else{
                        String string_time = editText_time.getText().toString();
                        if (string_time.isEmpty()){
                            mainActivity.showToast("请设置时间间隔");
                            aSwitch_time.setChecked(false);}
                        else{
                            long time = Long.valueOf(string_time);
                            // Zero is refused before scheduling because scheduleAtFixedRate throws
                            // for a period that is not positive.
                            if (time==0){
                                mainActivity.showToast("时间间隔不能为0");
                                aSwitch_time.setChecked(false);
                            }
                            else{
                                bluetoothSendThread = new BluetoothSendThread();
                                // A new executor is made on each start because the previous one
                                // was shut down with shutdownNow and cannot be reused.
                                singleThreadScheduledExecutor = Executors.newSingleThreadScheduledExecutor();
                                MyLog.w(TAG,"onCheckedChanged: "+time);
                                // Initial delay 0 sends at once, then repeats; with 500 sends
                                // happen at about 0, 500 and 1000 ms. The one runnable is reused,
                                // but it re-reads the send box each time.
                                singleThreadScheduledExecutor.scheduleAtFixedRate(bluetoothSendThread,0,time,TimeUnit.MILLISECONDS);
                                // The interval box is locked so the shown value matches the
                                // running schedule until the switch is turned off.
                                editText_time.setEnabled(false);
                            }
                        }
                    }
                }
                else{
                    // shutdownNow cancels the pending runs and interrupts a send in progress.
                    singleThreadScheduledExecutor.shutdownNow();
                    editText_time.setEnabled(true);
                }
            }
        });

        //按下发送
        button_send.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                bluetoothSendThread = new BluetoothSendThread();
                // A one-off send runs on its own thread so the socket write does not block the UI
                // thread.
                new Thread(bluetoothSendThread).start();
            }
        });
        //按下清空接收区
        button_clear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both panes are cleared so they stay consistent whichever one is on screen.
                textView_receive.setText(null);
                textView_receive_hex.setText(null);
            }
        });
        //按下保存
        button_save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (ContextCompat.checkSelfPermission(mainActivity, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        != PackageManager.PERMISSION_GRANTED) {
                    // Request code 1 must match the case handled in onRequestPermissionsResult.
                    requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},1);
                } else {
                    // Permission has already been granted
                    String saveDirStr = Environment.getExternalStorageDirectory().getAbsolutePath()+"/2131492896";
                    // The name typed in the save box gets ".txt" appended; an empty box gives a
                    // file named just ".txt".
                    String fileNameStr = editText_save.getText().toString() + ".txt";
                    String saveContent;
                    if (aSwitch_hex_receive.isChecked()) {
                        saveContent = textView_receive_hex.getText().toString();
                    } else {
                        saveContent = textView_receive.getText().toString();
                    }
                    if (saveContent.isEmpty()){
                        mainActivity.showToast("接收区不能为空");
                    } else {
                        File saveDir = new File(saveDirStr);
                        // If mkdirs fails it is only logged; the FileOutputStream below then
                        // throws and lands in the IOException branch.
                        if (!saveDir.exists()) {
                            boolean mkdir = saveDir.mkdirs();
                            if (!mkdir) MyLog.e(TAG, "onClick: 创建目录失败");
                        }
                        File saveFile = new File(saveDir, fileNameStr);
                        try {
                            // Append is false, so saving under an existing name overwrites that
                            // file.
                            FileOutputStream fOut=new FileOutputStream(saveFile,false);
                            // No charset is given, so the text is encoded with the platform
                            // default.
                            OutputStreamWriter myOutWriter = new OutputStreamWriter(fOut);
                            myOutWriter.write(saveContent);
                            myOutWriter.flush();
                            // Closing the writer also closes fOut underneath it.
                            myOutWriter.close();
                        } catch (IOException ioe) {
                            ioe.printStackTrace();
                            mainActivity.showToast("保存失败");
                            return;
                        }
                        try {
                            //用Intent.ACTION_VIEW打开保存的文件
                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            intent.addCategory(Intent.CATEGORY_DEFAULT);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            intent.setDataAndType(Uri.fromFile(saveFile), "text/plain");
                            //指定用QQ打开
                            intent.setPackage("com.tencent.mobileqq");
                            startActivity(intent);
                        } catch (Exception e) {
                            // This message only covers a failure to open the file. A failed write
                            // shows its own toast above and stops there.
                            mainActivity.showToast("出错，但文件已保存在SD卡");
                        }
                    }
                }
            }
        });
    }

    @Override
    public void onDestroy() {
        //退出时停止定时发送
        if (singleThreadScheduledExecutor != null) {
            // Stops timed sends so the executor thread does not keep writing after the fragment is
            // gone.
            singleThreadScheduledExecutor.shutdownNow();
        }
        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
            // Only one permission is requested under code 1, so its result is grantResults[0]; an
            // empty array means the dialog was cancelled.
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // 权限已获得，重新执行保存
                    button_save.callOnClick();
                } else {
                    // 权限被拒
                    mainActivity.showToast("写SD权限被拒");
                }
                return;
            }
        }
    }

    /**
     * A plain Runnable, used both by the one-off send thread and by the timer executor.
     */
    private class BluetoothSendThread implements Runnable{
        @Override
        public void run(){
            // The send box is read at run time, so edits take effect on the next timed send.
            String sendContentStr = editText_send.getText().toString();
            if (mainActivity.bluetoothSocket==null) {
                MyLog.w(TAG,"doInBackground: 还没有创建连接");
            }
            else{
                // In ASCII mode the text is sent as its default-charset bytes.
                byte[] msgBuffer = sendContentStr.getBytes();
                if (aSwitch_hex_send.isChecked()){//检查Hex模式是否开启
                    //将string强制转为hex字节流，空格忽略
                    String digits = "0123456789ABCDEF";
                    // Spaces are dropped and letters uppercased, so "1a 2B" becomes "1A2B" and
                    // matches the digit table.
                    sendContentStr = sendContentStr.replace(" ", "").toUpperCase();
                    // Two characters make one byte; with an odd count the final character is
                    // unused, so "ABC" yields a single byte.
                    int sLength = sendContentStr.length() / 2;
                    char[] hexChars = sendContentStr.toCharArray();
                    msgBuffer = new byte[sLength];
                    for (int i = 0; i < sLength; i++) {
                        int pos = i * 2;
                        int topVal = digits.indexOf(hexChars[pos]);
                        int bottomVal = digits.indexOf(hexChars[pos + 1]);
                        // One bad character aborts the whole send, so nothing is written even if
                        // earlier pairs were valid.
                        if (topVal==-1||bottomVal==-1){
                            mainActivity.showToast("非16进制字符");
                            MyLog.w(TAG,"doInBackground: 非16进制字符");
                            return;
                        }
                        // For "1A", topVal is 1 and bottomVal is 10, giving 1<<4|10 = 26, the byte
                        // 0x1A.
                        msgBuffer[i] = (byte) (topVal << 4 | bottomVal);
                    }
                }
                //实际发送
                try {
                    // Writes on the stream shared with the activity; a failure is only logged and
                    // the user gets no toast.
                    mainActivity.outputStream.write(msgBuffer);
                    // The log line decodes the sent bytes back as text, so hex-mode sends may log
                    // unreadable characters.
                    MyLog.v(TAG, "doInBackground: 发送成功:"+new String(msgBuffer));
                }
                catch (Exception e) {
                    MyLog.w(TAG, "doInBackground: 发送失败");
                }
            }
        }
    }
}
