/*
 * Thin wrappers over ActivityCompat and ContextCompat for checking and requesting runtime
 * permissions; grant results go to the caller activity's permission result callback under the
 * given request code.
 */
package com.norvazo.app.assist;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.TextUtils;

import androidx.appcompat.app.AppCompatActivity;

import java.util.Objects;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

public class RuntimePermissionUtils {

    static {

        Objects.requireNonNull(new Object() {}.getClass().getEnclosingClass());
    }

    public static void requestPermission(AppCompatActivity callerActivity, String permission, int requestCode) {

        // Wraps the single permission in a one-element array.
        requestPermissions(callerActivity, new String[] {permission}, requestCode);
    }

    public static void requestPermissions(AppCompatActivity callerActivity, String[] permissions, int requestCode) {

        ActivityCompat.requestPermissions(callerActivity, permissions, requestCode);
    }

    /**
     * True as soon as any permission needs a rationale, stopping at the first; an empty array
     * gives false.
     */
    public static boolean shouldShowRationale(AppCompatActivity callerActivity, String[] permissions) {

        boolean res = false;

        for(String permission : permissions) {

            res = ActivityCompat.shouldShowRequestPermissionRationale(callerActivity, permission);

            if (res) {

                break;
            }
        }

        return res;
    }

    public static boolean checkPermission(Context context, String permission) {

        int v = ContextCompat.checkSelfPermission(context, permission);

        return (v == PackageManager.PERMISSION_GRANTED);
    }

    /**
     * True only when every permission is granted, returning at the first denied one; an empty
     * array gives true.
     */
    public static boolean checkPermissions(Context context, String[] permissions) {

        for(String permission : permissions) {

            if (!checkPermission(context, permission)) {

                return false;
            }
        }

        return true;
    }
}
