/*
 * Shows a full-screen splash, does one-time setup, then hands off to MainActivity after two
 * seconds. On each launch it compares the stored version code with the installed package's. When
 * they differ, it saves the new code and copies three asset folders into app storage. It also
 * counts launches. The hand-off is a TaskRunnable in its default mode posted on mainHandler, which
 * starts MainActivity and finishes this screen; onDestroy clears that handler.
 */
package com.norvazo.app.pdemo;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.KeyEvent;
import android.view.WindowManager;

import com.norvazo.app.assist.ResourceInstaller;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.pm.PackageInfoCompat;

public class StartupScreenActivity extends AppCompatActivity
{
    public static final String TAG = StartupScreenActivity.class.getSimpleName();

    /**
     * Kept as a field so onDestroy can cancel the delayed hand-off it carries.
     */
    public final Handler mainHandler = new Handler(Looper.getMainLooper());

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.activity_startup_screen);

        // If getPackageInfo throws, newVersionCode stays 0 and the comparison below uses that
        // value.
        int savedVersionCode = Settings.loadVersionCode(this, false);
        long newVersionCode = 0;
        try
        {
            PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_META_DATA);

            // From API 28 the version is read through PackageInfoCompat.getLongVersionCode; older releases use the int
            // versionCode field.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
            {
                newVersionCode = PackageInfoCompat.getLongVersionCode(packageInfo);
            }
            else
            {
                newVersionCode = packageInfo.versionCode;
            }
        }
        catch (PackageManager.NameNotFoundException e)
        {
            String msg = e.getMessage() + " - " + e.getCause();
            Log.e(TAG, msg);
        }

        // The int saved code widens to long for the comparison. For example, saved 5 and installed
        // 6 copies the assets once and saves 6, so the next launch skips the copy.
        if (savedVersionCode != newVersionCode)
        {
            Settings.saveVersionCode(this, (int)newVersionCode);

            // The three copies run in the order shown, on this thread, before the hand-off is
            // scheduled.
            ResourceInstaller resourceInstaller = new ResourceInstaller();
            resourceInstaller.copyAssets(this, getAssets(), "CITIZEN/Image");
            resourceInstaller.copyAssets(this, getAssets(), "CITIZEN/Text");
            resourceInstaller.copyAssets(this, getAssets(), "CITIZEN/Data");
        }

        // Reads the stored launch count, adds one and writes it back on every onCreate.
        int count = Settings.loadStartupCount(this, false);
        count++;
        Settings.saveStartupCount(this, count);

        // TaskRunnable treats 0x03 as its default mode, which starts the given class and finishes
        // this activity.
        TaskRunnable task = new TaskRunnable(this, MainActivity.class, 0x03);
        mainHandler.postDelayed(task, 2000);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event)
    {
        // Back is swallowed on key down so it cannot close the splash. Its key up and all other
        // keys take the default path.
        if (event.getAction() == KeyEvent.ACTION_DOWN)
        {
            if (event.getKeyCode() == KeyEvent.KEYCODE_BACK)
            {
                return true;
            }
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public final void onDestroy()
    {
        // A screen destroyed before the hand-off (rotation, for example) drops its pending task;
        // the new one posts its own.
        mainHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    @Override
    public final void onStart()
    {
        super.onStart();
    }

    @Override
    public final void onPause()
    {
        super.onPause();
    }

    @Override
    public final void onStop()
    {
        super.onStop();
    }

    @Override
    public final void onRestart()
    {
        super.onRestart();
    }
}
