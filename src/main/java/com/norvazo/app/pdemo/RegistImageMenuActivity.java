/*
 * Menu screen for the printer's NV graphic (logo) features: it lists register, print and erase
 * entries under header rows and hands row clicks to ItemClickListener. On every start it reloads
 * the printer settings from UserSession and rebuilds the list. connect turns the interface name
 * into a connectPrinter call, and startPrintThread shows a connecting dialog and starts
 * ImagePrintRunnable on a new thread kept in connectThread. onDestroy waits for that thread and
 * then disconnects unless keepConnection is set.
 */
package com.norvazo.app.pdemo;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ListView;

import com.norvazo.app.assist.ProgressBarDialog;
import com.norvazo.app.assist.Text2RowAdapter;
import com.norvazo.app.assist.Text2RowItem;
import com.norvazo.app.assist.UserSession;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import citizen.printer.CitizenPrinter;

import java.util.ArrayList;
import java.util.Objects;

/**
 * Activity Class of Image Menu<br>
 * Registration of NV Graphic(Logo), Print NV Graphic(Logo), Erase NV Graphic(Logo)
 */
public class RegistImageMenuActivity extends AppCompatActivity
{
    /* Log Tag */
    public static final String LOG_TAG = Objects.requireNonNull(new Object() {}.getClass().getEnclosingClass()).getSimpleName();

    /* Member Variables */
    public RegistImageMenuActivity activity;
    public ListView listView;
    public ArrayList<Text2RowItem> menuItems;
    public int printCount;
    public String paperType;
    public String characterSet;
    public String interfaceType;
    public String portAddress;
    public boolean keepConnection;
    public int lastResult;
    public int imageNumber;
    public int statusCode;
    public int selectedItemIndex;
    public ProgressBarDialog progressDialog;
    /**
     * Set by startPrintThread, with each call replacing the reference, so onDestroy joins only the
     * most recent thread.
     */
    public Thread connectThread;
    /**
     * Filled from UserSession in onDestroy when still null, before disconnecting.
     */
    public CitizenPrinter printer;

    /* Global constants */
    /* [Interface types] */
    private static final String PREF_BLUETOOTH_INSEC = "Bluetooth (Insecure)";
    private static final String PREF_BLUETOOTH_SEC = "Bluetooth (Secure)";
    private static final String PREF_BLUETOOTH = "Bluetooth";
    private static final String PREF_WIFI = "Wi-Fi";
    private static final String PREF_USB = "USB";

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_menu);

        ActionBar actionBar = getSupportActionBar();
        if(actionBar != null)
        {
            actionBar.setTitle(getString(R.string.activity_title_logo));

            actionBar.setDisplayShowTitleEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        // Set here so that onStart, which runs next, can pass it as the Context for loading
        // preferences.
        activity = this;
    }

    @Override
    public final void onStart()
    {
        super.onStart();

        /* Loading Shared Preferences */
        UserSession.getInstance().loadPreferencesAll(activity, "01", false);

        /* Get UserSession objects */
        UserSession session = UserSession.getInstance();
        Integer.parseInt(session.getPaperWidth_dots());
        paperType      = session.getPaperType();
        characterSet   = session.getCharacterSet();
        interfaceType  = session.getInterfaceType();
        portAddress    = session.getPortAddress();
        keepConnection = session.isKeepConnection();

        /* Find views and Listener */
        listView = (ListView) findViewById(R.id.demo_main_menu_listView1);

        /* Prepare data items */
        menuItems = new ArrayList();
        // Rows with an empty first line and icon -1 act as section headings; list positions follow
        // this order, so adding or moving a row shifts the positions reported to the click
        // listener.
        menuItems.add(new Text2RowItem("", getString(R.string.activity_title_logo_regist), -1));
        menuItems.add(new Text2RowItem(getString(R.string.activity_title_regist_nv01_1), getString(R.string.activity_title_regist_nv01_2), R.drawable.k_menu_gallery_add, R.drawable.k_arrow_right));
        menuItems.add(new Text2RowItem(getString(R.string.activity_title_regist_nv02_1), getString(R.string.activity_title_regist_nv02_2), R.drawable.k_menu_gallery_add, R.drawable.k_arrow_right));
        menuItems.add(new Text2RowItem("", getString(R.string.activity_title_logo_print), -1));
        menuItems.add(new Text2RowItem(getString(R.string.activity_title_print_nv01_1), getString(R.string.activity_title_print_nv01_2), R.drawable.k_menu_gallery));
        menuItems.add(new Text2RowItem(getString(R.string.activity_title_print_nv02_1), getString(R.string.activity_title_print_nv02_2), R.drawable.k_menu_gallery));
        menuItems.add(new Text2RowItem("", getString(R.string.activity_title_logo_erase), -1));
        menuItems.add(new Text2RowItem(getString(R.string.activity_title_erase_nvall_1), getString(R.string.activity_title_erase_nvall_2), R.drawable.k_menu_gallery_delete));

        // The list is rebuilt on every onStart, so the labels are reloaded each time the screen
        // comes back into view.
        Text2RowAdapter adapter = new Text2RowAdapter(this, R.layout.text_2_row, menuItems);
        listView.setAdapter(adapter);
        // ItemClickListener is given this activity and the value 1.
        listView.setOnItemClickListener(new ItemClickListener(this, 1));
    }

    @Override
    public final void onRestart()
    {
        super.onRestart();
    }

    @Override
    public void onPause()
    {
        super.onPause();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Id 1 is what onOptionsItemSelected matches to open SettingsActivity.
        MenuItem settings = menu.add(Menu.NONE, 1, Menu.NONE, R.string.activity_title_settings);
        settings.setIcon(R.drawable.k_menu_manage_holo_dark);
        settings.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch(item.getItemId())
        {
            case android.R.id.home:
                this.finish();
                return true;
            case 1://Jump to Settings Activity
                Intent intent = new Intent(activity, SettingsActivity.class);
                startActivity(intent);
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public final void onDestroy()
    {
        super.onDestroy();

        try
        {
            // Joining blocks until the worker thread ends, so the disconnect below happens only
            // after that thread has finished.
            if(connectThread != null) if(connectThread.isAlive() == true) connectThread.join();
        }catch (InterruptedException e)
        {
            String msg = e.getMessage() + " - " + e.getCause();
            Log.e(LOG_TAG, msg);
        }
        // With keepConnection set, the printer connection stays open after this screen closes.
        if(!keepConnection)
        {
            if(printer == null) printer = UserSession.getInstance().getESCPOSPrinter();
            if(printer != null) printer.disconnectPrinter();
        }
    }

    @Override
    public final void onStop()
    {
        super.onStop();
    }

    /**
     * 接続を開始します
     * @param type 接続する印刷装置のインタフェースタイプ
     * @param addr 接続する印刷装置のポートアドレス
     * @return 接続終了コード
     */
    public final int connect(String type, String addr)
    {
        int _ret;

        // These are local switch values, not the modes passed to connectPrinter.
        int interfaceId;// BLUETOOTH_INSECURE(1), BLUETOOTH_SECURE(2), BLUETOOTH(3), WLAN(4)

        // Same mapping as PrintWebActivity.connect: Wi-Fi gives mode 0, secure Bluetooth 1, and
        // insecure or plain Bluetooth 2, each with addr, while USB or any unmatched name gives
        // mode 3 with no address. A null type throws NullPointerException in the switch.
        switch(type)
        {
            case PREF_BLUETOOTH_INSEC:
                interfaceId = 1;
                break;
            case PREF_BLUETOOTH_SEC:
                interfaceId = 2;
                break;
            case PREF_BLUETOOTH:
                interfaceId = 3;
                break;
            case PREF_WIFI:
                interfaceId = 4;
                break;
            default:
                interfaceId = -1;
        }

        switch(interfaceId)
        {
            case 1: //Bluetooth Insecure Connection
                // Insecure Bluetooth and plain Bluetooth both pass mode 2 to connectPrinter.
                _ret = printer.connectPrinter(2, addr);
                break;

            case 2: //Bluetooth Secure Connection
                _ret = printer.connectPrinter(1, addr);
                break;

            case 3: //Bluetooth Connection
                _ret = printer.connectPrinter(2, addr);
                break;

            case 4: //Wi-Fi Connection
                _ret = printer.connectPrinter(0, addr);
                break;

            default: //USB and others
                // This branch passes the activity to the printer as its context before connecting.
                printer.setContext(activity);
                _ret = printer.connectPrinter(3, null);
                break;
        }

        return _ret;
    }
    /**
     * 接続中ダイアログを表示し、処理スレッドを開始します
     */
    public final void startPrintThread()
    {
        // A new dialog is built on each call.
        progressDialog = new ProgressBarDialog(this);

        // The title follows the interface type; a name matching none of the five constants leaves
        // the dialog untitled, and a null interfaceType throws NullPointerException.
        switch(interfaceType)
        {
            case PREF_BLUETOOTH:    // Bluetooth
            case PREF_BLUETOOTH_SEC:    // Bluetooth (Secure)
            case PREF_BLUETOOTH_INSEC:
                progressDialog.setTitle(R.string.bluetooth_label);
                break;
            case PREF_USB:         // USB
                progressDialog.setTitle(R.string.usb_label);
                break;
            case PREF_WIFI:         // Wi-Fi
                progressDialog.setTitle(R.string.wifi_label);
                break;
        }

        progressDialog.setMessage(getString(R.string.connect_ing));
        progressDialog.show();
        // The thread starts just after the dialog appears, so the connecting message is on screen
        // while ImagePrintRunnable, given this activity and 0, works off the main thread.
        connectThread = new Thread(new ImagePrintRunnable(this, 0));

        connectThread.start();

    }
}
