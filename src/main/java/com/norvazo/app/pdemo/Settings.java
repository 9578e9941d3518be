/*
 * Reads and writes each setting as one entry in the private SharedPreferences file named settings,
 * through the prefs, get and put helpers. Keys are built as the settings-set key, a dot and the
 * setting name; the port address and keep-connection flag add a dot and the interface family. For
 * example, set "01" with "Bluetooth (Secure)" stores its address under 01.portAddress.Bluetooth.
 * Each save uses apply, which updates the in-memory values at once and writes to disk in the
 * background, so a load right after a save already sees the new value. Loaders fall back to fixed
 * defaults when nothing is stored.
 */
package com.norvazo.app.pdemo;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The saved settings, in SharedPreferences. Printer settings are kept per settings set (the key,
 * "01" in this app); the port address and keep-connection flag also per interface family, so each
 * interface keeps its own address. The fromFile flag of the loaders changes nothing: every load
 * reads the stored value.
 */
public final class Settings {

    /**
     * The paper width lists are read by index together, so PAPER_WIDTH_MM_LIST[i] and
     * PAPER_WIDTH_DOTS_LIST[i] must describe the same paper; index 1, 80 mm with 576 dots, is also
     * the default below.
     */
    public static final String[] PAPER_WIDTH_MM_LIST = {"58", "80", "112"};
    /** Printable dots of each PAPER_WIDTH_MM_LIST entry. */
    public static final String[] PAPER_WIDTH_DOTS_LIST = {"432", "576", "832"};
    /**
     * loadPaperType defaults to entry 0 here, and loadCharacterSet to entry 0 of the next list,
     * IBM437.
     */
    public static final String[] PRE_PAPER_TYPE_LIST = {"Thermal Roll Paper", "Black Mark Paper"};
    public static final String[] CHARACTER_SET_LIST = {"IBM437", "IBM850", "IBM852", "IBM866", "windows-1252", "Shift_JIS", "UTF-8"};

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("settings", Context.MODE_PRIVATE);
    }

    private static String get(Context context, String name, String def) {
        return prefs(context).getString(name, def);
    }

    private static void put(Context context, String name, String value) {
        prefs(context).edit().putString(name, value).apply();
    }

    /** "Bluetooth", "Bluetooth (Secure)" and "Bluetooth (Insecure)" share one address. */
    private static String family(String interfaceType) {
        // Only a prefix is matched, so any name starting with Bluetooth lands in the shared
        // family, while Wi-Fi, USB and others keep their own keys.
        return interfaceType.startsWith("Bluetooth") ? "Bluetooth" : interfaceType;
    }

    /**
     * The version code and startup count ignore the settings-set key and are app-wide; 0 means
     * nothing was saved yet.
     */
    public static int loadVersionCode(Context context, boolean fromFile) {
        return prefs(context).getInt("versionCode", 0);
    }

    public static void saveVersionCode(Context context, int versionCode) {
        prefs(context).edit().putInt("versionCode", versionCode).apply();
    }

    public static int loadStartupCount(Context context, boolean fromFile) {
        return prefs(context).getInt("startupCount", 0);
    }

    public static void saveStartupCount(Context context, int count) {
        prefs(context).edit().putInt("startupCount", count).apply();
    }

    /** An empty string means that no interface was saved yet. */
    public static String loadInterfaceType(Context context, String key, boolean fromFile) {
        return get(context, key + ".interfaceType", "");
    }

    public static void saveInterfaceType(Context context, String key, String interfaceType) {
        put(context, key + ".interfaceType", interfaceType);
    }

    public static String loadPortAddress(Context context, String key, String interfaceType, boolean fromFile) {
        // Returns an empty string when this family has no address yet, as the first time an
        // interface is chosen.
        return get(context, key + ".portAddress." + family(interfaceType), "");
    }

    public static void savePortAddress(Context context, String key, String interfaceType, String portAddress) {
        put(context, key + ".portAddress." + family(interfaceType), portAddress);
    }

    /**
     * These three helpers save under the families Wi-Fi, Bluetooth and USB; saveBluetoothPort
     * therefore sets the address that all three Bluetooth variants read.
     */
    public static void saveWiFiPort(Context context, String key, String portAddress) {
        savePortAddress(context, key, "Wi-Fi", portAddress);
    }

    public static void saveBluetoothPort(Context context, String key, String portAddress) {
        savePortAddress(context, key, "Bluetooth", portAddress);
    }

    public static void saveUsbPort(Context context, String key, String portAddress) {
        savePortAddress(context, key, "USB", portAddress);
    }

    public static boolean loadKeepConnection(Context context, String key, String interfaceType, boolean fromFile) {
        // Defaults to false, so a family that was never saved does not keep the connection open.
        return prefs(context).getBoolean(key + ".keepConnection." + family(interfaceType), false);
    }

    public static void saveKeepConnection(Context context, String key, String interfaceType, boolean keepConnection) {
        prefs(context).edit().putBoolean(key + ".keepConnection." + family(interfaceType), keepConnection).apply();
    }

    public static String loadPaperWidth_mm(Context context, String key, boolean fromFile) {
        return get(context, key + ".paperWidthMm", PAPER_WIDTH_MM_LIST[1]);
    }

    public static void savePaperWidth_mm(Context context, String key, String paperWidthMm) {
        put(context, key + ".paperWidthMm", paperWidthMm);
    }

    public static String loadPaperWidth_dots(Context context, String key, boolean fromFile) {
        return get(context, key + ".paperWidthDots", PAPER_WIDTH_DOTS_LIST[1]);
    }

    public static void savePaperWidth_dots(Context context, String key, String paperWidthDots) {
        put(context, key + ".paperWidthDots", paperWidthDots);
    }

    public static String loadPaperType(Context context, String key, boolean fromFile) {
        return get(context, key + ".paperType", PRE_PAPER_TYPE_LIST[0]);
    }

    public static void savePaperType(Context context, String key, String paperType) {
        put(context, key + ".paperType", paperType);
    }

    public static String loadCharacterSet(Context context, String key, boolean fromFile) {
        return get(context, key + ".characterSet", CHARACTER_SET_LIST[0]);
    }

    public static void saveCharacterSet(Context context, String key, String characterSet) {
        put(context, key + ".characterSet", characterSet);
    }
}
