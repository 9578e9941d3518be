/*
 * Writes diagnostic lines to text files in external storage, configured from a "[LogSetting]"
 * section of a .cfg file that the constructor reads once. The constructor reads LogMode, LogPath,
 * LogMaxSize and LogFileType through readConfigValue, and configure turns the mode into flags:
 * logEnabled gates call and success entries, active gates error entries, and detailEnabled adds a
 * parameter block. Each log* method builds a message, checks those flags and passes it to
 * writeLine. writeLine picks a rotated file name, prefixes a timestamp and thread id, and either
 * appends or trims the file to stay under maxFileSize. Until a config file with a nonzero LogMode
 * is read, every log* method returns without writing.
 */
package app.diagnostics;

import android.os.Environment;
import android.util.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.regex.Pattern;

public final class FileLogger extends Object {
	/**
	 * Default names, used when logName is empty; otherwise the constructor replaces them with
	 * logName plus ".cfg" and logName plus "_".
	 */
	public String configFileName = "Log.cfg";
	public String logFilePrefix = "Log_";
	/**
	 * Fixed folder that always holds the config file; it is also the log folder unless configure
	 * moves logDir to LogPath.
	 */
	public final String baseDir = Environment.getExternalStorageDirectory().getPath() + "/temp/citizen/";
	public String logDir = baseDir;
	/**
	 * Cap in bytes for one log file, 10 MiB by default; writeLine skips the check when this is 0.
	 */
	public long maxFileSize = 10 * 1024 * 1024;
	public boolean logEnabled = false;
	public boolean detailEnabled = false;
	/**
	 * Set by modes 1 and 2; error results are written only while this is true.
	 */
	public boolean active = false;
	/**
	 * Cleared for modes other than 1 and 2, or when the LogPath folder cannot be made; the write
	 * methods never read it, it only decides whether logDir is switched.
	 */
	public boolean enabled = false;
	/**
	 * 1 names files by weekday (0-6), 2 by day of month (1-31), and any other value uses one file
	 * named prefix plus ".log".
	 */
	public int rotationType = 1;

	/**
	 * コンストラクタ
	 * 
	 */
	public FileLogger(String logName) {
		// logName must be non-null; "Printer" reads Printer.cfg and writes Printer_N.log, while an
		// empty name keeps the Log defaults.
		if( logName.length() > 0 ){
			this.configFileName = logName + ".cfg";
			this.logFilePrefix = logName + "_";
		}
		String configFile= baseDir + configFileName;
		// Without a config file no flag is set, so the logger stays silent.
		if (new File(configFile).exists()) {
			// ----
			// 設定ファイルが存在した場合
			// ----
			// タグ[LogSetting]-LogMode
			String logMode = readConfigValue("LogMode", baseDir + configFileName);
			// A missing or non-numeric LogMode stays 0, which skips the rest and leaves every
			// setting at its default.
			int mode = 0;
			try {
				mode = Integer.parseInt(logMode);
			} catch (Exception e) {
			}
			if (mode != 0) {
				// ----
				// LogModeが0の以外の場合(値が0の場合はLog出力停止と同条件になる)
				// ----
				// タグ[LogSetting]-LogPath
				String logPath = readConfigValue("LogPath", baseDir + configFileName);
				// タグ[LogSetting]-LogMaxSize
				String maxSize = readConfigValue("LogMaxSize", baseDir + configFileName);
				int maxsize;
				try {
					// A non-numeric LogMaxSize throws here; the catch still applies mode and path
					// but keeps the 10 MiB default, and a negative size is also ignored.
					maxsize = Integer.parseInt(maxSize);
					configure(mode, logPath);
					if (maxsize >= 0) {
						// LogMaxSize is in MiB: 5 << 20 = 5242880 bytes. 0 gives maxFileSize 0,
						// which writeLine treats as no size limit.
						this.maxFileSize = (long) maxsize << 20;
					}
				} catch (Exception e) {
					configure(mode, logPath);
				}
				// タグ[LogSetting]-LogFileType
				String fileType = readConfigValue("LogFileType", baseDir + configFileName);
				try {
					// A missing or non-numeric LogFileType keeps weekday rotation.
					this.rotationType = Integer.parseInt(fileType);
				} catch (Exception e) {
				}
			}
		}
	}

	/**
	 * 設定ファイルから指定キーの値を読み取る
	 * 
	 * @param key
	 *            ログファイル設定
	 * @param configfilePath
	 *            設定ファイルの存在パス
	 * @return 設定値
	 */
	public static String readConfigValue(String key, String configfilePath) {
		// Re-reads the whole file on every call and returns values[1] of the first line whose part
		// before "=" equals key exactly. Only the first "[LogSetting]" section is searched. Lines
		// are not trimmed, so "LogMode = 1" has the key "LogMode " and does not match. Blank lines
		// and lines starting with "#" are skipped. A missing file, section or key gives "".
		File file = new File(configfilePath);
		BufferedReader br = null;
		int rtnKey = 0;
		String rtnValue = "";
		Pattern pattern = Pattern.compile("^\\[[0-9A-Za-z]+\\]$");
		try {
			String rec;
			String[] values;
			br = new BufferedReader(new FileReader(file));
			// [LogSetting]セクション内のキーを検索
			LOOP: while ((rec = br.readLine()) != null) {
				if (!"".equals(rec) && !rec.startsWith("#")) {
					// The section line must match exactly, with no spaces and the same case.
					if ("[LogSetting]".equals(rec)) {
						while ((rec = br.readLine()) != null) {
							if (!"".equals(rec) && !rec.startsWith("#")) {
								if (rec.indexOf("=") != -1) {
									// split drops text after a second '='; the limit -1 keeps the
									// empty value of "key=" as values[1].
									values = rec.split("=", -1);
									if (key.equals(values[0])) {
										rtnValue = values[1];
										rtnKey = 1;
										break LOOP;
									}
								}
								else if (pattern.matcher(rec).find()) {
									// A header of letters and digits in brackets ends the section,
									// so keys listed after it are never seen.
									break LOOP;
								}
							}
						}
					}
					// 設定値取得チェック
					if (rtnKey == 1) {
						break LOOP;
					}
				}
			}
			br.close();
		} catch (FileNotFoundException e) {
			return "";
		} catch (IOException e) {
			try {
				br.close();
			} catch (IOException e1) {
			}
		}
		return rtnValue;
	}

	/**
	 * 引数の文字列形式化
	 * 
	 * @param args
	 *            形式化対象文字列
	 * @return 形式化結果
	 */
	public static String formatArgs(final Object[] args) {
		// Builds "(a, b, ...)". A null becomes [null], arguments whose class name contains
		// "String" are quoted, and others use toString. For example, {"abc", 5, null} gives
		// ("abc", 5, [null]), and an empty array gives "()".
		String rtn = "(";
		for (int idx = 0; idx < args.length; idx++) {
			if (idx > 0) {
				rtn += ", ";
			}
			if (args[idx] == null) {
				rtn += "[null]";
			}
			else if (args[idx].getClass().getName().indexOf("String") != -1) {
				// These use == on references, so a placeholder stays unquoted only when the
				// argument is the very same String instance as the literal.
				if (args[idx].toString() == "[See below]" || args[idx].toString() == "[Context]" || args[idx].toString() == "[UsbDevice]") {
					rtn += "" + args[idx];
				}
				else {
					rtn += "\"" + args[idx] + "\"";
				}
			}
			else {
				rtn += "" + args[idx];
			}
		}
		return rtn + ")";
	}

	/**
	 * ログファイル出力設定
	 * 
	 * @param mode
	 *            ログ出力モード
	 * @param path
	 *            ログ出力先
	 */
	public final void configure(int mode, String path) {
		// ============
		// 出力モード判定
		// ============
		switch (mode) {
		// Mode 1 logs calls, successes, errors and parameter details; mode 2 logs errors only; any
		// other mode clears every flag and returns before the path is used.
		case 1:
			this.enabled = true;
			this.logEnabled = true;
			this.detailEnabled = true;
			break;
		case 2:
			this.enabled = true;
			this.logEnabled = false;
			this.detailEnabled = false;
			break;
		default:
			this.enabled = false;
			this.logEnabled = false;
			this.detailEnabled = false;
			this.active = false;
			return;
		}
		// ・・・ログファイル出力判定
		this.active = true;
		// A null or empty path keeps logDir at baseDir.
		if (path == null || path.length() == 0) {
			return;
		}
		try {
			// ============================
			// 「/」の削除(先頭のみ残す)
			// ============================
			int ssl = path.length() - 1;
			// Removes trailing slashes but never index 0, so "/logs//" becomes "/logs" and "/"
			// stays "/"; the result is appended straight to the storage root, so it needs a
			// leading "/".
			while (ssl > 0 && path.charAt(ssl) == '/') {
				ssl = ssl - 1;
			}
			path = path.substring(0, ssl + 1);

			// ============================
			// ログファイル出力ディレクトリ作成
			// ============================
			String tmppath = Environment.getExternalStorageDirectory().getPath() + path;
			File targetDir = new File(tmppath);
			if (targetDir.exists() == false) {
				// If the folder cannot be made, logDir stays at baseDir while logEnabled and
				// active stay set, so lines still go to baseDir.
				if (targetDir.mkdirs() == false) {
					// ディレクトリ作成失敗時はログファイル出力モード停止
					this.enabled = false;
				}
			}
			if (this.enabled == true) {
				// sdcardからの絶対パス分だけ作る
				this.logDir = tmppath + "/";
			}
		} catch (Exception e) {
			// Any exception also leaves logDir unchanged.
			this.enabled = false;
		}
	}

	/**
	 * API戻り値・実行結果となる戻り値をファイルに出力
	 * 
	 * @param msg
	 *            出力対象メッセージ
	 * @param value
	 *            戻り値
	 */
	public final void logResult(String msg, int value) {
		// Same as logResultWithDetail with an empty detail.
		this.logResultWithDetail(msg, value, "");
	}

	/**
	 * API戻り値・実行結果となる戻り値を詳細付でファイルに出力
	 * 
	 * @param msg
	 *            出力対象メッセージ
	 * @param value
	 *            戻り値
	 */
	public final void logResultWithDetail(String msg, int value, String detail) {
		// Success (value 0) is written only in mode 1, errors in modes 1 and 2. For example,
		// ("open", -3, "busy") gives "METHOD result open() -> Error(-3) , busy", while a success
		// detail follows ", ".
		String message = String.format("METHOD result %s() -> ", msg);
		if (value == 0) {
			// ==============
			// CLS正常時
			// ==============
			if (this.logEnabled == true) {
				message += "Success(0)";
				if (detail != null && detail.length() > 0) {
					message += ", " + detail;
				}
			}
			else {
				return ;
			}
		}
		else {
			// ==============
			// CLS異常時
			// ==============
			if (this.active == true) {
				message += "Error(" + value + ")";
				if (detail != null && detail.length() > 0) {
					message += " , " + detail;
				}
			}
			else {
				return ;
			}
		}
		// 引数文字列ファイル出力
		this.writeLine(message);
	}

	/**
	 * プロパティ設定結果ファイル出力
	 * 
	 * @param property
	 *            プロパティ
	 * @param value
	 *            プロパティ値
	 * @param result
	 *            戻り値
	 */
	public final void logPropertySet(String property, String value, int result) {
		// ==================
		// プロパティ設定呼び出しログ メッセージ編集
		// ==================
		String message = String.format("PROPERTY set  %s <- ", property);
		// value is appended as given, so null prints "null". For example, ("Speed", "3", 0) gives
		// "PROPERTY set  Speed <- 3 : Success(0)" in mode 1 only, while a nonzero result is also
		// written in mode 2.
		message += value + " : ";
		if (result == 0) {
			// ==============
			// CLS正常時
			// ==============
			if (this.logEnabled == true) {
				message += "Success(0)";
			}
			else {
				return ;
			}
		}
		else {
			// ==============
			// CLS異常時
			// ==============
			if (this.active == true) {
				message += "Error(" + result + ")";
			}
			else {
				return ;
			}
		}
		// 引数文字列ファイル出力
		this.writeLine(message);
	}

	/**
	 * メソッド呼び出し結果をファイルに出力
	 * 
	 * @param method
	 *            実行メソッド
	 * @param detail
	 *            詳細情報
	 * @param args
	 *            実行メソッド引数
	 */
	public final void logCallWithDetail(String method, String detail, final Object... args) {
		// Call entries appear only in mode 1.
		if (this.logEnabled == false) {
			return;
		}
		// ===========================
		// API呼び出しログ メッセージ編集
		// ===========================
		final String absMethod = "METHOD call   " + String.format("%s", method);
		String outStr = absMethod + formatArgs(args);
		// The detail goes between two dashed lines joined by CRLF; an empty detail adds nothing,
		// while a null one puts the text "null" right after the first dashed line.
		if (this.detailEnabled == true) {
			outStr = outStr + "\r\n-----------------Parameter Detail----------------------";
			if (detail != null && detail.length() > 0) {
				outStr = outStr + "\r\n" + detail;
			}
			else {
				outStr = outStr + detail;
			}
			outStr = outStr + "\r\n-------------------------------------------------------";
		}
		// 引数文字列ファイル出力
		this.writeLine(outStr);
	}

	/**
	 * メソッド呼び出し結果をファイルに出力
	 * 
	 * @param method
	 *            実行メソッド
	 * @param args
	 *            実行メソッド引数
	 */
	public final void logCall(String method, final Object... args) {
		if (this.logEnabled == false) {
			return;
		}
		// ===========================
		// API呼び出しログ メッセージ編集
		// ===========================
		String absMethod = "METHOD call   " + String.format("%s", method);
		// Same entry without the parameter block; for example, logCall("close", 1) writes "METHOD
		// call   close(1)".
		String outStr = absMethod + formatArgs(args);
		// 引数文字列ファイル出力
		this.writeLine(outStr);
	}

	/**
	 * ファイル出力
	 * 
	 * @param message
	 *            出力対象メッセージ
	 */
	public final synchronized void writeLine(String message) {
		// Synchronized on this logger, so lines from one instance never interleave; separate
		// instances writing the same file are not coordinated. Any exception is sent to the
		// Android log and the line is lost.
		try {
			// 出力前チェック
			Calendar calendar = Calendar.getInstance();

			// ==========
			// ファイルローテーション
			// ==========
			String filename;
			switch( this.rotationType ){
			case 1:
				// DAY_OF_WEEK runs from 1 (Sunday) to 7, so names run from prefix0.log to
				// prefix6.log and each name is reused a week later.
				filename = Integer.toString(calendar.get(Calendar.DAY_OF_WEEK) - 1);
				filename = this.logFilePrefix + filename + ".log";
				break;
			case 2:
				filename = Integer.toString(calendar.get(Calendar.DATE));
				filename = this.logFilePrefix + filename + ".log";
				break;
			default:
				filename = this.logFilePrefix + ".log";
				break;
			}
			// ============
			// ファイルメッセージ生成
			// ============
			SimpleDateFormat strdate = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss.SSS ");
			// Each line starts with this timestamp and then the thread id padded to three digits;
			// for example, thread 7 gives "007 ".
			String date = strdate.format(new Date());
			Thread thread = Thread.currentThread();
			String strThread = String.format("%03d ", thread.getId());
			message = date + strThread + message;

			// ============
			// 出力ファイル名生成
			// ============
			File logFile;
			File appPath = new File(logDir);
			// mkdir makes only the last folder level; configure has already made the full LogPath.
			appPath.mkdir();
			logFile = new File(appPath.getPath() + "/" + filename);
			// For any rotation type but 0, a file last modified 24 hours or more ago is emptied
			// before writing, so a reused name starts fresh. A missing file reports time 0, so it
			// is created empty here.
			if( this.rotationType != 0 ){
				long lastModDate = logFile.lastModified();
				long today = new Date().getTime();
				long ddiff = (today - lastModDate) / (24 * 60 * 60 * 1000);
				// 最終更新日付が当日ではない場合
				if (ddiff != 0) {
					// 既存ファイル削除
					new FileOutputStream(logFile, false).close();
					logFile = new File(appPath.getPath() + "/" + filename);
				}
			}
			// ==========
			// ログファイル最大サイズ判定
			// ==========
			// ログファイルへの書き込みサイズがログファイルの最大を超える場合
			long msize = logFile.length() + message.getBytes("UTF-8").length;
			// msize leaves out the CRLF added on write; a maxFileSize of 0 skips trimming.
			if (this.maxFileSize != 0 && (msize) > this.maxFileSize) {
			// ==========
			// ログファイル復旧
			// ==========
				// 出力ファイル読み込み
				FileReader lf = new FileReader(logFile);
				BufferedReader lr = new BufferedReader(lf);
				String rec;
				// ログファイルから抽出する量
				// 元ログファイル + 出力分 - 最大サイズ + ファイル最大サイズの10％
				long dsize = msize - this.maxFileSize + this.maxFileSize / 10;
				long cdata = 0;
				StringBuffer sb = new StringBuffer();
				// 出力ファイル書き込み
				try {
					while ((rec = lr.readLine()) != null) {
						// Each dropped line counts 2 extra bytes for its line end, and the line
						// that makes cdata reach dsize is dropped too.
						if (cdata < dsize) {
							cdata = cdata + rec.getBytes("UTF-8").length + 2;
						}
						else {
							// readLine strips line endings, so each kept line is rewritten ending
							// in CRLF.
							sb.append(rec + "\r\n");
						}
					}
				} finally {
					lr.close();
					lf.close();
				}
				// 新規メッセージをバッファに追加
				sb.append(message + "\r\n");
				// 調整が完了したバッファの内容で既存ログを置き換え
				FileOutputStream fos = new FileOutputStream(logFile, false);
				OutputStreamWriter out = new OutputStreamWriter(fos, "UTF-8");
				BufferedWriter bw = new BufferedWriter(out);
				try {
					bw.write(sb.toString());
					bw.flush();
				} finally {
					bw.close();
					out.close();
					fos.close();
				}
			}
			else {
				// ==========
				// ログファイルに追記
				// ==========
				FileOutputStream fos = new FileOutputStream(logFile, true);
				OutputStreamWriter out = new OutputStreamWriter(fos, "UTF-8");
				BufferedWriter bw = new BufferedWriter(out);
				try {
					bw.write(message + "\r\n");
					bw.flush();
				} finally {
					bw.close();
					out.close();
					fos.close();
				}
			}
		} catch (Exception e) {
			Log.e("CSJLabelLib", e.getMessage(), e);
		}
	}
}
