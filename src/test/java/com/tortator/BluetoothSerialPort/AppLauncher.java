/*
 * Resolves the package's launch intent, builds and sets up that activity under Robolectric with
 * native graphics, and advances the main looper. It then draws the window's decor view into a
 * bitmap and writes it to disk as a PNG.
 */
package com.tortator.BluetoothSerialPort;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowChoreographer;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;
import static android.os.Looper.getMainLooper;

/**
 * 启动类：不是测试（mvn test不会执行），用 mvn -B test -Dtest=AppLauncher 运行。
 * 以Robolectric为宿主，像Android启动清单里的launcher activity一样启动MainActivity，
 * 布局完成后把窗口保存为 target/screen.png。
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLauncher {
    @Test
    public void start() throws Exception {
        // Paused frames advance only when the looper clock is moved by idleFor below.
        ShadowChoreographer.setPaused(true);
        // 按清单里的launcher activity启动
        Context context = RuntimeEnvironment.getApplication();
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // The class named by the intent's component is loaded by reflection; asSubclass throws
        // ClassCastException if it is not an Activity.
        Class<? extends Activity> launcher = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(launcher, intent).setup().get();
        // Advances the main looper by 50 ms so pending layout runs before the decor view's size is
        // read, since createBitmap rejects a zero width or height.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(50));
        View view = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        File file = new File("target/screen.png").getAbsoluteFile();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // The quality argument of 100 has no effect on lossless PNG output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("界面已保存: " + file);
    }
}
