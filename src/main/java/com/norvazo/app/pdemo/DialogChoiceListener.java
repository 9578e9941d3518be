/*
 * Applies a dialog choice, picked by choiceId: id 1 saves SettingsActivity's keep-connection
 * checkbox, id 0 reloads PrintTextActivity's file text in the chosen encoding, and other ids apply
 * a character set on SettingsActivity. choices must be a boolean[] for id 1 and a String[]
 * otherwise, with owner the matching activity, or the casts throw ClassCastException.
 */
package com.norvazo.app.pdemo;

import android.content.DialogInterface;

import com.norvazo.app.assist.Text2RowItem;
import com.norvazo.app.assist.UserSession;

import androidx.appcompat.app.AppCompatActivity;

public final class DialogChoiceListener implements DialogInterface.OnClickListener {
  public final Object choices;
  public final AppCompatActivity owner;
  public final int choiceId;

  public DialogChoiceListener(AppCompatActivity owner, Object choices, int choiceId) {
    this.choiceId = choiceId;
    this.owner = owner;
    this.choices = choices;
  }

  @Override
  public final void onClick(DialogInterface dialog, int which) {
    switch (choiceId) {
      case 1:
        boolean[] values = (boolean[]) choices;
        SettingsActivity activity = (SettingsActivity) owner;
        // Only a changed value is saved; the field is then read back from Settings with false as
        // the fallback, and that read-back value goes to UserSession.
        if (activity.keepConnection != values[0]) {
          Settings.saveKeepConnection(activity.context, activity.selectedMode, activity.selectedMode, values[0]);
          activity.keepConnection = Settings.loadKeepConnection(
              activity.context, activity.selectedMode, activity.selectedMode, false);
          UserSession.getInstance().setKeepConnection(activity.keepConnection);
        }
        break;

      // Written above case 0, but Java still matches case 0 first, so this runs only for other
      // ids; it dismisses the dialog, while case 1 does not.
      default:
        SettingsActivity source = (SettingsActivity) owner;
        String[] choice = (String[]) choices;
        source.availableCharsetIndex = which;
        source.characterSet = choice[which];
        ((Text2RowItem) source.settingsItems.get(2)).setText2(source.characterSet);
        Settings.saveCharacterSet(source.context, source.selectedMode, source.characterSet);
        UserSession.getInstance().setCharacterSet(source.characterSet);
        source.settingsAdapter.notifyDataSetChanged();
        // Falls back to the last index when characterSet is not in CHARACTER_SET_LIST; with five
        // entries and no match the index is 4.
        source.characterSetIndex = (Settings.CHARACTER_SET_LIST.length - 1);
        for (int ix = 0; ix < Settings.CHARACTER_SET_LIST.length; ix++) {
          if (Settings.CHARACTER_SET_LIST[ix].equals(source.characterSet)) {
            source.characterSetIndex = ix;
            break;
          }
        }
        dialog.dismiss();
        break;

      case 0:
        PrintTextActivity owner = (PrintTextActivity) this.owner;
        String[] encodings = (String[]) choices;
        owner.charsetIndex = which;
        owner.encoding = encodings[which];
        owner.loadFileText(owner.encoding);
        dialog.dismiss();
        break;
    }
  }
}
