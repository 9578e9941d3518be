/*
 * Shows a print-test screen that loads printer settings from the shared UserSession, sends a ruler
 * or a sample receipt to the session's CitizenPrinter, and disconnects when it closes. onCreate
 * reads the printer object and the interface settings, and closes the screen if no interface type
 * is set. onStart reloads the preferences and re-wires the option radio group, the two checkboxes
 * and the print button each time the screen becomes visible. The print methods read
 * paperWidthDots, sendInit and extraFeed, which onStart and the listeners keep current. onDestroy
 * waits for any live printThread and then disconnects unless keepConnection is set. The static
 * encodeAll and getBytes helpers turn strings into charset bytes and grow the buffer as needed.
 */
package com.norvazo.app.pdemo;

import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager.LayoutParams;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.norvazo.app.assist.Charset_SJIS;
import com.norvazo.app.assist.ProgressBarDialog;
import com.norvazo.app.assist.UserSession;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import citizen.printer.CitizenPrinter;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CharsetEncoder;
import java.nio.charset.CoderResult;
import java.nio.charset.CodingErrorAction;
import java.text.DateFormatSymbols;
import java.text.DecimalFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.Objects;

public class PrintSampleActivity extends AppCompatActivity
{
    /**
     * Finds the enclosing class of an anonymous Object subclass, so the tag is this class's simple
     * name without writing it out as a literal; used for every Log call here.
     */
    public static final String TAG = Objects.requireNonNull(new Object() {}.getClass().getEnclosingClass()).getSimpleName();

    /**
     * Set to this in onCreate and used as the Context for the settings Intent, for setContext in
     * USB connects and for loadPreferencesAll.
     */
    public PrintSampleActivity activity;

    /**
     * Parsed from the session's paper width string in onStart; the print methods use 576 and 832
     * for wider layouts and send any other value to the narrow layout.
     */
    public int paperWidthDots;
    public String paperType;
    public String characterSet;
    public String interfaceType;
    public String portAddress;
    /**
     * When false, onDestroy disconnects the printer; when true, the connection outlives this
     * screen.
     */
    public boolean keepConnection;
    public int resultCode;
    public int printerState;
    public int copies;
    /**
     * Read by printRuler and printSample to decide whether the alignment bytes and the
     * printNVBitmap/setUnitFeed setup go out first.
     */
    public boolean sendInit;
    /**
     * When true, printRuler and printSample call printWatermark(1) before the data lines.
     */
    public boolean extraFeed;

    /**
     * onDestroy joins this thread while it is alive, so no disconnect happens while a job is still
     * printing.
     */
    public Thread printThread = null;
    public ProgressBarDialog progressDialog;
    public RadioButton selectedRadio;

    /**
     * Taken from UserSession in onCreate and not refreshed in onStart; every print and connect
     * call in this class goes through it.
     */
    public CitizenPrinter escPosPrinter;

    /**
     * Encodes all remaining input into one buffer, growing it as needed, and returns it ready to
     * read. The first size guess is remaining chars times averageBytesPerChar, e.g. 10 chars at
     * 1.0 gives 10 bytes. Any result other than OVERFLOW from encode moves on to flush. The loop
     * ends only once flush reports UNDERFLOW.
     */
    public static ByteBuffer encodeAll(CharBuffer input, CharsetEncoder encoder)
    {
        // 出力バッファを準備する
        ByteBuffer output = ByteBuffer.allocate((int) ((double) input.remaining() * encoder.averageBytesPerChar()));

        // エンコード（文字列→バイト配列）
        encoder.reset();
        // Starts as null rather than UNDERFLOW so the loop body runs at least once, including for
        // empty input.
        CoderResult result = null;

        while (result != CoderResult.UNDERFLOW)
        {
            // Passing true as endOfInput tells the encoder no more input will follow; each call
            // resumes from the input's current position, so after a resize it carries on from
            // where the last call stopped.
            CoderResult ret = encoder.encode(input, output, true);

            if (ret == CoderResult.OVERFLOW)
            {
                // A zero-capacity buffer comes from empty input or a zero estimate; doubling it
                // would stay at zero, so one byte is allocated instead, and nothing is lost
                // because nothing was written.
                if (output.capacity() == 0)
                {
                    // 出力できるだけの内部バッファを持っていない場合 → 1バイト確保する
                    output = ByteBuffer.allocate(1);
                } else
                {
                    // Doubles the capacity, e.g. 4 bytes become 8, so repeated overflows need only
                    // a logarithmic number of copies.
                    ByteBuffer tmpOutput = ByteBuffer.allocate(output.capacity() * 2);

                    // 書き込み済みの範囲を読み出せるようにする
                    output.flip();

                    // 内部バッファを倍増したバッファにコピーする
                    tmpOutput.put(output);
                    // The new buffer's position is just past the copied bytes, so the next encode
                    // appends after them.
                    output = tmpOutput;
                }
                continue;
            }

            // Flush writes any bytes the encoder still holds; it runs only after encode stops
            // overflowing.
            result = encoder.flush(output);

            // If flush also runs out of room, the buffer grows the same way; the next pass calls
            // encode on input that is already used up, which adds nothing, and then retries the
            // flush into the larger buffer.
            if (result == CoderResult.OVERFLOW)
            {
                if (output.capacity() == 0)
                {
                    output = ByteBuffer.allocate(1);
                } else
                {
                    ByteBuffer tmpOutput = ByteBuffer.allocate(output.capacity() * 2);

                    // 書き込み済みの範囲を読み出せるようにする
                    output.flip();

                    // 内部バッファを倍増したバッファにコピーする
                    tmpOutput.put(output);
                    output = tmpOutput;
                }
                continue;
            }
        }
        // 返却用のByteBufferを参照し、 Postion を０（先頭に）戻す
        output.flip();

        // Position is 0 and limit is the number of bytes written; capacity can be larger, so
        // callers must read up to limit only.
        return output;
    }

    /**
     * Converts a string to bytes in the given charset through encodeAll. Malformed or unmappable
     * characters become the encoder's replacement bytes instead of raising an error, and a null
     * string throws at toCharArray.
     */
    public static byte[] getBytes(String _str, Charset charset)
    {
        CharBuffer cb = CharBuffer.wrap(_str.toCharArray());

        // エンコーダを取得し、変換できない文字を置換文字に変換する
        CharsetEncoder encoder = charset.newEncoder();
        encoder.onMalformedInput(CodingErrorAction.REPLACE);
        encoder.onUnmappableCharacter(CodingErrorAction.REPLACE);

        // A read-only view is passed so the encoder reads the chars through its own position
        // without writing into them.
        ByteBuffer bb = encodeAll(cb.asReadOnlyBuffer(), encoder);

        // Sized by limit, not capacity, so the spare room left by doubling in encodeAll is not
        // copied into the result.
        byte[] rtn = new byte[bb.limit()];
        bb.get(rtn);

        return rtn;
    }

    /**
     * Maps the interface type name to the numeric selector passed to connectPrinter; both Bluetooth labels
     * without "Secure" share selector 2.
     */
    public final int connect(String interfaceType, String portAddress)
    {
        int rtn;
        // インターフェイス種別を番号で指定して接続する
        switch (interfaceType)
        {
            case "Wi-Fi":
                rtn = escPosPrinter.connectPrinter(0, portAddress);
                break;
            case "Bluetooth (Secure)":
                rtn = escPosPrinter.connectPrinter(1, portAddress);
                break;
            case "Bluetooth":
            case "Bluetooth (Insecure)":
                rtn = escPosPrinter.connectPrinter(2, portAddress);
                break;
            // USB and any unknown label, including an empty one, reach selector 3 with no address
            // after the printer gets this activity as its context; a null interfaceType would
            // throw in the switch.
            case "USB":
            default:
                escPosPrinter.setContext(activity);
                rtn = escPosPrinter.connectPrinter(3, null);
                break;

        }

        // The connectPrinter result code is returned unchanged for the caller to check.
        return rtn;
    }

    /*
     * (non Javadoc)
     * @see android.app.Activity#onCreate(android.os.Bundle)
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // ソフトウェアーキーボードの自動出現抑止
        Window window = this.getWindow();
        // Keeps the soft keyboard hidden when the screen opens, since the layout takes no text
        // input.
        window.setSoftInputMode(LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        // レイアウトの設定
        setContentView(R.layout.activity_print_sample);

        // 表題バーをカスタマイズ
        ActionBar actionBar = this.getSupportActionBar();
        if (actionBar != null)
        {
            actionBar.setTitle(this.getString(R.string.activity_title_sample));

            actionBar.setDisplayShowTitleEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);

        }
        // Assigned before anything else uses it, since the listeners and onStart pass this field
        // as the Context.
        activity = this;

        // UserSession 値の読み込み
        UserSession telimoSession = UserSession.getInstance();
        paperType = telimoSession.getPaperType();
        characterSet = telimoSession.getCharacterSet();
        interfaceType = telimoSession.getInterfaceType();
        portAddress = telimoSession.getPortAddress();
        keepConnection = telimoSession.isKeepConnection();
        // The printer object is fetched only here, so a printer replaced in the session later is
        // not picked up until the activity is created again.
        escPosPrinter = telimoSession.getESCPOSPrinter();

        //前画面から設定がない場合は実行しない
        if (interfaceType == null || interfaceType.equals(""))
        {
            finish();
            return;
        }
    }

    /*
     * (non Javadoc)
     * @see android.app.Activity#onCreateOptionsMenu(android.view.Menu)
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {

        MenuItem item;
        // Item id 1 is the value onOptionsItemSelected matches to open SettingsActivity.
        item = menu.add(0, 1, 0, R.string.activity_title_settings);
        item.setIcon(R.drawable.k_menu_manage_holo_dark);
        // Shown as an action bar icon when there is room, otherwise in the overflow menu.
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);

        return true;
    }

    /*
     * (non Javadoc)
     * @see android.app.Activity#onOptionsItemSelected(android.view.MenuItem)
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean rtn;

        int id = item.getItemId();
        switch (id)
        {
            // Opens the settings screen; when it returns, onStart runs again and reloads the
            // changed preferences.
            case 1:
                rtn = true;
                Intent intentSettings = new Intent(activity, SettingsActivity.class);
                startActivity(intentSettings);
                break;
            // The Up arrow enabled in onCreate closes this screen instead of going to a parent
            // activity.
            case android.R.id.home:
                // プログラムを終了する
                finish();
                rtn = true;
                break;
            default:
                // Unhandled items go to the default handling so its result is returned.
                rtn = super.onOptionsItemSelected(item);
        }
        return rtn;
    }

    /*
     * (non Javadoc)
     * @see android.app.Activity#onStart()
     */
    @Override
    public final void onStart()
    {
        super.onStart();
        // Reloads stored preferences into the session before they are read below, so values
        // changed on the settings screen apply on return.
        UserSession.getInstance().loadPreferencesAll(activity, "01", false);

        // オプション画面で設定された値を取得
        UserSession telimoSession = UserSession.getInstance();
        // Integer.parseInt throws NumberFormatException if the stored width is not a plain decimal
        // number.
        paperWidthDots = Integer.parseInt(telimoSession.getPaperWidth_dots());
        paperType = telimoSession.getPaperType();
        characterSet = telimoSession.getCharacterSet();
        interfaceType = telimoSession.getInterfaceType();
        portAddress = telimoSession.getPortAddress();
        keepConnection = telimoSession.isKeepConnection();

        // エミュレーター選択
        RadioGroup radioGroup = (RadioGroup) this.findViewById(R.id.print_sample_radioGroup);
        // Each start resets the choice to the first radio button, so the last selection does not
        // survive a return from settings.
        radioGroup.check(R.id.print_sample_radioButton01);
        // Holds the button now checked; the listener below is registered after check, so this
        // initial selection does not trigger it.
        selectedRadio = findViewById(radioGroup.getCheckedRadioButtonId());
        // The trailing 0, 1 and 2 passed to the listeners here set their index values.
        radioGroup.setOnCheckedChangeListener(new PrintOptionChangeListener(this, 0));

        // チェックボックス1
        CheckBox checkBox = this.findViewById(R.id.print_sample_print_option_checkBox01);
        // Both checkboxes are unchecked on start; sendInit and extraFeed follow every change of
        // the boxes.
        checkBox.setChecked(false);
        checkBox.setOnCheckedChangeListener(new CheckBoxClickListener(this, 0));

        // チェックボックス2
        checkBox = this.findViewById(R.id.print_sample_print_option_checkBox02);
        checkBox.setChecked(false);
        checkBox.setOnCheckedChangeListener(new CheckBoxClickListener(this, 1));

        // 印刷ボタン
        Button button = (Button) this.findViewById(R.id.print_sample_print_button);
        // The listener gets the button itself as well as the activity.
        button.setOnClickListener(new PrintButtonClickListener(this, button, 2));
    }

    /*
     * (non Javadoc)
     * @see android.app.Activity#onRestart()
     */
    @Override
    public final void onRestart()
    {
        super.onRestart();
    }

    /*
     * (non Javadoc)
     * @see android.app.Activity#onResume()
     */
    @Override
    public final void onResume()
    {
        super.onResume();
    }

    /*
     * (non Javadoc)
     * @see android.app.Activity#onPause()
     */
    @Override
    public void onPause()
    {
        super.onPause();
    }

    /*
     * (non Javadoc)
     * @see android.app.Activity#onStop()
     */
    @Override
    public final void onStop()
    {
        super.onStop();
    }

    /*
     * (non Javadoc)
     * @see android.app.Activity#onDestroy()
     */
    @Override
    public final void onDestroy()
    {
        super.onDestroy();

        // プリンターとの接続解除
        try
        {
            // Waiting for a running print job before disconnecting keeps disconnectPrinter from closing the
            // connection mid-print; this blocks the main thread until the job ends.
            if (printThread != null
                    && printThread.isAlive())
            {
                // Only a thread that is still alive is joined; a finished or never-started thread
                // is skipped.
                printThread.join();
            }
        } catch (InterruptedException e)
        {
            // An interrupt stops the wait early and is only logged; the disconnect below still
            // runs.
            Log.e(TAG, e.getMessage() + " - " + e.getCause());
        }

        // With keepConnection set, the printer stays connected for the next screen to reuse.
        if (!keepConnection)
        {
            if (escPosPrinter == null)
            {
                // Falls back to the session's printer if the field was never set, so a null field
                // alone does not skip the disconnect.
                escPosPrinter = UserSession.getInstance().getESCPOSPrinter();
            }
            if (escPosPrinter != null)
            {
                escPosPrinter.disconnectPrinter();
            }
        }
    }

    /**
     * Encodes and decodes the same short string through String.getBytes, the Charset_SJIS encoder
     * and decoder, and getBytes/encodeAll; the results stay in local variables and only failures
     * are logged.
     */
    public void testSJIS()
    {
        // # テストと確認コード

        // ## SJIS のバイト列を作成する
        String s = "あい";
        byte[] b1 = null;
        int length = 0;

        // 文字列から、バイト列に変換します。
        // 変換に失敗すると、UnsupportedEncodingException が発生します。
        try {
            b1 = s.getBytes("Shift_JIS");
        } catch (UnsupportedEncodingException e) {
            Log.e(TAG, e.toString());
        }
        // 変換結果のバイト数を取得する
        length = b1.length;
        b1.toString();

        // ## 文字列 → SJIS のバイト列に変換する
        CharsetEncoder encoder = null;
        CharsetDecoder decoder = null;

        // A CharBuffer wrapping a String is read-only, and reading it moves its position forward.
        CharBuffer cb = CharBuffer.wrap(s);

        ByteBuffer bb = null;
        CharBuffer cbb = null;

        // SJISエンコーダを取得
        encoder = new Charset_SJIS().newEncoder();

        // エンコード（文字列→バイト配列）
        try {
            // The one-call encode form allocates its own output and returns it flipped, ready for
            // the decoder below.
            bb = encoder.encode(cb);
        } catch (CharacterCodingException e) {
            Log.e(TAG, e.toString());
        }

        // デコード（バイト配列→文字列）
        decoder = new Charset_SJIS().newDecoder();
        try {
            cbb = decoder.decode(bb);
        } catch (CharacterCodingException e) {
            Log.e(TAG, e.toString());
        }

        String s1 = String.valueOf(cbb.array());
        s1 = cb.toString();

        // エンコード バイト数
        bb.capacity();
        bb.limit();

        // デコード 文字列
        s1 = cbb.toString();

        // ## String → SJISバイト列変換
        byte[] tmpData = getBytes("あい", Charset.forName("Shift_JIS"));
        ByteBuffer byteBuf = encodeAll(cb, Charset.forName("Shift_JIS").newEncoder());

        tmpData.toString();
        byteBuf.array().toString();
        tmpData.toString();

        byteBuf.capacity();
        byteBuf.limit();
    }

    public final void printRuler()
    {
        // Number of ruler lines printed, each one line of digits sized to the paper width.
        int printLine = 70;
        int spaceLine = 0;
        String data = null;

        // 「ESC a」コマンドを送信(既定値は[++0]左寄せ)
        byte[] tmpBytes = {0x1B, 0x61, 0x01};
        if (sendInit)
        {
            escPosPrinter.printData(tmpBytes);
            // When printNVBitmap(1) returns 0, setUnitFeed(8) is also called as part of the initial setup.
            if (escPosPrinter.printNVBitmap(1) == 0)
            {
                escPosPrinter.setUnitFeed(8);
            }
        }

        // The extra printWatermark(1) call comes after the optional setup and before any data
        // lines.
        if (extraFeed)
        {
            escPosPrinter.printWatermark(1);
        }

        // データ行の印刷
        switch (paperWidthDots)
        {
            case 576:
                data = "123456789012345678901234567890123456789012345678\n";
                break;
            case 832:
                data =
                        "123456789012345678901234567890123456789012345678901234567890123456789\n"
                ;
                break;
            default:
                data = "12345678901234567890123456789012345\n";
                break;
        }

        for (int lc = 0; lc < printLine; lc++)
        {
            // The same line goes out printLine times in a row, 70 times in this case.
            escPosPrinter.printText(0, 0, 0, data);
        }

        // Ends the job with printWatermark(0), after all lines are sent.
        escPosPrinter.printWatermark(spaceLine);
    }

    /**
     * Uses the same optional setup and extra-feed steps as printRuler, then sends one of three
     * fixed receipt layouts chosen by paperWidthDots (576, 832, or anything else), each with its
     * text padded to that paper's column count.
     */
    public final void printSample()
    {
        int spaceLine = 0;
        String data = null;

        // 「ESC a」コマンドを送信(既定値は[++0]左寄せ)
        byte[] tmpBytes = {0x1B, 0x61, 0x01};
        if (sendInit)
        {
            escPosPrinter.printData(tmpBytes);
            if (escPosPrinter.printNVBitmap(1) == 0)
            {
                escPosPrinter.setUnitFeed(8);
            }
        }

        if (extraFeed)
        {
            escPosPrinter.printWatermark(1);
        }

        // データ行の印刷
        switch (paperWidthDots)
        {
            case 576:
                data = "    DEMO SUPERSTORE\n";
                // The store heading uses argument values 8 and 17 instead of the 0, 0 used for
                // body lines, so it prints differently from the rest of the receipt.
                escPosPrinter.printText(0, 8, 17, data);
                escPosPrinter.printText(0, 0, 0, "\n");
                escPosPrinter.printText(0, 0, 0, "               100 Example Street\n");
                escPosPrinter.printText(0, 0, 0, "                Anytown CA 00000\n");
                escPosPrinter.printText(0, 0, 0, "                 (555) 010-0100\n");
                escPosPrinter.printText(0, 0, 0, "\n");
                escPosPrinter.printText(0, 0, 0, "          OPEN 8:00AM TO 9:00PM DAILY\n");
                escPosPrinter.printText(0, 0, 0, "\n");
                escPosPrinter.printText(0, 0, 0, "REDUCED FAT CHEESE PUFFS                  1.99\n");
                escPosPrinter.printText(0, 0, 0, "64 OZ HONEY CRISP APPLE CIDER             2.99\n");
                escPosPrinter.printText(0, 0, 0, "TANDOORI NAAN BREAD.                      3.49\n");
                escPosPrinter.printText(0, 0, 0, "HANDMADE FLOUR TORTILLAS                  2.99\n");
                escPosPrinter.printText(0, 0, 0, "CANVAS BAG                                3.99 T\n");
                escPosPrinter.printText(0, 0, 0, "CHARLES SHAW CAB                          2.99 T\n");
                escPosPrinter.printText(0, 0, 0, "CHARLES SHAW CAB                          2.99 T\n");
                escPosPrinter.printText(0, 0, 0, "VILLAGE'S DINER MAC & CHEESE              2.99\n");
                escPosPrinter.printText(0, 0, 0, "MANDARIN ORANGE CHICKEN                   4.99\n");
                escPosPrinter.printText(0, 0, 0, "SOUP PUMPKIN                              1.79\n");
                escPosPrinter.printText(0, 0, 0, "OIL TOASTED SESAME VILLAGE'S              2.69\n");
                escPosPrinter.printText(0, 0, 0, "HOMOGENIZED MILK - QUART                  1.29\n");
                escPosPrinter.printText(0, 0, 0, "TACO SEASONING PACKET..                   0.79\n");
                escPosPrinter.printText(0, 0, 0, "HUMMUS SMTH & CREAMY ROASTED              3.29\n");
                escPosPrinter.printText(0, 0, 0, "PITA CHIPS WITH SEA SALT                  1.99\n");
                escPosPrinter.printText(0, 0, 0, "EGGS LARGE ORGANIC BROWN DOZEN            3.99\n");
                escPosPrinter.printText(0, 0, 0, "SAUSAGE TURKEY SUMMER ABF                 3.99\n");
                escPosPrinter.printText(0, 0, 0, "\n");
                escPosPrinter.printText(0, 0, 0, "SUBTOTAL                                  $49.23\n");
                escPosPrinter.printText(0, 0, 0, "STATE TAX 1                                $0.77\n");
                // The empty string, TOTAL and the amount form one printed line, because TOTAL has
                // no newline and the next string ends the line.
                escPosPrinter.printText(0, 0, 0, "");
                // TOTAL uses its own argument values 8 and 16, unlike the heading's 8 and 17.
                escPosPrinter.printText(0, 8, 16, "TOTAL");
                escPosPrinter.printText(0, 0, 0, "                                $50.00\n");
                escPosPrinter.printText(0, 0, 0, "VISA                                      $50.00\n");
                escPosPrinter.printText(0, 0, 0, "11/15/2023                              11:08:09\n");
                escPosPrinter.printText(0, 0, 0, "Total:                                USD$ 50.00\n");
                escPosPrinter.printText(0, 0, 0, "Visa Credit                  Entry Method:  Chip\n");
                escPosPrinter.printText(0, 0, 0, "CARD #:                         XXXXXXXXXXXX3445\n");
                escPosPrinter.printText(0, 0, 0, "PURCHASE                    - APPROVED\n");
                escPosPrinter.printText(0, 0, 0, "AUTH CODE:007671\n");
                escPosPrinter.printText(0, 0, 0, "ARC:                                          00\n");
                escPosPrinter.printText(0, 0, 0, "TC:                             22CBCAF2A154F32B\n");
                escPosPrinter.printText(0, 0, 0, "\n");
                escPosPrinter.printText(0, 0, 0, "\n");
                escPosPrinter.printText(0, 0, 0, "ITEMS 17                                  A, Lee\n");
                escPosPrinter.printText(0, 0, 0, "11-15-202311:08AM              0010 06 4230 9351\n");
                escPosPrinter.printText(0, 0, 0, "\n");
                escPosPrinter.printText(0, 0, 0, "           THANK YOU FOR SHOPPING AT\n");
                escPosPrinter.printText(0, 0, 0, "                DEMO SUPERSTORE\n");
                escPosPrinter.printText(0, 0, 0, "            www.demo-stores.example\n");
                break;

            case 832:
                data = "         DEMO SUPERSTORE\n";
                escPosPrinter.printText(0, 8, 17, data);
                escPosPrinter.printText(0, 0, 0, "\n");
                escPosPrinter.printText(0, 0, 0, "                         100 Example Street\n");
                escPosPrinter.printText(0, 0, 0, "                          Anytown CA 00000\n");
                escPosPrinter.printText(0, 0, 0, "                           (555) 010-0100\n");
                escPosPrinter.printText(0, 0, 0, "\n");
                escPosPrinter.printText(0, 0, 0, "                     OPEN 8:00AM TO 9:00PM DAILY\n");
                escPosPrinter.printText(0, 0, 0, "\n");
                escPosPrinter.printText(0, 0, 0, "    028400190473  REDUCED FAT CHEESE PUFFS                  1.99\n");
                escPosPrinter.printText(0, 0, 0, "    085239032619  64 OZ HONEY CRISP APPLE CIDER             2.99\n");
                escPosPrinter.printText(0, 0, 0, "    876681007511  TANDOORI NAAN BREAD.                      3.49\n");
                escPosPrinter.printText(0, 0, 0, "    078858520025  HANDMADE FLOUR TORTILLAS                  2.99\n");
                escPosPrinter.printText(0, 0, 0, "    720189418440  CANVAS BAG                                3.99 T\n");
                escPosPrinter.printText(0, 0, 0, "    081054334358  CHARLES SHAW CAB                          2.99 T\n");
                escPosPrinter.printText(0, 0, 0, "    081054334358  CHARLES SHAW CAB                          2.99 T\n");
                escPosPrinter.printText(0, 0, 0, "    071730004033  VILLAGE'S DINER MAC & CHEESE              2.99\n");
                escPosPrinter.printText(0, 0, 0, "    078139735070  MANDARIN ORANGE CHICKEN                   4.99\n");
                escPosPrinter.printText(0, 0, 0, "    851530006501  SOUP PUMPKIN                              1.79\n");
                escPosPrinter.printText(0, 0, 0, "    816536011416  OIL TOASTED SESAME VILLAGE'S              2.69\n");
                escPosPrinter.printText(0, 0, 0, "    027195003128  HOMOGENIZED MILK - QUART                  1.29\n");
                escPosPrinter.printText(0, 0, 0, "    773821634173  TACO SEASONING PACKET..                   0.79\n");
                escPosPrinter.printText(0, 0, 0, "    044115008230  HUMMUS SMOOTH & CREAMY ROASTED            3.29\n");
                escPosPrinter.printText(0, 0, 0, "    018627491187  PITA CHIPS WITH SEA SALT                  1.99\n");
                escPosPrinter.printText(0, 0, 0, "    093966811209  EGGS LARGE ORGANIC BROWN DOZEN            3.99\n");
                escPosPrinter.printText(0, 0, 0, "    044500339055  SAUSAGE TURKEY SUMMER ABF                 3.99\n");
                escPosPrinter.printText(0, 0, 0, "\n");
                escPosPrinter.printText(0, 0, 0, "          SUBTOTAL                                  $49.23\n");
                escPosPrinter.printText(0, 0, 0, "          STATE TAX 1                                $0.77\n");
                // Indents the TOTAL line to match the 10-space margin used on the wide layout's
                // summary lines.
                escPosPrinter.printText(0, 0, 0, "          ");
                escPosPrinter.printText(0, 8, 16, "TOTAL");
                escPosPrinter.printText(0, 0, 0, "                                $50.00\n");
                escPosPrinter.printText(0, 0, 0, "          VISA                                      $50.00\n");
                escPosPrinter.printText(0, 0, 0, "          11/15/2023                              11:08:09\n");
                escPosPrinter.printText(0, 0, 0, "          Total:                                USD$ 50.00\n");
                escPosPrinter.printText(0, 0, 0, "          Visa Credit                  Entry Method:  Chip\n");
                escPosPrinter.printText(0, 0, 0, "          CARD #:                         XXXXXXXXXXXX3445\n");
                escPosPrinter.printText(0, 0, 0, "          PURCHASE                    - APPROVED\n");
                escPosPrinter.printText(0, 0, 0, "          AUTH CODE:007671\n");
                escPosPrinter.printText(0, 0, 0, "          ARC:                                          00\n");
                escPosPrinter.printText(0, 0, 0, "          TC:                             22CBCAF2A154F32B\n");
                escPosPrinter.printText(0, 0, 0, "\n");
                escPosPrinter.printText(0, 0, 0, "\n");
                escPosPrinter.printText(0, 0, 0, "          ITEMS 17                                  A, Lee\n");
                escPosPrinter.printText(0, 0, 0, "          11-15-202311:08AM              0010 06 4230 9351\n");
                escPosPrinter.printText(0, 0, 0, "\n");
                escPosPrinter.printText(0, 0, 0, "              THANK YOU FOR SHOPPING AT DEMO SUPERSTORE\n");
                escPosPrinter.printText(0, 0, 0, "                       www.demo-stores.example\n");
                escPosPrinter.printText(0, 0, 0, "");
                break;

            default:
                data = " DEMO SUPERSTORE\n";
                escPosPrinter.printText(0, 8, 17, data);
                escPosPrinter.printText(0, 0, 0, "\n");
                escPosPrinter.printText(0, 0, 0, "       100 Example Street\n");
                escPosPrinter.printText(0, 0, 0, "        Anytown CA 00000\n");
                escPosPrinter.printText(0, 0, 0, "         (555) 010-0100\n");
                escPosPrinter.printText(0, 0, 0, "\n");
                escPosPrinter.printText(0, 0, 0, "   OPEN 8:00AM TO 9:00PM DAILY\n");
                escPosPrinter.printText(0, 0, 0, "\n");
                escPosPrinter.printText(0, 0, 0, "REDUCED FAT CHEESE PUFFS  1.99\n");
                escPosPrinter.printText(0, 0, 0, "64OZ HONEY CRISP APPLE .. 2.99\n");
                escPosPrinter.printText(0, 0, 0, "TANDOORI NAAN BREAD.      3.49\n");
                escPosPrinter.printText(0, 0, 0, "HANDMADE FLOUR TORTILLAS  2.99\n");
                escPosPrinter.printText(0, 0, 0, "CANVAS BAG                3.99 T\n");
                escPosPrinter.printText(0, 0, 0, "CHARLES SHAW CAB          2.99 T\n");
                escPosPrinter.printText(0, 0, 0, "CHARLES SHAW CAB          2.99 T\n");
                escPosPrinter.printText(0, 0, 0, "V'S DINER MAC & CHEESE    2.99\n");
                escPosPrinter.printText(0, 0, 0, "MANDARIN ORANGE CHICKEN   4.99\n");
                escPosPrinter.printText(0, 0, 0, "SOUP PUMPKIN              1.79\n");
                escPosPrinter.printText(0, 0, 0, "OIL TOASTED SESAME V'S    2.69\n");
                escPosPrinter.printText(0, 0, 0, "HOMOGENIZED MILK - QUART  1.29\n");
                escPosPrinter.printText(0, 0, 0, "TACO SEASONING PACKET..   0.79\n");
                escPosPrinter.printText(0, 0, 0, "HUMMUS SMTH CREAMY ROAS.. 3.29\n");
                escPosPrinter.printText(0, 0, 0, "PITA CHIPS WITH SEA SALT  1.99\n");
                escPosPrinter.printText(0, 0, 0, "EGGS L ORGANIC BROWN DO.. 3.99\n");
                escPosPrinter.printText(0, 0, 0, "SAUSAGE TURKEY SUMMER ABF 3.99\n");
                escPosPrinter.printText(0, 0, 0, "\n");
                escPosPrinter.printText(0, 0, 0, "SUBTOTAL                  $49.23\n");
                escPosPrinter.printText(0, 0, 0, "STATE TAX 1                $0.77\n");
                escPosPrinter.printText(0, 0, 0, "");
                escPosPrinter.printText(0, 8, 16, "TOTAL");
                escPosPrinter.printText(0, 0, 0, "                $50.00\n");
                escPosPrinter.printText(0, 0, 0, "VISA                      $50.00\n");
                escPosPrinter.printText(0, 0, 0, "11/15/2023              11:08:09\n");
                escPosPrinter.printText(0, 0, 0, "Total:                USD$ 50.00\n");
                escPosPrinter.printText(0, 0, 0, "Visa Credit  Entry Method:  Chip\n");
                escPosPrinter.printText(0, 0, 0, "CARD #:         XXXXXXXXXXXX3445\n");
                escPosPrinter.printText(0, 0, 0, "PURCHASE    - APPROVED\n");
                escPosPrinter.printText(0, 0, 0, "AUTH CODE:007671\n");
                escPosPrinter.printText(0, 0, 0, "ARC:                          00\n");
                escPosPrinter.printText(0, 0, 0, "TC:             22CBCAF2A154F32B\n");
                escPosPrinter.printText(0, 0, 0, "\n");
                escPosPrinter.printText(0, 0, 0, "\n");
                escPosPrinter.printText(0, 0, 0, "ITEMS 17                  A, Lee\n");
                escPosPrinter.printText(0, 0, 0, "11-15-202311:08AM 00100642309351\n");
                escPosPrinter.printText(0, 0, 0, "\n");
                escPosPrinter.printText(0, 0, 0, "    THANK YOU FOR SHOPPING AT\n");
                escPosPrinter.printText(0, 0, 0, "         DEMO SUPERSTORE\n");
                escPosPrinter.printText(0, 0, 0, "     www.demo-stores.example\n");
                break;
        }

        // The trailing newline ends the last line for all three layouts before the closing
        // printWatermark(0).
        escPosPrinter.printText(0, 0, 0, "\n");

        escPosPrinter.printWatermark(spaceLine);
    }

    /**
     * Builds today's date in Japanese year/month/day form from the default-time-zone Calendar,
     * with month and day padded to two digits.
     */
    public String getDay()
    {
        // 10進数の00--09を出力する
        DecimalFormat dfD2 = new DecimalFormat("00");

        Calendar objCal = Calendar.getInstance();    // カレンダを取得
        int objYear = objCal.get(Calendar.YEAR);    // 西暦
        // Calendar months count from 0, so index 2 becomes 3 and prints as "03".
        int objMonth = objCal.get(Calendar.MONTH) + 1;    // 0オリジン対応
        int objDate = objCal.get(Calendar.DATE);    // 月日

        return (objYear + "年" + dfD2.format(objMonth)
                + "月" + dfD2.format(objDate) + "日");
    }

    /**
     * Formats the current date and time: a Japanese layout when the default locale equals ja_JP
     * exactly, and otherwise weekday, short month name, day, year and time. Both use 24-hour
     * HH:mm, e.g. hour 9 and minute 5 give "09:05".
     */
    public String getDayTime()
    {
        String rtn = "";
        int objYear;
        int objMonth;
        int objDate;
        int objDayOfWeek;
        int objHour;
        int objMinute;

        // 10進数の00--09を出力する
        DecimalFormat dfD2 = new DecimalFormat("00");

        Calendar objCal = Calendar.getInstance();    // カレンダを取得
        objYear = objCal.get(Calendar.YEAR);    // 西暦
        // Kept 0-based here because the non-Japanese branch uses it directly as an index into the
        // short month names array.
        objMonth = objCal.get(Calendar.MONTH);
        objDate = objCal.get(Calendar.DATE);    // 月日
        objDayOfWeek = objCal.get(Calendar.DAY_OF_WEEK);    // 週(0:空、1:日曜日、2:月曜日)
        objHour = objCal.get(Calendar.HOUR_OF_DAY);    // 時
        objMinute = objCal.get(Calendar.MINUTE);    // 分

        // Uses the default locale's symbols, so month and weekday names follow the device
        // language.
        DateFormatSymbols symbols = new DateFormatSymbols();
        String[] month = symbols.getShortMonths();
        String[] week = symbols.getShortWeekdays();

        // Only an exact ja_JP locale matches; a locale of plain "ja" takes the other branch.
        if (Locale.JAPAN.equals(Locale.getDefault()))
        {
            // Only this branch needs a month number people read, so the 0-based index becomes
            // 1-based here.
            objMonth = objMonth + 1;
            rtn = objYear + "年" + dfD2.format(objMonth)
                    + "月" + dfD2.format(objDate) + "日("
                    + week[objDayOfWeek] + ") "
                    + dfD2.format(objHour) + ":" + dfD2.format(objMinute);
        } else
        {
            // The weekday array is indexed by DAY_OF_WEEK, which runs 1 for Sunday to 7 for
            // Saturday; getShortWeekdays leaves index 0 empty to match.
            rtn = week[objDayOfWeek] + ", " + month[objMonth] + " " + dfD2.format(objDate) + " " + objYear + " "
                    + dfD2.format(objHour) + ":" + dfD2.format(objMinute);
        }

        return rtn;
    }
}
