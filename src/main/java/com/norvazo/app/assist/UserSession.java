/*
 * Keeps the app's printer connection and paper settings in one shared object reached through the
 * static instance, together with the printer object currently in use. The load methods read each
 * setting from Settings under a key and store it here, and the save methods write the held values
 * back under a key. A save after a load with the same key writes back what was read. The text
 * settings start as empty strings until a load or a setter fills them.
 */
package com.norvazo.app.assist;

import android.content.Context;

import com.norvazo.app.pdemo.Settings;

import citizen.printer.CitizenPrinter;

public class UserSession {
	/**
	 * Created once when the class loads; getInstance returns this same object, so every caller
	 * going through it shares its state.
	 */
	public static final UserSession instance = new UserSession();

	public String		characterSet	= "";

	public String		interfaceType	= "";
	public String		portAddress		= "";

	public boolean		keepConnection	= false;

	public String		paperWidthMm	= "";
	public String		paperWidthDots	= "";

	public String		paperType		= "";

	/**
	 * Stays null until setESCPOSPrinter is called, so callers must check for null before use.
	 */
	public CitizenPrinter		escposPrinter	= null;

	public CitizenPrinter getESCPOSPrinter() {

		return escposPrinter;
	}

	public void setESCPOSPrinter(CitizenPrinter escposPrinter) {

		this.escposPrinter = escposPrinter;
	}

	public static UserSession getInstance() {
		return instance;
	}

	public String getCharacterSet() {
		return this.characterSet;
	}

	public String getInterfaceType() {
		return this.interfaceType;
	}

	public String getPaperType() {
		return this.paperType;
	}

	public String getPaperWidth_dots() {
		return this.paperWidthDots;
	}

	public String getPaperWidth_mm() {
		return this.paperWidthMm;
	}

	public String getPortAddress() {
		return this.portAddress;
	}

	public boolean isKeepConnection() {
		return this.keepConnection;
	}

	/**
	 * Only forwards to loadPreferencesPrinterSettings; fromFile is passed unchanged to every
	 * Settings load call.
	 */
	public void loadPreferencesAll(Context context, String key, boolean fromFile) {
		this.loadPreferencesPrinterSettings(context, key, fromFile);
	}

	public void loadPreferencesPrinterSettings(Context context, String key, boolean fromFile) {
		// The interface type is loaded first because the port address and keep-connection loads
		// take it as an argument.
		String interfaceType = Settings.loadInterfaceType(context, key, fromFile);
		// Values are written to the static instance rather than this; the two are the same object
		// whenever the call is made on the object from getInstance.
		UserSession.instance.setInterfaceType(interfaceType);
		UserSession.instance.setPortAddress(Settings.loadPortAddress(context, key, interfaceType, fromFile));
		UserSession.instance.setKeepConnection(Settings.loadKeepConnection(context, key, interfaceType, fromFile));
		UserSession.instance.setPaperWidth_mm(Settings.loadPaperWidth_mm(context, key, fromFile));
		UserSession.instance.setPaperWidth_dots(Settings.loadPaperWidth_dots(context, key, fromFile));
		UserSession.instance.setPaperType(Settings.loadPaperType(context, key, fromFile));
		UserSession.instance.setCharacterSet(Settings.loadCharacterSet(context, key, fromFile));
	}

	public void savePreferencesAll(Context context, String key) {
		this.savePreferencesPrinterSettings(context, key);
	}

	public void savePreferencesPrinterSettings(Context context, String key) {
		String interfaceType = UserSession.instance.getInterfaceType();
		Settings.saveInterfaceType(context, key, interfaceType);
		Settings.savePortAddress(context, key, interfaceType, UserSession.instance.getPortAddress());
		Settings.saveKeepConnection(context, key, interfaceType, UserSession.instance.isKeepConnection());
		Settings.savePaperWidth_mm(context, key, UserSession.instance.getPaperWidth_mm());
		Settings.savePaperWidth_dots(context, key, UserSession.instance.getPaperWidth_dots());
		Settings.savePaperType(context, key, UserSession.instance.getPaperType());
		Settings.saveCharacterSet(context, key, UserSession.instance.getCharacterSet());
	}

	public void setCharacterSet(String characterSet) {
		this.characterSet = characterSet;
	}

	public void setInterfaceType(String ifType) {
		this.interfaceType = ifType;
	}

	public void setKeepConnection(boolean keepConnection) {
		this.keepConnection = keepConnection;
	}

	public void setPaperType(String paperType) {
		this.paperType = paperType;
	}

	public void setPaperWidth_dots(String paperWidthDots) {
		this.paperWidthDots = paperWidthDots;
	}

	public void setPaperWidth_mm(String paperWidthMm) {
		this.paperWidthMm = paperWidthMm;
	}

	public void setPortAddress(String portAddress) {
		this.portAddress = portAddress;
	}
}
