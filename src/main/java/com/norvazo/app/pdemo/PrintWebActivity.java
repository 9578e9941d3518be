/*
 * Shows a web page in a WebView with a URL box, back and forward menu items, text size and display
 * width dialogs and a print button, and keeps the printer settings read from the UserSession
 * singleton. Settings are read in onCreate and again in onStart, so values changed in
 * SettingsActivity take effect when the user returns. The helper listeners built in onCreate and
 * in the menu are given this activity, so its public fields and its connect, printBitmap and
 * goToUrl methods are open to them. When the screen is destroyed, it waits for any live
 * connectThread and then disconnects the printer unless keepConnection is set.
 */
package com.norvazo.app.pdemo;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;

import androidx.appcompat.app.AlertDialog;

import com.norvazo.app.assist.ProgressBarDialog;
import com.norvazo.app.assist.UserSession;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import citizen.printer.CitizenPrinter;

import java.util.Objects;

/**
 * Activity that shows a web page in a WebView and prints it.
 */
public class PrintWebActivity extends AppCompatActivity
{
    /* ### LOG TAG ### */
    public static final String LOG_TAG = Objects.requireNonNull(new Object() {}.getClass().getEnclosingClass()).getSimpleName();

    /**
     * These views are found only when an interface type is set; otherwise onCreate finishes the
     * screen and they stay null, which is why onPause and onDestroy check webView first.
     */
    public WebView webView;
    public Button printButton;
    public ImageButton goButton;
    public AutoCompleteTextView urlText;
    public ImageView previewImage;

    /**
     * Self reference assigned only on the interface-type branch of onCreate; onStart and the
     * settings menu item pass it as the Context.
     */
    public PrintWebActivity activity;
    public String paperType;
    public String characterSet;
    public String interfaceType;
    public String portAddress;
    /**
     * Parsed in onStart from the stored width string, so a non-numeric setting makes
     * Integer.parseInt throw NumberFormatException there.
     */
    public int paperWidthDots;
    public Bitmap previewBitmap;
    public Bitmap printBitmap;
    public boolean keepConnection;
    public boolean fitToPaperWidth;

    public int lastResult;
    public int printCount;
    public int statusCode;

    public ProgressBarDialog progressDialog;
    /**
     * Joined in onDestroy while still alive, so closing the screen waits for the work it runs.
     */
    public Thread connectThread;
    /**
     * Fetched from UserSession in onCreate before the interface-type check, and fetched again in
     * onDestroy if still null.
     */
    public CitizenPrinter printer;

    //Index Flag for webView size and width
    public int textSizeIndex;
    /**
     * On each onCreate, textSizeIndex starts as the ordinal of the WebView's current text size and
     * displayWidthIndex at 0; each is the row checked when its single-choice dialog opens.
     */
    public int displayWidthIndex;

    /**
     * Kept from onCreateOptionsMenu so that onPageFinished invalidates the menu only once it
     * exists.
     */
    public Menu menu;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // WebView.enableSlowWholeDocumentDraw has to run before any WebView is created, so it
        // comes before setContentView inflates the layout; it lets the WebView draw the whole page
        // into a bitmap, not only the visible part, and the check limits it to API levels above
        // 21.
        if(Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP)
        {
            WebView.enableSlowWholeDocumentDraw();//For OS later than LOLLIPOP
        }

        setContentView(R.layout.activity_print_web);
        ActionBar actionBar = getSupportActionBar();
        if(actionBar != null)
        {
            actionBar.setTitle(getString(R.string.activity_title_web));
            actionBar.setDisplayShowTitleEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        //Loading preferences to UserSession (a shared link can start this screen first)
        UserSession.getInstance().loadPreferencesAll(this, "01", false);
        //get UserSession instance to store User Data
        UserSession user = UserSession.getInstance();
        //get values to use in UserSession
        paperType      = user.getPaperType();
        characterSet   = user.getCharacterSet();
        interfaceType  = user.getInterfaceType();
        portAddress    = user.getPortAddress();
        user.getPaperWidth_dots();
        keepConnection = user.isKeepConnection();
        printer        = user.getESCPOSPrinter();

        // TextUtils.isEmpty is true for null or empty, meaning no interface is chosen; the screen
        // then closes without building the WebView.
        if(!TextUtils.isEmpty(interfaceType))
        {
            this.activity = this;

            Intent intent = getIntent();
            // The page comes from the _FILE_NAME extra, and a missing or empty extra falls back to
            // the built-in start page.
            CharSequence url = intent.getStringExtra("_FILE_NAME");
            if(TextUtils.isEmpty(url))
            {
                url = "https://printer-demo.example/en/index.html";
            }

            webView = findViewById(R.id.demo_print_web_webView);
            printButton = findViewById(R.id.demo_print_web_print_button);
            goButton = findViewById(R.id.print_web_goButton);
            urlText = findViewById(R.id.print_web_urlText);

            //for Share link from Chrome for Android
            String action = intent.getAction();
            // A share intent takes priority: its EXTRA_TEXT, when present, replaces the URL chosen
            // above.
            if(Intent.ACTION_SEND.equals(action))
            {
                Bundle bundle = intent.getExtras();
                if(bundle != null)
                {
                    CharSequence sharedUrl = bundle.getCharSequence(Intent.EXTRA_TEXT);
                    if(sharedUrl != null)
                    {
                        url = sharedUrl;
                    }
                }
            }

            // Setting a WebViewClient keeps link navigation inside this WebView; its callbacks
            // keep the URL box, the go button icon and the print button in step with loading.
            webView.setWebViewClient(new WebViewClient()
            {
                @Override
                public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
                {
                    Log.e(LOG_TAG, "WebViewClient onReceivedError(): " + failingUrl);
                }

                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url)
                {
                    // The default returns false, so the WebView loads every URL itself instead of
                    // handing it to another app.
                    return super.shouldOverrideUrlLoading(view, url);
                }

                @Override
                public void onPageStarted(WebView view, String url, Bitmap favicon)
                {
                    super.onPageStarted(view, url, favicon);

                    // While a page loads, the box shows the URL being loaded, the go button shows
                    // the clear icon and printing is disabled, so the button cannot act on a
                    // half-loaded page.
                    urlText.setText(url);
                    goButton.setImageResource(R.drawable.ic_clear_search_api_holo_light);

                    printButton.setEnabled(false);
                }

                @Override
                public void onPageFinished(WebView view, String url)
                {
                    super.onPageFinished(view, url);

                    goButton.setImageResource(R.drawable.ic_btn_search_go);

                    // Printing is enabled again, and the menu is invalidated so that
                    // onPrepareOptionsMenu recomputes back and forward from the new history.
                    printButton.setEnabled(true);
                    if(menu != null)
                    {
                        invalidateOptionsMenu();
                    }
                }
            });

            webView.setWebChromeClient(new WebChromeClient()
            {
                @Override
                public void onProgressChanged(WebView view, int progress)
                {
                }
            });

            // The listener is given this activity and registered with the WebView, which calls it
            // when the page picture changes.
            WebPictureListener pictureListener = new WebPictureListener(this);
            webView.setPictureListener(pictureListener);

            webView.getSettings().setJavaScriptEnabled(true);

            //Zoom setting
            webView.setVerticalScrollbarOverlay(true);
            // The TextSize ordinal from WebSettings is used directly as the preselected row of the
            // text size dialog.
            textSizeIndex = webView.getSettings().getTextSize().ordinal();
            displayWidthIndex = 0;

            webView.getSettings().setSupportZoom(true);
            webView.getSettings().setBuiltInZoomControls(true);

            // url is a CharSequence because a shared EXTRA_TEXT may carry styled text; toString
            // gives loadUrl a plain String.
            webView.loadUrl(url.toString());
            webView.requestFocus();

            // One listener class serves both buttons, with the print button given 0 and the go
            // button 1; the Enter key listener is also given the URL box.
            printButton.setOnClickListener(new PrintWebClickListener(this, 0));
            goButton.setOnClickListener(new PrintWebClickListener(this, 1));
            urlText.setOnKeyListener(new EnterKeyListener(this, urlText));

        }else{//If no interface type is set, return to previous Activity
            this.finish();
        }
    }

    @Override
    public final void onStart()
    {
        // Runs after onCreate and on every return to the screen, reloading preferences so that a
        // change made in SettingsActivity applies; it also sets paperWidthDots, which onCreate
        // leaves at 0.
        super.onStart();
        //Loading preferences to UserSession
        UserSession.getInstance().loadPreferencesAll(activity, "01", false);

        //get UserSession instance to store User Data
        UserSession user = UserSession.getInstance();
        //get values to use in UserSession
        paperWidthDots = Integer.parseInt(user.getPaperWidth_dots());
        paperType      = user.getPaperType();
        characterSet   = user.getCharacterSet();
        interfaceType  = user.getInterfaceType();
        portAddress    = user.getPortAddress();
        keepConnection = user.isKeepConnection();
    }

    @Override
    public void onPause()
    {
        super.onPause();

        if(webView != null)
        {
            // clearCache(true) also deletes disk-cached files, so page resources are fetched again
            // later; clearMatches removes find-in-page highlights.
            webView.clearCache(true);
            webView.clearMatches();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Item ids 1 to 5 added below are matched by number in onPrepareOptionsMenu and
        // onOptionsItemSelected, so any id change must be made in all three places.
        this.menu = menu;
        //"go back" menu
        menu.add(Menu.NONE, 1, Menu.NONE, R.string.menu_web_goback)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);

        //"go foward" menu
        menu.add(Menu.NONE, 2, Menu.NONE, R.string.menu_web_gofoward)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);

        //"Text size" menu
        MenuItem menuTextSize = menu.add(Menu.NONE, 3,
                Menu.NONE, R.string.menu_web_text_size);
        menuTextSize.setIcon(R.drawable.k_text_size_holo_dark);
        menuTextSize.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);

        //"display width setting" menu
        MenuItem displayWidth = menu.add(Menu.NONE, 4,
                Menu.NONE, R.string.menu_web_display_width);
        displayWidth.setIcon(R.drawable.k_display_width_holo_dark);
        displayWidth.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);

        //"Settings view" menu
        MenuItem settingsMenu = menu.add(Menu.NONE, 5,
                Menu.NONE, R.string.activity_title_settings);
        settingsMenu.setIcon(R.drawable.k_menu_manage_holo_dark);
        settingsMenu.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);

        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Called before the menu shows and after each invalidateOptionsMenu; back (id 1) and
        // forward (id 2) are enabled and given a normal or a disabled icon according to the
        // WebView's history.
        int menuId = 1;//Go back
        MenuItem item = menu.findItem(menuId);
        if(webView.canGoBack() == true)
        {//Can go back
            item.setEnabled(true);
            item.setIcon(R.drawable.ic_menu_back_holo_dark);
        }else{//Cannot go back
            item.setEnabled(false);
            item.setIcon(R.drawable.ic_menu_back_disabled_holo_dark);
        }

        menuId = 2;//Go forward
        item = menu.findItem(menuId);
        if(webView.canGoForward() == true)
        {//Can go forward
            item.setEnabled(true);
            item.setIcon(R.drawable.ic_menu_forward_holo_dark);
        }else{
            item.setEnabled(false);
            item.setIcon(R.drawable.ic_menu_forward_disabled_holo_dark);
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch(item.getItemId())
        {
            case android.R.id.home://Back button (Top left icon)
                this.finish();
                return true;
            case 1://Go back
                // The menu is invalidated right away, and onPageFinished invalidates it again once
                // the new page loads.
                if(webView.canGoBack() == true) webView.goBack();
                invalidateOptionsMenu();
                return true;
            case 2://Go forward
                if(webView.canGoForward() == true) webView.goForward();
                invalidateOptionsMenu();
                return true;
            case 3:
                // Text Size Dialog
                AlertDialog.Builder dialog = new AlertDialog.Builder(this);
                dialog.setTitle(R.string.menu_web_text_size);
                // The dialog opens with textSizeIndex checked; the click listener is given 0 here
                // and 1 for the width dialog below.
                dialog.setSingleChoiceItems(R.array.webview_text_sizes, textSizeIndex,
                        new PrintDialogClickListener(this, 0));
                dialog.show();
                return true;
            case 4:
                // Display Width Dialog
                AlertDialog.Builder width = new AlertDialog.Builder(this);
                width.setTitle(R.string.menu_web_display_width);
                width.setSingleChoiceItems(R.array.webview_widths, displayWidthIndex,
                        new PrintDialogClickListener(this, 1));
                width.show();
                return true;
            case 5://Jump to Settings Activity
                Intent intent = new Intent(activity, SettingsActivity.class);
                startActivity(intent);
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // The back key first steps through page history; only when there is none does the default
        // handling close the screen.
        if( (KeyEvent.KEYCODE_BACK == keyCode) && (webView.canGoBack() == true) )
        {
            webView.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public final void onStop()
    {
        super.onStop();
    }

    @Override
    public final void onDestroy()
    {
        super.onDestroy();

        try
        {
            if(connectThread != null)
            {
                // join blocks the main thread until the worker ends, so the disconnect below runs
                // only after that thread has finished.
                if(connectThread.isAlive() == true) connectThread.join();
            }
        }catch (InterruptedException e)
        {
            // getCause may be null, and concatenation then prints the word null.
            String msg = e.getMessage() + " - " + e.getCause();
            Log.e(LOG_TAG, msg);
        }

        // With keepConnection set, the connection stays open after this screen is gone.
        if(!keepConnection)
        {//if keepConnection option is disable, disconnect printer
            if(printer == null)
            {
                printer = UserSession.getInstance().getESCPOSPrinter();
            }
            if(printer != null) printer.disconnectPrinter();
        }

        if(webView != null)
        {
            // Clearing history drops the back and forward list held by this WebView.
            webView.clearHistory();
        }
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

        int interfaceId;

        // The interface name from settings picks a connectPrinter mode: Wi-Fi gives 0, secure
        // Bluetooth 1, and insecure or plain Bluetooth 2, each with addr, while USB and any
        // unmatched name give 3 with a null address. For example, "Wi-Fi" becomes interfaceId 4
        // and then connectPrinter(0, addr). type must not be null, as a switch on a null String
        // throws NullPointerException.
        switch(type)
        {
            case "Bluetooth (Insecure)":
                interfaceId = 1;
                break;
            case "Bluetooth (Secure)":
                interfaceId = 2;
                break;
            case "Bluetooth":
                interfaceId = 3;
                break;
            case "Wi-Fi":
                interfaceId = 4;
                break;
            default:
                interfaceId = -1;
        }

        switch(interfaceId)
        {
            // Insecure Bluetooth and plain Bluetooth both pass mode 2 to connectPrinter.
            case 1: //Bluetooth Insecure Connection
            case 3: //Bluetooth Connection
                _ret = printer.connectPrinter(2, addr);
                break;

            case 2: //Bluetooth Secure Connection
                _ret = printer.connectPrinter(1, addr);
                break;

            case 4: //Wi-Fi Connection
                _ret = printer.connectPrinter(0, addr);
                break;

            default: //USB and others
                // The default path passes the activity to setContext before connecting with mode 3 and a
                // null address.
                printer.setContext(activity);
                _ret = printer.connectPrinter(3, null);
                break;
        }

        return _ret;
    }

    /**
     * 印刷メイン処理
     * @param image 印刷対象イメージ
     * @return ステータスコード
     */
    public final int printBitmap(Bitmap image)
    {
        int _ret;

        // Every print call is wrapped between transactionPrint(11) and transactionPrint(12); transactionPrint(12) runs on the failure path too,
        // so each transactionPrint(11) is matched.
        printer.transactionPrint(11);

        //文字コードの設定
        printer.setEncoding(characterSet);

        //画像の高さにより印刷モードを選択
        int mode;
        // Images lower than 2304 pixels use mode 34 (raster, at most 2303 high) and all others
        // mode 33; for example a height of 3000 picks 33.
        if(image.getHeight() < 2304)
        {
            mode = 34;
        }else{
            mode = 33;
        }
        _ret = printer.printBitmap(image, mode);

        // Only a 0 result from printBitmap goes on to the cut or mark feed; a non-zero code skips
        // both, still ends the transaction, and is returned as is.
        if(_ret == 0)
        {
            // Only the exact string "Thermal Roll Paper" cuts the paper; every other paper type,
            // or any other spelling, takes markFeed. paperType must not be null here.
            if(paperType.equals("Thermal Roll Paper"))
            {//ロールペーパーを使用している場合
                _ret = printer.cutPaper();
            }else{//ロールペーパー以外の場合
                _ret = printer.markFeed();
            }

            // This overwrites the result of cutPaper() or markFeed(), so the returned code reflects transactionPrint(12) alone.
            _ret = printer.transactionPrint(12);
        }else{
            printer.transactionPrint(12);
        }

        return _ret;
    }

    /**
     * 入力されたURLのページを読み込む
     */
    public final void goToUrl()
    {
        EditText edittext = findViewById(R.id.print_web_urlText);
        // Reads the same view as urlText, by id; the typed text goes to loadUrl as it stands, with
        // no scheme added and no check made.
        String url = "" + edittext.getText().toString();//Webpage to open

        webView.loadUrl(url);
    }
}
