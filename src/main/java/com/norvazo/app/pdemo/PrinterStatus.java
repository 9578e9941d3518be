/*
 * Turns printer library results into text for an alert dialog. printerCheck tests the connection,
 * then reads the state bits, shows what it found and returns true only when both calls return 0;
 * the other two methods turn a numeric return code into a message from string array resources and
 * show it with the connection and address.
 */
package com.norvazo.app.pdemo;

import android.content.Context;

import com.norvazo.app.assist.AlertView;

import citizen.printer.CitizenPrinter;

/**
 * printer status
 */

public class PrinterStatus
{
    /**
     * printer status check
     * @return true:No Error /  false:Thera are Printer status or Error
     */
    public static boolean printerCheck(Context context, CitizenPrinter printer){
        // return value
        boolean ret = false;
        String msg;// dialog message
        int statusCode;// printer status code
        // instance check to avoid null pointer exception
        if(printer == null){
            msg = "\nESCPOSPrinter() : Instance is not created";
        }else{
            // Check connection with printer
            statusCode = printer.printerCheck();
            // A non-zero printerCheck result is reported as is, and queryState is then not called.
            if(statusCode == 0){
                // get printer status
                statusCode = printer.queryState();
                if(statusCode == 0){
                    // no error
                    ret = true;
                    msg = "\nprinterCheck() : Success" +
                            "\n\nstatus() : " +
                            "\n\t * Normal ( No Error )";

                }else{
                    msg = "\nprinterCheck() : Success" +
                            "\n\nstatus() : ";
                    // Each bit is tested on its own, so several lines can appear: 0x30 lists both
                    // Cover Open and Paper Empty, while a value with none of 0x10, 0x20 or 0x80
                    // set gives the heading alone.
                    if(( statusCode & 0x10) > 0){
                        msg += "\n\t * Cover Open";
                    }
                    if(( statusCode & 0x20) > 0){
                        msg += "\n\t * Paper Empty";
                    }
                    if(( statusCode & 0x80) > 0){
                        msg += "\n\t * Printer Offline";
                    }
                }
            }else{
                // Error message
                msg = "\nprinterCheck() Error : " + statusCode;
            }
        }
        // AlertView
        String title = "printerCheck() & status() result";
        // With a null context no dialog is shown, but the result is still returned.
        if(context!=null){
            com.norvazo.app.assist.AlertView.show(context, title, msg);
        }
        return ret;
    }
    /**
     * Show result Dialog of the printer library
     * @param context applicationContext
     * @param errorCode return error code of library
     * @param connection connection method
     * @param address port address
     */
    public static void showCSJPOSLibResultDialog(Context context, int errorCode, String connection, String address)
    {
        String dialogTitle = "Error code : " + errorCode;
        String dialogMsg = getLibraryReturnMessage(context, errorCode) + "\n\n" + connection + " : ";
        // Every connection other than USB also shows the address in brackets; connection must not
        // be null.
        if(!connection.equals("USB"))
        {
            dialogMsg += "[ " + address + " ]";
        }

        AlertView.show(context, dialogTitle, dialogMsg);
    }

    /**
     * ライブラリの戻り値から、ステータスメッセージを取得する
     * @param errorCode ライブラリの戻り値
     * @return ステータスメッセージ
     */
    public static String getLibraryReturnMessage(Context context, int errorCode)
    {
        // Codes fall into bands: codes below 1000 index the 0000 array directly, while 1000 to
        // 1099, 1100 to 1199 and 1200 to 1299 index their own arrays at the code minus the band
        // start, so 1105 reads entry 5 of the 1100 array. An index past the array's end, or a code
        // of 1300 or more, gives UNKNOWN.
        if(errorCode < 1000)
        {
            String[] returnArray = context.getResources().getStringArray(R.array.library_return_message_0000);

            if(errorCode < returnArray.length)
            {
                return returnArray[errorCode];
            }else{
                return "UNKNOWN";
            }

        }else if(errorCode < 1100)
        {
            String[] returnArray = context.getResources().getStringArray(R.array.library_return_message_1000);
            int arrayIndex = errorCode - 1000;
            if(arrayIndex < returnArray.length)
            {
                return returnArray[arrayIndex];
            }else{
                return "UNKNOWN";
            }

        }else if(errorCode < 1200)
        {
            String[] returnArray = context.getResources().getStringArray(R.array.library_return_message_1100);
            int arrayIndex = errorCode - 1100;
            if(arrayIndex < returnArray.length)
            {
                return returnArray[arrayIndex];
            }else{
                return "UNKNOWN";
            }

        }else if(errorCode < 1300)
        {
            String[] returnArray = context.getResources().getStringArray(R.array.library_return_message_1200);
            int arrayIndex = errorCode - 1200;
            if(arrayIndex < returnArray.length)
            {
                return returnArray[arrayIndex];
            }else{
                return "UNKNOWN";
            }
        }else{
            return "UNKNOWN";
        }
    }
}
