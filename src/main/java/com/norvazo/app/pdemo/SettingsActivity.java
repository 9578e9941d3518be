/*
 * Shows and edits the printer settings (paper width, paper type, character set, connection
 * interface and address) kept in the UserSession singleton, and searches for, connects to and
 * queries a printer. onCreate binds the views and drops any printer connection left in the
 * session. onStart loads the saved values, maps each to an index in its option array, prepares the
 * device list and address field for the saved interface, and attaches the click listeners.
 * Discovery runs on worker threads that hand their results to the main looper, and connecting runs
 * on connectThread behind a progress dialog. Every printer call goes through escposPrinter, the
 * printer object shared through UserSession, which onDestroy disconnects after stopping discovery
 * and waiting for connectThread.
 */
package com.norvazo.app.pdemo;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.text.method.DigitsKeyListener;
import android.text.method.TextKeyListener;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Adapter;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ScrollView;

import com.norvazo.app.assist.AlertView;
import com.norvazo.app.assist.CharsetInfo;
import com.norvazo.app.assist.ProgressBarDialog;
import com.norvazo.app.assist.Text2RowAdapter;
import com.norvazo.app.assist.Text2RowItem;
import com.norvazo.app.assist.UserSession;
import com.norvazo.app.printer.CsjConst;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import app.diagnostics.FileLogger;
import app.scan.PrinterProtocol;
import citizen.printer.CitizenPrinter;
import errors.PrinterException;
import printer.BasePrinter;
import printer.PrinterFacade;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

public class SettingsActivity extends AppCompatActivity {
    /**
     * The anonymous subclass's enclosing class is this activity, so the tag is "SettingsActivity";
     * each Log.e call in this class uses it.
     */
    public static final String logTag = new Object() { }.getClass().getEnclosingClass().getSimpleName();

    /**
     * Holds this activity once onCreate has run; passed to UserSession, Settings, permission
     * checks and alerts, and null before onCreate.
     */
    public SettingsActivity context;
    /**
     * Set only to "01" in onCreate; it picks which preference set is loaded and which branch
     * selectInterface and clearListForMode take.
     */
    public String selectedMode;
    /**
     * Re-read from UserSession by disconnectPrinter and by the discovery runnables, which also
     * create it when the session has none; writeData and readData call it directly, so it must be
     * set before any printer-info query.
     */
    public CitizenPrinter escposPrinter;

    /**
     * The index fields below point into the option arrays for the values loaded in onStart; any
     * index that finds no match keeps its previous value, starting at 0.
     */
    public int portIndex = 0;
    public int characterSetIndex = 0;
    public int availableCharsetIndex = 0;
    public int paperWidthIndex = 0;
    public int paperTypeIndex = 0;
    public int selectedPosition;

    public String paperWidthMm;
    public String paperWidthDots;
    public String paperType;
    public String characterSet;
    public String interfaceType;   // 現在の選択（表示用）
    public String portAddress;     // 接続先アドレス
    public boolean keepConnection; // 接続状態の維持

    //レイアウト用
    public String[] paperTypes;
    /**
     * Port labels from resources; onStart matches the saved interfaceType against them, and their
     * text is what selectInterface and the other switches compare to.
     */
    public String[] printerPorts;
    public String[] printerPortDescriptions;

    /**
     * Holds the four settings rows in fixed order: paper width, paper type, character set, port.
     */
    public ArrayList settingsItems;
    public Text2RowAdapter settingsAdapter;

    public EditText addressEditText;

    public Button checkButton;

    public ListView btListView;
    public Text2RowAdapter btAdapter;

    /**
     * Final so that every btAdapter built by selectInterface wraps the same list; the discovery
     * runnables append to it on the main thread.
     */
    public final ArrayList discoveredItems = new ArrayList();

    public Button searchButton;

    public BluetoothAdapter bluetoothAdapter;

    /**
     * Created anew by each startConnecting call.
     */
    public ProgressBarDialog progressDialog;

    /**
     * Started by startConnecting; onDestroy joins it before disconnecting the printer.
     */
    public Thread connectThread;
    public Thread searchThread;
    public int resultCode;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the keyboard closed when the screen opens, even though it contains the address
        // field.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        //レイアウトの表示
        setContentView(R.layout.activity_setting_menu);

        //アクションバーの設定
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(getString(R.string.activity_title_settings));
            actionBar.setDisplayShowTitleEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        //各種設定
        context = this;
        // The mode key used with UserSession, Settings.loadPortAddress and the mode switches in
        // this class.
        selectedMode = "01";
        // Option arrays and views are read here once, so onStart can run again after a stop
        // without looking them up.
        paperTypes = getResources().getStringArray(R.array.sarray_paper_type);
        printerPorts = getResources().getStringArray(R.array.sarray_printer_port);
        printerPortDescriptions = getResources().getStringArray(R.array.sarray_printer_port_description);
        addressEditText = (EditText) findViewById(R.id.demo_setting_EditText01);
        checkButton = (Button) findViewById(R.id.demo_setting_check_Button01);
        btListView = (ListView) findViewById(R.id.demo_bt_ListView01);
        searchButton = (Button) findViewById(R.id.demo_setting_search_Button01);

        // Drops any connection kept in the session so the settings are changed while no printer is
        // connected.
        disconnectPrinter();
    }

    @Override
    public final void onStart() {
        super.onStart();
        UserSession session = UserSession.getInstance();
        // Loads all preferences for the mode into the session; the getters below read what this
        // call stored.
        session.loadPreferencesAll(context, selectedMode, false);

        // 用紙幅
        paperWidthMm = session.getPaperWidth_mm();
        paperWidthDots = session.getPaperWidth_dots();
        // No break, so the last matching entry wins; with no match the index keeps its earlier
        // value, 0 on the first start.
        for (int i = 0; i < Settings.PAPER_WIDTH_MM_LIST.length; i++) {
            if (Settings.PAPER_WIDTH_MM_LIST[i].equals(paperWidthMm)) {
                paperWidthIndex = i;
            }
        }

        // 用紙種
        paperType = session.getPaperType();
        for (int i = 0; i < Settings.PRE_PAPER_TYPE_LIST.length; i++) {
            if (Settings.PRE_PAPER_TYPE_LIST[i].equals(paperType)) {
                paperTypeIndex = i;
            }
        }

        // キャラクタセット
        characterSet = session.getCharacterSet();
        // Falls back to the last entry of CHARACTER_SET_LIST, then the loop overwrites it with the
        // first exact match if there is one.
        characterSetIndex = Settings.CHARACTER_SET_LIST.length - 1;
        for (int i = 0; i < Settings.CHARACTER_SET_LIST.length; i++) {
            if (Settings.CHARACTER_SET_LIST[i].equals(characterSet)) {
                characterSetIndex = i;
                break;
            }
        }

        // 文字コード
        String[] charsets = CharsetInfo.getAvailableCharsets();
        // Searches the charsets CharsetInfo reports; if the saved set is not there,
        // availableCharsetIndex keeps its earlier value.
        for (int i = 0; i < charsets.length; i++) {
            if (charsets[i].equals(characterSet)) {
                availableCharsetIndex = i;
                break;
            }
        }

        // 接続ポート
        interfaceType = session.getInterfaceType();
        // A saved label not found in printerPorts leaves portIndex unchanged, so the row shows
        // whatever that index held before.
        for (int i = 0; i < printerPorts.length; i++) {
            if (printerPorts[i].equals(interfaceType)) {
                portIndex = i;
                break;
            }
        }

        // ポート選択後の情報を取得
        portAddress = session.getPortAddress();
        ((EditText) findViewById(R.id.demo_setting_EditText01)).setText(portAddress);
        session.getPortAddress();
        // Read from the session here; not used elsewhere in this class.
        keepConnection = session.isKeepConnection();

        // Runs before the list rows are built, so the device list, address hint, key listener and
        // buttons match the saved interface.
        selectInterface(interfaceType);

        // 設定リストの項目を追加
        settingsItems = new ArrayList();
        // Row positions 0 to 3 follow the order of these add calls.
        settingsItems.add(new Text2RowItem(getString(R.string.paper_width_label), paperWidthLabel(), R.drawable.ic_menu_more));
        settingsItems.add(new Text2RowItem(getString(R.string.paper_type_label), paperTypes[paperTypeIndex], R.drawable.ic_menu_more));
        settingsItems.add(new Text2RowItem(getString(R.string.charcter_set_label), characterSet, R.drawable.ic_menu_more));
        settingsItems.add(new Text2RowItem(getString(R.string.printer_port_label), printerPorts[portIndex], R.drawable.ic_menu_more));

        settingsAdapter = new Text2RowAdapter(
                this,
                R.layout.text_2_row,
                settingsItems);

        ListView listView = (ListView) findViewById(R.id.demo_setting_listView01);
        listView.setAdapter(settingsAdapter);
        // Called after setAdapter because the height is summed from the adapter's rows.
        setListViewHeight(listView);

        //設定リストの選択ボタン
        listView.setOnItemClickListener(new SettingsItemClickListener(this, 0));

        //チェックボタンのイベント設定
        checkButton.setOnClickListener(new SettingsButtonClickListener(this, 0));


        //デバイスリストの選択
        btListView.setOnItemClickListener(new com.norvazo.app.pdemo.SettingsItemClickListener(this, 1));

        //検索ボタンのイベント設定
        searchButton.setOnClickListener(new com.norvazo.app.pdemo.SettingsButtonClickListener(this, 1));

    }


    @Override
    public final void onPause() {
        super.onPause();
    }


    @Override
    public final void onStop() {
        super.onStop();
    }

    @Override
    public final void onDestroy() {

        //Bluetoothの停止
        if( (android.os.Build.VERSION_CODES.S <= android.os.Build.VERSION.SDK_INT)
                && (android.content.pm.PackageManager.PERMISSION_GRANTED != ContextCompat.checkSelfPermission(context, android.Manifest.permission.BLUETOOTH_SCAN))
        ){
            // No proper permission.
        }
        else {
            if (null != bluetoothAdapter) {
                // Bluetooth Discovery 停止
                if (bluetoothAdapter.isDiscovering()) {
                    bluetoothAdapter.cancelDiscovery();

                    try {
                        // Pauses 500 ms after cancelling discovery before the rest of teardown
                        // runs; an interrupt only ends the pause early.
                        Thread.sleep(500L);
                    }
                    catch (InterruptedException ignored){
                    }
                }
            }
        }

        //connect処理の停止
        try {
            // join blocks the main thread until the connection attempt ends, so the disconnect
            // below cannot run while a connect is still in progress.
            if ( (connectThread != null) && connectThread.isAlive() ) {
                connectThread.join();
            }
        }
        catch (InterruptedException e) {
            // An interrupted join is only logged; teardown still disconnects and calls
            // super.onDestroy.
            String log = e.getMessage() + " - " + e.getCause();
            Log.e(logTag, log);
        }

        // Calls disconnectPrinter() on the shared printer, if any, before the activity goes away.
        disconnectPrinter();

        super.onDestroy();
    }

    public final void disconnectPrinter() {
        // Re-reads the printer from the session on every call, so the field follows the session;
        // with no printer there, nothing happens.
        escposPrinter = UserSession.getInstance().getESCPOSPrinter();
        if (escposPrinter != null) {
            escposPrinter.disconnectPrinter();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret = true;

        switch (item.getItemId()) {
            case android.R.id.home:
                //キーボードを閉じる
                if (getCurrentFocus() != null) {
                    InputMethodManager mgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    mgr.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                }

                //アドレスの確認
                String nowWifiAddress = addressEditText.getText().toString();
                String savedAddress = Settings.loadPortAddress(context, selectedMode, interfaceType, false);
                if( !TextUtils.isEmpty(nowWifiAddress)
                        && !nowWifiAddress.equalsIgnoreCase(savedAddress) ) {
                    AlertView.show(context,
                        0,
                        0,
                        R.string.tap_check_button );
                    // Returns without calling finish, so the activity stays open.
                    return super.onOptionsItemSelected(item);
                }

                finish();
                break;

            default:
                ret = super.onOptionsItemSelected(item);
                break;
        }

        return ret;
    }

    /**
     * Sets up the device list, address hint and key listener for one interface label; an unknown
     * label changes nothing here, and updateButtonStates then also leaves the buttons as they are.
     */
    public final void selectInterface(String interfaceType) {
        switch (interfaceType) {
            case "Bluetooth (Insecure)":
            case "Bluetooth (Secure)":
            case "Bluetooth":
                // Emptied first so that calling this again re-adds the bonded devices instead of
                // duplicating them.
                discoveredItems.clear();

                String modeSelectKey = selectedMode;
                final BluetoothManager bluetoothManager = (BluetoothManager)getSystemService(Context.BLUETOOTH_SERVICE);
                bluetoothAdapter = bluetoothManager.getAdapter();
                if( null != bluetoothAdapter ) {
                    // When Bluetooth is off, asks the system to turn it on; on Android 12 and
                    // later only if BLUETOOTH_CONNECT is granted.
                    if( !bluetoothAdapter.isEnabled()) {
                        Intent intentRequestEnableBT = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                        if ((android.os.Build.VERSION_CODES.S <= android.os.Build.VERSION.SDK_INT)
                                && (android.content.pm.PackageManager.PERMISSION_GRANTED != ContextCompat.checkSelfPermission(context, android.Manifest.permission.BLUETOOTH_CONNECT))
                        ) {
                            // No proper permission.
                        } else {
                            startActivity(intentRequestEnableBT);
                        }
                    }
                }
                // A new adapter is made on every call, but it wraps the same discoveredItems list.
                btAdapter = new Text2RowAdapter(
                        this,
                        R.layout.text_2_row,
                        discoveredItems);
                // The adapter is attached only for modes "01" to "03"; other modes leave the list
                // without an adapter.
                switch (modeSelectKey) {
                    case "01":
                    case "02":
                    case "03":
                        btListView.setAdapter(btAdapter);
                        break;
                }

                //ペア設定済みデバイス
                if( (null != bluetoothAdapter)
                        && ( (android.os.Build.VERSION_CODES.S > android.os.Build.VERSION.SDK_INT)
                        ||   (android.content.pm.PackageManager.PERMISSION_GRANTED == ContextCompat.checkSelfPermission(context, android.Manifest.permission.BLUETOOTH_CONNECT)) ) ) {
                    Set<BluetoothDevice> bonded_devices = bluetoothAdapter.getBondedDevices();
                    for( BluetoothDevice device : bonded_devices ) {
                        // The prefixes are distinct and of equal length, so a device matches at
                        // most one and is listed at most once; devices matching none are not
                        // shown.
                        for (String pairedAddressPrefix : pairedAddressPrefixes) {
                            if (device.getAddress().startsWith(pairedAddressPrefix)) {
                                discoveredItems.add(new Text2RowItem(device.getAddress(), "[ " + device.getName() + " ] [ Paired ]", R.drawable.k_menu_printer_holo_light));
                            }
                        }
                    }
                    final ListView listBluetooth = (ListView) findViewById(R.id.demo_bt_ListView01);
                    // The height is recomputed after the paired devices are added so the list
                    // shows every row inside the scroll view.
                    setListViewHeight(listBluetooth);

                    final ScrollView scrollView = (ScrollView) findViewById(R.id.demo_setting_scrollView);
                    // post delays the scroll until the view has been laid out with its new height.
                    scrollView.post(new ScrollRunnable(scrollView, 2));
                }
                addressEditText.setHint(R.string.bt_mac_address);
                // Restores plain text input after Wi-Fi limited the field to digits and dots.
                addressEditText.setKeyListener(TextKeyListener.getInstance());
                break;

            case "USB":
                // USB keeps the previous key listener and hint handling aside from the new hint
                // below.
                clearListForMode(selectedMode);
                addressEditText.setHint(R.string.usb_device_class);
                break;

            case "Wi-Fi":
                discoveredItems.clear();
                // Wi-Fi empties both the shared list and the adapter shown in the device list.
                clearListForMode(selectedMode);
                addressEditText.setHint(R.string.wifi_ip_address);
                // Wi-Fi limits input to digits and dots for an IPv4 address. Bluetooth sets plain
                // text again.
                addressEditText.setKeyListener(DigitsKeyListener.getInstance("0123456789."));
                break;
        }

        // Always passes true here, so this path never disables all three controls.
        updateButtonStates(interfaceType, true);
    }

    /**
     * For mode "01" empties whatever adapter the device list holds; a list with no adapter yet is
     * left alone.
     */
    public final void clearListForMode(String mode) {
        switch (mode) {
            case "01":
                ArrayAdapter adapterBT = (ArrayAdapter) btListView.getAdapter();
                if (adapterBT != null) {
                    adapterBT.clear();
                }
                break;

            case "02":
                throw null;
            case "03":
                throw null;
        }
    }

    /**
     * With supported false, the address field and both buttons are disabled whatever the
     * interface; otherwise Bluetooth and Wi-Fi enable all three, and USB enables only the check
     * button.
     */
    public final void updateButtonStates(String interfaceType, boolean supported) {
        // 無効（false）ならすべて無効化
        if (!supported) {
            addressEditText.setEnabled(false);
            checkButton.setEnabled(false);
            searchButton.setEnabled(false);
            return;
        }

        // 接続種別に応じたボタン有効化設定
        switch (interfaceType) {
            case "Bluetooth":
            case "Bluetooth (Insecure)":
            case "Bluetooth (Secure)":
            case "Wi-Fi":
                addressEditText.setEnabled(true);
                checkButton.setEnabled(true);
                searchButton.setEnabled(true);
                break;

            case "USB":
                addressEditText.setEnabled(false);
                checkButton.setEnabled(true);
                searchButton.setEnabled(false);
                break;

            default:
                // 未対応モード（変更なし）
                break;
        }
    }

    /**
     * Address prefixes matched with startsWith on the whole device address; the match is
     * case-sensitive, so the upper-case hex form must be used.
     */
    public static final String[] pairedAddressPrefixes = {
            "00:01:90",
            "00:13:7B",
            "74:F0:7D",
            "00:07:80",
            "88:6B:0F"
    };

    /**
     * Returns true when the address starts with any listed prefix; for example "00:01:90:12:34:56"
     * gives true and "11:22:33:44:55:66" false.
     */
    public static boolean isSupportedAddress(String address) {
        for (String prefix : pairedAddressPrefixes) {
            if (address.startsWith(prefix)) return true;
        }
        return false;
    }

    /**
     * These three helpers only report whether the device declares the system feature, not whether
     * it is turned on.
     */
    public static boolean hasBluetooth(Context context) {
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH);
    }

    public static boolean hasUsbHost(Context context) {
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_USB_HOST);
    }

    public static boolean hasWiFi(Context context) {
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_WIFI);
    }

    /**
     * Returns true as soon as the feature for the label is present; otherwise shows a warning and
     * returns false. The alert uses the context field, not the parameter of the same name.
     */
    public final boolean checkInterfaceSupported(SettingsActivity context, String interfaceType) {
        // An unknown label keeps this empty, so the warning shows only the request to pick another
        // interface.
        String message = "";
        switch (interfaceType) {
            case "Bluetooth (Insecure)":
            case "Bluetooth (Secure)":
            case "Bluetooth":
                if (hasBluetooth(context)) {
                    return true;
                }
                message = getString(R.string.does_not_support_bluetooth);
                break;

            case "USB":
                if (hasUsbHost(context)) {
                    return true;
                }
                message = getString(R.string.does_not_support_usb);
                break;

            case "Wi-Fi":
                if (hasWiFi(context)) {
                    return true;
                }
                message = getString(R.string.does_not_support_wifi);
                break;
        }
        // 非対応または利用不可の場合に警告を表示してfalse
        String outMessage = message + " \n\n"
                + getString(R.string.select_other_interface);
        AlertView.show(this.context, "Warning", outMessage);

        return false;
    }

    /**
     * Sizes a ListView to the sum of its rows plus the dividers between them, so it can sit inside
     * a ScrollView without its own scrolling. For example, 3 rows of 48 px with a 1 px divider
     * give 146. An empty adapter gives 0.
     */
    public static void setListViewHeight(ListView listView) {

        // listViewのAdapterを取得
        Adapter adapter = listView.getAdapter();

        int height = 0;

        // Adapterのcountは要素数を表す
        for (int i = 0; i < adapter.getCount(); i++) {

            // Viewを取得
            View view = adapter.getView(i, null, listView);

            // UNSPECIFIED with a size of 0 lets each row report its own natural height in both
            // directions.
            int makeMeasureSpec = View.MeasureSpec.UNSPECIFIED;
            view.measure(makeMeasureSpec, makeMeasureSpec);

            // heightを加算
            height += view.getMeasuredHeight();
        }

        // ListViewにセットされたLayoutParamsを取得
        ViewGroup.LayoutParams params = listView.getLayoutParams();

        // そのListViewからdividerの幅を取得して使う
        int divHeight = listView.getDividerHeight();

        // heightにセットする
        params.height = height + (divHeight * Math.max(adapter.getCount() - 1, 0));
        // Setting the params again makes the list take the new height at the next layout pass.
        listView.setLayoutParams(params);
    }

    /** 接続処理を開始する */
    public final void startConnecting() {
        //接続中ダイアログ表示
        progressDialog = new ProgressBarDialog(this);
        // An unknown label leaves the dialog with its default title, but it is still shown and the
        // thread still starts.
        switch (interfaceType) {
            case "Bluetooth":
            case "Bluetooth (Insecure)":
            case "Bluetooth (Secure)":
                progressDialog.setTitle(R.string.bluetooth_label);
                break;

            case "USB":
                progressDialog.setTitle(R.string.usb_label);
                break;

            case "Wi-Fi":
                progressDialog.setTitle(R.string.wifi_label);
                break;
        }
        progressDialog.setMessage(getString(R.string.connect_ing));
        progressDialog.show();

        //接続スレッド開始
        connectThread = new Thread(new ActionRunnable(3, this));
        connectThread.start();
    }

    /**
     * Maps the interface label to a port number for connectPrinter(). Insecure and plain Bluetooth share one
     * number. USB passes no address and calls setContext(context) first. An unknown label returns 1101
     * without touching the printer.
     */
    public final int connectForInterface(String interfaceType, String portAddress) {
        // Port numbers: Bluetooth and Bluetooth (Insecure) 2, Bluetooth (Secure) 1, USB 3, Wi-Fi
        // 0.
        switch (interfaceType) {
            case "Bluetooth (Insecure)":
            case "Bluetooth":
                return escposPrinter.connectPrinter(2, portAddress);

            case "Bluetooth (Secure)":
                return escposPrinter.connectPrinter(1, portAddress);

            case "USB":
                escposPrinter.setContext(context);
                return escposPrinter.connectPrinter(3, null);

            case "Wi-Fi":
                return escposPrinter.connectPrinter(0, portAddress);

            default:
                return 1101;
        }
    }


    /**
     * Searches for Bluetooth printers on a worker thread, reusing the session's printer or
     * creating and storing one so later steps share it.
     */
    public class BluetoothDiscoveryRunnable implements Runnable {

        public final SettingsActivity outer = SettingsActivity.this;

        /**
         * Bound to the main looper, so posted work runs on the UI thread wherever this object is
         * built.
         */
        public final Handler handler = new Handler(Looper.getMainLooper());	// ハンドラ生成

        @Override
        public void run() {
            // ESC/POSライブラリクラス初期化
            UserSession session = UserSession.getInstance();
            escposPrinter = session.getESCPOSPrinter();
            // A new printer gets the activity context and is put in the session, where
            // disconnectPrinter and later runs find it.
            if (escposPrinter == null) {
                escposPrinter = new CitizenPrinter();
                escposPrinter.setContext(context);
                session.setESCPOSPrinter(escposPrinter);
            }

            //端末リスト取得
            int[] retStatus = new int[1];
            // The search runs on this worker thread. The list the adapter shows is filled on the
            // main looper, before the UI update posted after it.
            List<PrinterProtocol> printerInfo =
                Arrays.asList(escposPrinter.searchCitizenPrinter(1, 10,retStatus));
            // discoveredItems is only changed on the main thread, so the adapter never sees it
            // change from a worker.
            handler.post(() -> {
                for( PrinterProtocol info : printerInfo){
                    // Bluetooth results use the secondary fields. Network results below use the primary ones.
                    discoveredItems.add(new Text2RowItem(info.secondaryAddress, "[ " + info.secondaryName + " ]", R.drawable.k_menu_printer_holo_light));
                }
            });

            // メインスレッドで後処理
            handler.post(new ActionRunnable(0, this));
        }
    }

    /**
     * Same flow as the Bluetooth search, but with other search arguments, the primary address and
     * name fields, and a different ActionRunnable kind afterwards.
     */
    public class NetDiscoveryRunnable implements Runnable {

        public final SettingsActivity outer = SettingsActivity.this;

        public final Handler handler = new Handler(Looper.getMainLooper());	// ハンドラ生成

        @Override
        public void run() {
            // ESC/POSライブラリクラス初期化
            UserSession session = UserSession.getInstance();
            // Reuses or creates the shared printer exactly as the Bluetooth search does.
            escposPrinter = session.getESCPOSPrinter();
            if (escposPrinter == null) {
                escposPrinter = new CitizenPrinter();
                escposPrinter.setContext(context);
                session.setESCPOSPrinter(escposPrinter);
            }

            //端末リスト取得
            int[] retStatus = new int[1];
            List<PrinterProtocol> printerInfo =
                Arrays.asList(escposPrinter.searchCitizenPrinter(0, 3,retStatus));

            // Posted before the ActionRunnable below, so the main looper adds the results first.
            handler.post(() -> {
                for( PrinterProtocol info : printerInfo){
                    discoveredItems.add(new Text2RowItem(info.primaryAddress, "[ " + info.primaryName + " ]", R.drawable.k_menu_printer_holo_light));
                }
            });

            // メインスレッドで後処理
            handler.post(new ActionRunnable(1, this));
        }
    }

    /**
     * For example width "58" and dots "384" give "58 [mm] / 384 [dots]".
     */
    public final String paperWidthLabel() {
        return paperWidthMm + " [mm] / " + paperWidthDots + " [dots]";
    }

    /*
     * Printer Information
     */
    public CsjConst.CsjResultCode getPrinterInfo_FWVersion(String[] result) {
        // Each of these four wrappers passes one ASCII letter as the info kind; readPrinterInfo
        // puts it in the command's last byte and the reply text in result[0].
        byte infoKind = 'A';
        return readPrinterInfo( infoKind, result );
    }
    public CsjConst.CsjResultCode getPrinterInfo_ManufacturerName(String[] result) {
        byte infoKind = 'B';
        return readPrinterInfo( infoKind, result );
    }
    public CsjConst.CsjResultCode getPrinterInfo_ModelName(String[] result) {
        byte infoKind = 'C';
        return readPrinterInfo( infoKind, result );
    }
    public CsjConst.CsjResultCode getPrinterInfo_SerialNumber(String[] result) {
        byte infoKind = 'D';
        return readPrinterInfo( infoKind, result );
    }

    /**
     * Queries once into a scratch array, then up to 3 more times 50 ms apart, stopping when a
     * successful reply equals the one before it. For example replies "1.0", "1.02", "1.02" stop on
     * the third query. Returns the last query's code, and result holds the last reply read.
     */
    public final CsjConst.CsjResultCode readPrinterInfo(byte infoKind, String[] result) {
        CsjConst.CsjResultCode retValue = CsjConst.CsjResultCode.ERR_UNKNOWN;
        // Seeded with a placeholder so the first real read only ends the loop if it equals what
        // the scratch query read.
        String[] firstRes = { "DummyDummyDummy" };

        queryPrinterInfo(infoKind, firstRes);
        // データの増加が終わるまで読み取りを行う(最大3回)
        final int ReadRetry = 3;
        final int RetryInterval = 50;
        try { Thread.sleep(RetryInterval); }
        catch (InterruptedException ignored) { }
        for (int i = 0; i < ReadRetry; i++) {
            retValue = queryPrinterInfo(infoKind, result);
            if ( (CsjConst.CsjResultCode.SUCCESS == retValue)
                    && (firstRes[0].length() == result[0].length())
                    && firstRes[0].equals(result[0])) {
                break;
            }
            // The current reply becomes the value the next read is compared with.
            firstRes[0] = result[0];
            try { Thread.sleep(RetryInterval); }
            catch (InterruptedException ignored) { }
        }

        return retValue;
    }

    // 内部処理. リトライ無
    public final CsjConst.CsjResultCode queryPrinterInfo(byte infoKind, String[] result) {
        // Eight zero bytes, then two command bytes, then the info-kind byte at index 10.
        byte[] outputCommand = {
                0x0,0x0,0x0,0x0,0x0,0x0,0x0,0x0,
                0x1D,0x49,
                0x0,                                    // データ識別子
        };

        // A null result array is rejected before anything is sent to the printer.
        if (null == result) {
            return CsjConst.CsjResultCode.ERR_ILLEGAL;
        }

        CsjConst.CsjResultCode[] retCode = new CsjConst.CsjResultCode[1];
        byte[] responseBin = new byte[0];

        outputCommand[10] = infoKind;
        retCode[0] = writeData(outputCommand);
        // The reply is read only when the write succeeded; after a 100 ms pause, readData waits up
        // to 1000 ms for the first chunk.
        if (CsjConst.CsjResultCode.SUCCESS == retCode[0]) {
            final int TimeOutMs = 1000;
            try { Thread.sleep(100); } catch (InterruptedException ignored) { }
            responseBin = readData(TimeOutMs, retCode);
        }

        // An empty reply leaves result[0] as it was and returns the write or read code unchanged.
        if( responseBin.length > 0 ) {
            String info = "";
            try {
                // ISO-8859-1 maps each byte to one character, so no byte is lost. The text after
                // the first underscore, trimmed, becomes the result: "xx_ABC " gives "ABC", and a
                // reply with no underscore gives "".
                String format = "ISO-8859-1";
                String response = new String(responseBin, format);
                int keywordPos = response.indexOf("_");
                if( -1 != keywordPos ) {
                    info = response.substring(keywordPos+1);
                    info = info.trim();
                }
            } catch (UnsupportedEncodingException e) {
                String log = e.getMessage() + " - " + e.getCause();
                Log.e(logTag, log);
            }
            result[0] = info;
        }

        return retCode[0];
    }

    /*
     * Data Transmission
     */
    public byte[] readData(int timeOutMs, CsjConst.CsjResultCode[] retCode) {
        // Reads chunks until one is null or empty and joins them in order; for example chunks of 4
        // and 6 bytes give one 10-byte array.
        byte[] response = new byte[0];

        List<byte[]> binList = new ArrayList<>();
        retCode[0] = CsjConst.CsjResultCode.ERR_UNKNOWN;

        try {
            // 初回のみタイムアウトを設定可
            int dataSize = 0;
            CsjConst.CsjResultCode tmpRetCode = CsjConst.CsjResultCode.ERR_UNKNOWN;
            do {
                int[] result = new int[1];
                byte[] buffer = escposPrinter.readData(result, timeOutMs);
                tmpRetCode = CsjConst.CsjResultCode.valueOf(result[0]);
                if( (null == buffer) || (buffer.length <= 0) ){
                    break;
                }

                // Keeps the code of the last chunk that returned data.
                retCode[0] = tmpRetCode;

                dataSize += buffer.length;
                binList.add(buffer);
                // Only the first read waits the caller's timeout; later reads wait 20 ms, with a
                // 30 ms pause between chunks.
                timeOutMs = 20;

                try { Thread.sleep(30); } catch (InterruptedException ignored) { }
            } while( true );

            // If no chunk arrived, the code comes from the read that ended the loop.
            if( CsjConst.CsjResultCode.ERR_UNKNOWN == retCode[0] ) {
                retCode[0] = tmpRetCode;
            }
            response = new byte[dataSize];
            int pos = 0;
            for( byte[] tmp: binList ) {
                System.arraycopy(tmp, 0, response, pos, tmp.length);
                pos += tmp.length;
            }
        } catch (Exception e) {
            String log = e.getMessage() + " - " + e.getCause();
            Log.e(logTag, log);
        }
        return response;
    }

    /**
     * Sends the bytes straight to the printer's driver, logging the call and result when tracing
     * is on. No driver gives 1002, a PrinterException is mapped through mapErrorCode, any other
     * exception from sending gives 1104, and a failure outside that, such as a null escposPrinter,
     * gives -1.
     */
    public CsjConst.CsjResultCode writeData(byte[] data) {
        int retCode;

        try {
            PrinterFacade printerBase = escposPrinter;
            FileLogger trace = printerBase.logger;
            boolean traceEnabled = trace.enabled;
            // Stays 0 when sendRaw returns normally.
            retCode = 0;
            if (traceEnabled) {
                trace.logCall("writeData", new Object[]{data});
            }
            try {
                BasePrinter driver = printerBase.driver;
                if (driver != null) {
                    driver.sendRaw(data);
                } else {
                    retCode = 1002;
                }
            } catch (PrinterException ex) {
                retCode = PrinterFacade.mapErrorCode(ex.code, ex.subCode);
            } catch (Exception ex) {
                retCode = 1104;
            }
            if (trace.enabled) {
                trace.logResult("writeOutput", retCode);
            }
        } catch (Exception e) {
            String log = e.getMessage() + " - " + e.getCause();
            Log.e(logTag, log);
            retCode = -1;
        }
        // The int code is turned into the enum that queryPrinterInfo compares with SUCCESS.
        return CsjConst.CsjResultCode.valueOf(retCode);
    }


}
