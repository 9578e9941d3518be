package com.norvazo.app.assist;

import a0.b_2;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.TextUtils;

import d.r_2;

import java.util.Objects;

import x.c_2;
import x.g_2;

import y.e_2;

public class RuntimePermissionUtils {

    static {

        Objects.requireNonNull(new Object() {}.getClass().getEnclosingClass());
    }

    public static void requestPermission(r_2 callerActivity, String permission, int requestCode) {

        requestPermissions(callerActivity, new String[] {permission}, requestCode);
    }

    public static void requestPermissions(r_2 callerActivity, String[] permissions, int requestCode) {

        g_2.d(callerActivity, permissions, requestCode);
    }

    /**
     * Returns true as soon as any permission needs a rationale.
     */
    public static boolean shouldShowRationale(r_2 callerActivity, String[] permissions) {

        boolean res = false;

        for(String permission : permissions) {

            // When the check b_2.w() is false, the notification permission never asks for a
            // rationale.
            if (!b_2.w() && TextUtils.equals("android.permission.POST_NOTIFICATIONS", permission)) {

                res = false;

            } else if (Build.VERSION.SDK_INT >= 23) {

                res = c_2.c(callerActivity, permission);

            } else {

                res = false;
            }

            if (res) {

                break;
            }
        }

        return res;
    }

    public static boolean checkPermission(Context context, String permission) {

        int v = e_2.a(context, permission);

        return (v == PackageManager.PERMISSION_GRANTED);
    }

    /**
     * An empty array gives true; the loop stops at the first permission not granted.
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
