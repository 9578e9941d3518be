/*
 * Copies every entry listed under an assets subdirectory, "temp/test" by default, into the same
 * relative path below the app's files directory. The destination directory is created first. If
 * that fails, or if listing the assets fails, nothing is copied; otherwise each file copy succeeds
 * or fails on its own.
 */
package com.norvazo.app.assist;

import android.content.Context;
import android.content.res.AssetManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Objects;

public class ResourceInstaller {

    // The anonymous class is only used to look up the enclosing class name.
    public static final String logTag = Objects.requireNonNull(new Object() {}.getClass().getEnclosingClass()).getSimpleName();

    public void copyAssets(Context context, AssetManager am) {

        String assetsPath = "temp/test";

        copyAssets(context, am, assetsPath);
    }

    public void copyAssets(Context context, AssetManager am, String sourceSubDir) {

        String[] assets = null;

        File destDir = null;

        try {

            assets = am.list(sourceSubDir);

            String appFilesPath = FileUtil.getAppFilesPath(context);

            destDir = new File(appFilesPath);

            // A missing files directory is only logged; mkdirs below still tries to create the
            // whole path.
            if (!destDir.isDirectory()) {

                android.util.Log.e(logTag, "Error : The directory was not created [" + appFilesPath + "]");
            }

            destDir = new File(appFilesPath + "/" + sourceSubDir);

            if ((!destDir.isDirectory()) && (!destDir.mkdirs())) {

                android.util.Log.e(logTag, "Error : The directory was not created [" + destDir + "]");

                return;
            }

        } catch (IOException e) {

            String errMessage = e.getMessage() + " - " + e.getCause();

            android.util.Log.e(logTag, errMessage);
        }

        // Also reached when list threw, in which case destDir is still null, so returning here
        // keeps it from being used.
        if (assets == null) {

            return;
        }

        for (String filename : assets) {

            // Each asset is copied on its own, so one failure is logged and the rest still go
            // ahead; existing files are overwritten. Both streams are closed on a failure too.
            try (InputStream in = am.open(sourceSubDir + "/" + filename);
                 OutputStream out = new FileOutputStream(destDir.getPath() + "/" + filename)) {

                // 16 KiB copy buffer; the last read may fill only part of it, so only the bytes
                // read are written.
                byte[] buffer = new byte[1024 * 16];

                int read;

                while ((read = in.read(buffer)) != -1) {

                    out.write(buffer, 0, read);
                }

                out.flush();

            } catch (Exception e) {

                String errMessage = e.getMessage() + " - " + e.getCause();

                android.util.Log.e(logTag, errMessage);
            }
        }
    }
}
