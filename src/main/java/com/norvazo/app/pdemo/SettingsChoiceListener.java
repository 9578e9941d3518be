package com.norvazo.app.pdemo;

import android.content.DialogInterface;

import com.norvazo.app.assist.Text2RowItem;
import com.norvazo.app.assist.UserSession;

/**
 * Takes the choice made in one of the settings screen's dialogs: mode 0 the printer port, 1 the
 * paper width, 2 the character set, 3 the paper type. The choice is shown in its row, saved and
 * put in the session, and the dialog closes.
 */
public final class SettingsChoiceListener implements DialogInterface.OnClickListener {
    public final SettingsActivity activity;
    public final int mode;

    public SettingsChoiceListener(SettingsActivity activity, int mode) {
        this.activity = activity;
        this.mode = mode;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        SettingsActivity activity = this.activity;
        UserSession session = UserSession.getInstance();
        switch (mode) {
            case 0:
                // Each interface keeps its own address, so the field shows the chosen one's.
                activity.portIndex = which;
                activity.interfaceType = activity.printerPorts[which];
                activity.portAddress = Settings.loadPortAddress(activity.context, activity.selectedMode, activity.interfaceType, false);
                activity.addressEditText.setText(activity.portAddress);
                ((Text2RowItem) activity.settingsItems.get(3)).setText2(activity.interfaceType);
                Settings.saveInterfaceType(activity.context, activity.selectedMode, activity.interfaceType);
                session.setInterfaceType(activity.interfaceType);
                session.setPortAddress(activity.portAddress);
                activity.selectInterface(activity.interfaceType);
                break;

            case 1:
                activity.paperWidthIndex = which;
                activity.paperWidthMm = Settings.PAPER_WIDTH_MM_LIST[which];
                activity.paperWidthDots = Settings.PAPER_WIDTH_DOTS_LIST[which];
                ((Text2RowItem) activity.settingsItems.get(0)).setText2(activity.paperWidthLabel());
                Settings.savePaperWidth_mm(activity.context, activity.selectedMode, activity.paperWidthMm);
                Settings.savePaperWidth_dots(activity.context, activity.selectedMode, activity.paperWidthDots);
                session.setPaperWidth_mm(activity.paperWidthMm);
                session.setPaperWidth_dots(activity.paperWidthDots);
                break;

            case 2:
                // DialogChoiceListener's character set choice; it closes the dialog itself.
                new DialogChoiceListener(activity, Settings.CHARACTER_SET_LIST, 2).onClick(dialog, which);
                return;

            default:
                activity.paperTypeIndex = which;
                activity.paperType = Settings.PRE_PAPER_TYPE_LIST[which];
                ((Text2RowItem) activity.settingsItems.get(1)).setText2(activity.paperTypes[which]);
                Settings.savePaperType(activity.context, activity.selectedMode, activity.paperType);
                session.setPaperType(activity.paperType);
                break;
        }
        activity.settingsAdapter.notifyDataSetChanged();
        dialog.dismiss();
    }
}
