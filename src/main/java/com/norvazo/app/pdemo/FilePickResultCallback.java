/*
 * Handles the result of a file picker launched from SelectFileActivity. On RESULT_OK with a
 * content URI, it opens the activity class named by the picker's nextActivity field and forwards
 * the URI, the action bar title and two extras copied from the picker's own intent. A cancelled
 * pick, a missing intent or a missing URI ends without any action.
 */
package com.norvazo.app.pdemo;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;

import com.norvazo.app.assist.FileUtil;

import java.util.Objects;

public final class FilePickResultCallback implements ActivityResultCallback {
    public final SelectFileActivity activity;
    public FilePickResultCallback(SelectFileActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onActivityResult(Object result) {
        ActivityResult aResult = (ActivityResult) result;
        SelectFileActivity activity = this.activity;
        Intent intent = aResult.getData();
        Objects.toString(intent);
        if(aResult.getResultCode() == Activity.RESULT_OK) {
            if (intent != null) {
                try {
                    Uri uri = intent.getData();
                    Objects.toString(uri);
                    if (uri != null) {
                        FileUtil.queryMediaStore(activity, uri, MediaStore.Files.FileColumns.DISPLAY_NAME);
                        // Create new Activity
                        Intent nextIntent = new Intent(activity, Class.forName(activity.nextActivity));
                        nextIntent.putExtra("_FILE_NAME", "");
                        // The URI is passed as its string form under _KEY_URI, so the receiver has
                        // to parse it back into a Uri.
                        nextIntent.putExtra("_KEY_URI", uri.toString());
                        nextIntent.putExtra("_ACTION_BAR_TITLE", activity.actionBarTitle);
                        // _FUNCTION and _NV_KEY_CODE are relayed unchanged from the intent that
                        // opened the picker, so they arrive as null when that intent lacked them.
                        nextIntent.putExtra("_FUNCTION", activity.getIntent().getStringExtra("_FUNCTION"));
                        nextIntent.putExtra("_NV_KEY_CODE", activity.getIntent().getStringExtra("_NV_KEY_CODE"));
                        activity.startActivity(nextIntent);
                    }
                } catch (ClassNotFoundException e) {
                    String msg = e.getMessage() + " - " + e.getCause();
                    Log.e(SelectFileActivity.className, msg);
                }
            }
        }
    }
}
