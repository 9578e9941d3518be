/*
 * Runs one device search and reports it through public fields: the caller sets context, mode,
 * depth and the output arrays, calls run, then reads result, counts and the filled arrays. Mode 0
 * with depth 1 to 30 runs three discoverers (DeviceDiscovery, DiscoveryState, InterfaceDiscovery).
 * Each opens one socket per local IPv4 address, starts a receiver thread and then a sender thread,
 * and is polled until it goes inactive; its threads and sockets are then torn down. Their hosts
 * and devices are merged in that fixed order. Modes 1 and 2 either delegate a timed scan to
 * ScanContext or, at depth 0, list bonded Bluetooth devices. Any other mode, any depth outside 0
 * to 30, and mode 0 with depth 0 leave result at 1101.
 */
package app.discovery;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.util.Log;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.util.ArrayList;
import java.util.Set;

import app.scan.ScanContext;

/**
 * TCP/UDP、W-IP、SLPおよびBluetoothで周辺機器を探索する
 */
public final class DeviceSearchTask implements Runnable{
	/**
	 * Its inner context is the Android context that Wi-Fi, permission and Bluetooth calls go
	 * through; when that is null, the mode 0 search and the depth 0 Bluetooth listing both end
	 * with result 1006.
	 */
	public ScanContext	context;
	/**
	 * 0 selects the network search, while 1 and 2 both select the Bluetooth branch and are handled
	 * identically.
	 */
	public int	mode;
	/**
	 * Must be 0 to 30; mode 0 hands it to all three discoverers as their time in seconds, and in
	 * Bluetooth mode a nonzero value selects the timed ScanContext scan.
	 */
	public int	depth;
	/**
	 * Sized by the caller; mode 0 fills it only when it can hold every address found, while the
	 * Bluetooth listing stops at its length.
	 */
	public String[] addresses;
	/**
	 * Same size rule as addresses: mode 0 copies only when all devices fit, and the Bluetooth
	 * listing stops when either output array is full.
	 */
	public FoundDevice[] devices;
	/**
	 * Only element 0 is written, with the number of addresses found.
	 */
	public int[] counts;
	/**
	 * Written only on the early depth return or as the last step of run, so it is meaningful once
	 * run has returned.
	 */
	public int	result;
	//スレッド
	@Override
	public final void run() {
		// Every input field is read once into a local at the start, so changes to the fields while
		// the search runs are not seen.
		ScanContext scanContext = context;
		int  searchMode = mode;
		int  searchDepth = depth;
		String[] outAddresses = addresses;
		FoundDevice[] outDevices = devices;
		int[] outCounts = counts;
		//戻り値をセット
		int  result = 1101;
		//depth check（範囲外の場合は何もしない）
		if( (0<=searchDepth && searchDepth<=30)==false ){
			// Example: depth 31 or -1 stores 1101 and returns before any socket or thread is
			// created.
			this.result = result;
			return;
		}
		/**
		 * TCP/UDPおよびワイファイ
		 */
		if( searchMode == 0 ){
			// Mode 0 with depth 0 skips everything, so result stays 1101.
			if( searchDepth !=0 ){
				//コンテキスト確認
				if(scanContext.context==null) 					result = 1006;
				else{
					//ワイファイ確認
					WifiManager winfo = (WifiManager) scanContext.context.getSystemService(Context.WIFI_SERVICE);
					// The search goes on without Wi-Fi as long as some local IPv4 address exists;
					// only Wi-Fi off together with no address gives 1104.
					if( !winfo.isWifiEnabled() && InterfaceDiscovery.getLocalIpv4Addresses().length==0 )			
															result = 1104;
					else{
						//マルチキャストロックをセット！！
						WifiManager.MulticastLock multicastLock = 
								((WifiManager)scanContext.context.getApplicationContext()
										.getSystemService(Context.WIFI_SERVICE))
										.createMulticastLock("lock");
						// The lock is acquired only when the permission is granted, which is why
						// the release after teardown first checks isHeld.
						if(scanContext.context.getPackageManager().checkPermission(
								"android.permission.CHANGE_WIFI_MULTICAST_STATE",
								scanContext.context.getPackageName()) == PackageManager.
								PERMISSION_GRANTED)	multicastLock.acquire();
						/***************オーケストレーション********************/
						//TCP/UDP
						DeviceDiscovery dd = new DeviceDiscovery();
						//W-IP
						DiscoveryState ds = new DiscoveryState(scanContext.context);
						//SLP
						InterfaceDiscovery id = new InterfaceDiscovery();
						//時間指定
						dd.intervalSeconds = searchDepth;
						// The same depth value is used as seconds by all three discoverers: as
						// dd's and id's interval and as ds's timeout.
						ds.timeoutSeconds = searchDepth;
						id.intervalSeconds = searchDepth;
						//クリア
						dd.seenHosts.clear();
						// Both result lists are emptied so the merge at the end reports only this
						// run's hits.
						dd.devices.clear();
						//処理開始
						{
							//ソケットが用意できない場合も処理中チェックの対象とする
							int result1 = 0; 
							// opened1 drops to false when no local address exists or any socket
							// step throws; result1 then stays 0, so the wait loop below still
							// polls dd.isActive for this protocol.
							boolean opened1 = true;
							{
								try {
									// ソケットを初期化
									if (dd.sockets == null || dd.sockets[0] == null) {
										String[] address = ScanContext.localAddresses(DeviceDiscovery.getLocalIpv4Addresses());
										if( address.length == 0 ){
											// 接続先情報なし
											opened1 = false;
										}else{
											//ソケット数
											dd.sockets = new MulticastSocket[address.length];
											//ソケットコントロール
											{
												//初期化ポインタ
												int ptr_socket = 0;
												//ループ
												for( String address2 : address ){			
													try {
														// One socket per local address: binding port 22093
														// is tried first, and if that fails an unbound
														// socket is used, which Java binds to an ephemeral
														// port on its first send.
														dd.sockets[ptr_socket] = new MulticastSocket(22093);
													} catch (IOException ie) {
														dd.sockets[ptr_socket] = new MulticastSocket(null);
													}
													//アドレス再利用
													dd.sockets[ptr_socket].setReuseAddress(true);
													// ブロードキャスト
													dd.sockets[ptr_socket].setBroadcast(true);
													//タイムアウト200
													dd.sockets[ptr_socket].setSoTimeout(200);
													//申告IP
													dd.sockets[ptr_socket]
															.setInterface(InetAddress.getByName(address2));
													//ブロードキャストの送信アドレス設定
													String[] targetAddresses ={ScanContext.target("255.255.255.255")};
													// Each socket sends one one-byte packet to the
													// broadcast target on port 22093 during setup,
													// before any worker thread is started.
													byte[] sendMessage = new byte[1];
													{
														// 接続先情報
														InetSocketAddress sendAddress = new InetSocketAddress(targetAddresses[0], 22093);
														DatagramPacket packet = new DatagramPacket(sendMessage, 1, sendAddress);
														// ブロードキャスト
														dd.sockets[ptr_socket].send(packet);
													}
													 ptr_socket++;
												}
											}							
										}
									}
								} catch (Exception e2) { 
									// Any failure marks the whole protocol unopened even if some
									// sockets were already created; those stay in dd.sockets and
									// are closed in the teardown below.
									opened1 = false;
									Log.e("IF1_ET01","Socket:"+e2.getMessage()); 
								}
								//ソケットが用意できた場合のみスレッドを動作
								if( opened1 ){
									//前回分を閉じる
									dd.receiveEnabled = false;
									//スレッドを動作
									{
										// The receiver is started before the sender, with a 10 ms
										// pause in between, so it is already running when the
										// sender's traffic goes out.
										dd.receiverThread = new Thread( new DeviceWorker(dd,0/** 受信 **/));
										dd.receiveEnabled = true;
										dd.receiverThread.start();
									}
									//スリープ
									try {
										Thread.sleep(10);
									} catch (InterruptedException e2) {
										Log.e("IF1_ET01", e2.getMessage());
									}
									//送信を開始
									{
										dd.sendEnabled = false;
										dd.senderThread = new Thread( new DeviceWorker(dd,1/** 送信 **/));
										dd.sendEnabled = true;
										dd.senderThread.start();
									}
									//送信完了チェック
									for( dd.deadlineMillis = System.currentTimeMillis(); !dd.sent; ){
										try {
											Thread.sleep(100);
										} catch (InterruptedException e2) {
											Log.e("IF1_ET01", e2.getMessage());
										}
									}
									//送信ステータスを戻す
									result1 = dd.sendStatus;
									//送信ステータスが正常でない場合
									if( result1 != 0 ) 	dd.receiveEnabled = false;			
								}
							}//////////////////////////////////
							//クリア
							ds.seenAddresses.clear();
							ds.devices.clear();
							int result2 = 0; 
							// DiscoveryState follows the same steps as the first protocol, with
							// these differences: port 7303, addresses from getAllIpv4Addresses,
							// and only unbound sockets, with no fixed port tried.
							boolean opened2 = true;
							{
								{
									try {
										// ソケットを初期化
										if (ds.sockets == null || ds.sockets[0] == null) {
											String[] address = ScanContext.localAddresses(DiscoveryState.getAllIpv4Addresses());		
											if( address.length == 0 ){
												// 接続先情報なし
												opened2 = false;
											}else{
												//ソケット数
												ds.sockets = new MulticastSocket[address.length];
												//ソケットコントロール
												{
													//初期化ポインタ
													int ptr_socket = 0;
													//ループ
													for( String address2 : address ){				
														ds.sockets[ptr_socket] = new MulticastSocket(null);
														//アドレス再利用
														ds.sockets[ptr_socket].setReuseAddress(true);
														// ブロードキャスト
														ds.sockets[ptr_socket].setBroadcast(true);
														//タイムアウト200
														ds.sockets[ptr_socket].setSoTimeout(200);
														//申告IP
														ds.sockets[ptr_socket].setInterface(InetAddress.getByName(address2));
														//ブロードキャストの送信アドレス設定
														String[] targetAddresses ={ScanContext.target("255.255.255.255")};
														byte[] sendMessage = new byte[1];
														{
															// 接続先情報
															InetSocketAddress sendAddress = new InetSocketAddress(targetAddresses[0], 7303);
															DatagramPacket packet = new DatagramPacket(sendMessage, 1, sendAddress);
															// ブロードキャスト
															ds.sockets[ptr_socket].send(packet);
														}
														 ptr_socket++;
													}
												}							
											}
										}
									} catch (Exception e2) { 
										opened2 = false;
										Log.e("IF1_WF01","Socket:"+e2.getMessage());
									}
									//ソケットが用意できた場合のみスレッドを動作
									if( opened2 ){
										//前回分を閉じる
										ds.receiveRequested = false;
										//スレッドを動作
										{
											ds.receiveThread = new Thread( new DiscoveryTask(ds,0/** 受信 **/));
											ds.receiveRequested = true;
											ds.receiveThread.start();
										}
										//スリープ
										try {
											Thread.sleep(10);
										} catch (InterruptedException e2) {
											Log.e("IF1_WF01", e2.getMessage());
										}
										//送信を開始
										{
											ds.sendRequested = false;
											ds.sendThread = new Thread( new DiscoveryTask(ds,1/** 送信 **/));
											ds.sendRequested = true;
											ds.sendThread.start();
										}	
										//送信完了チェック
										for( ds.lastActivityTime = System.currentTimeMillis(); !ds.sent; ){
											try {
												Thread.sleep(100);
											} catch (InterruptedException e2) {
												Log.e("IF1_WF01", e2.getMessage());
											}
										}
										//送信ステータスを戻す
										result2 = ds.sendStatus;
										//送信ステータスが正常でない場合
										if( result2 != 0 ) 	ds.receiveRequested  = false;			
									}   //処理実施（ソケットあり）
								}
							}////////////////////////////////////////
							//クリア
							id.seenHosts.clear();
							id.devices.clear();
							int result3 = 0; 
							boolean opened3 = true;
							{
								{
									try {
										// ソケットを初期化
										if (id.sockets == null || id.sockets[0] == null) {
											String[] address = ScanContext.localAddresses(InterfaceDiscovery.getLocalIpv4Addresses());
											if( address.length == 0 ){
												// 接続先情報なし
												opened3 = false;
											}else{
												//ソケット数
												id.sockets = new MulticastSocket[address.length];
												//ソケットコントロール
												{
													//初期化ポインタ
													int ptr_socket = 0;
													//ループ
													for( String address2 : address ){				
														id.sockets[ptr_socket] = new MulticastSocket(null);
														//アドレス再利用
														id.sockets[ptr_socket].setReuseAddress(true);
														// ブロードキャスト
														id.sockets[ptr_socket].setBroadcast(true);
														//タイムアウト100
														id.sockets[ptr_socket].setSoTimeout(100);
														//申告IP
														id.sockets[ptr_socket]
																.setInterface(InetAddress.getByName(address2));
														//マルチキャストの送信アドレス設定
														String[] targetAddresses ={ScanContext.target("224.0.1.22")};
														byte[] sendMessage = new byte[1];
														{
															// 接続先情報
															InetSocketAddress sendAddress = new InetSocketAddress(targetAddresses[0], 427);
															DatagramPacket packet = new DatagramPacket(sendMessage, 1, sendAddress);
															// マルチキャスト
															id.sockets[ptr_socket].send(packet);
														}
														 ptr_socket++;
													}
												}							
											}
										}
									} catch (Exception e2) { 
										opened3 = false;
										Log.e("IF1_ES01","Socket:"+e2.getMessage()); 
									}
									//ソケットが用意できた場合のみスレッドを動作
									if( opened3 ){
										//前回分を閉じる
										id.receiveEnabled = false;
										//スレッドを動作
										{
											id.receiverThread = new Thread( new InterfaceWorker(id,0/** 受信 **/));
											id.receiveEnabled = true;
											id.receiverThread.start();
										}
										//スリープ
										try {
											Thread.sleep(10);
										} catch (InterruptedException e2) {
											Log.e("IF1_ES01", e2.getMessage());
										}
										//送信を開始
										{
											id.sendEnabled = false;
											id.senderThread = new Thread( new InterfaceWorker(id,1/** 送信 **/));
											id.sendEnabled = true;
											id.senderThread.start();
										}
										//送信完了チェック
										for( id.deadlineMillis = System.currentTimeMillis(); !id.sent; ){
											try {
												Thread.sleep(100);
											} catch (InterruptedException e2) {
												Log.e("IF1_ES01", e2.getMessage());
											}
										}
										//送信ステータスを戻す
										result3 = id.sendStatus;
										//送信ステータスが正常でない場合
										if( result3 != 0 ) 	id.receiveEnabled = false;			
									}   //処理実施
								}//送信判定	
							}///////////////////////////////////////////
							//処理中チェック(ステータス付与)
							{
								// Each flag starts true for a protocol whose send status was 0 or
								// that never opened, and turns false once that discoverer's
								// isActive returns false; checks run every 300 ms until all three
								// are false. Example: a result2 of 5 makes cond2 false at once, so
								// only dd and id are awaited.
								for( boolean cond1 = (result1 == 0 ), cond2=(result2 == 0 ), cond3=(result3 == 0 ); cond1 | cond2 | cond3  ;){
									try {
										Thread.sleep(300);
									} catch (InterruptedException e2) {
										// 割り込みは無視する
									}
									////////////////////
									if( cond1 && dd.isActive() == false ) cond1 = false;
									if( cond2 && ds.isActive() == false ) cond2 = false;
									if( cond3 && id.isActive() == false ) cond3 = false;
								}
							}
							//一時スレッドをクリア
							{
								// Teardown clears the send flag and joins the sender for up to 2
								// s, then does the same for the receiver; the running flags are
								// cleared in finally even when a join is interrupted or times out.
								// The sockets are closed only after both threads are handled.
								if (dd.senderThread != null) {
									try {
										dd.sendEnabled = false;
										dd.senderThread.join(2000);
									} catch (InterruptedException e2) {
										Log.e("IF1_ET01",
												"m_sendThred.join()" + e2.getMessage());
									} finally {
										dd.senderRunning = false;
									}
								}
								if (dd.receiverThread != null) {
									try {
										dd.receiveEnabled = false;
										dd.receiverThread.join(2000);
									} catch (InterruptedException e2) {
										Log.e("IF1_ET01", "m_recvThred.join():" + e2.getMessage());
									} finally {
										dd.receiverRunning = false;
									}
								}
								// 接続を閉じる
								if (dd.sockets != null) {
									for( DatagramSocket sock : dd.sockets ){
										if (sock != null ) 	sock.close();
									}
								}
								dd.sockets = null;
							}
							/////////////////////////////////////
							{
								if (ds.sendThread != null) {
									try {
										ds.sendRequested = false;
										ds.sendThread.join(2000);
									} catch (InterruptedException e2) {
										Log.e("IF1_WF01",
												"m_sendThred.join()" + e2.getMessage());
									} finally {
										ds.sending = false;
									}
								}
								if (ds.receiveThread != null) {
									try {
										ds.receiveRequested = false;
										ds.receiveThread.join(2000);
									} catch (InterruptedException e2) {
										Log.e("IF1_WF01", "m_recvThred.join():" + e2.getMessage());
									} finally {
										ds.receiving = false;
									}
								}
								// 接続を閉じる
								if (ds.sockets != null) {
									for( DatagramSocket sock : ds.sockets ){
										if (sock != null ) sock.close();
									}
								}
								ds.sockets = null;
							}
							/////////////////////////////////////
							{
								// InterfaceDiscovery is joined the same way but is finished
								// through id.reset() instead of the explicit close loop used for
								// dd and ds.
								if (id.senderThread != null) {
									try {
										id.sendEnabled = false;
										id.senderThread.join(2000);
									} catch (InterruptedException e2) {
										Log.e("IF1_ES01",
												"m_sendThred.join()" + e2.getMessage());
									} finally {
										id.senderRunning = false;
									}
								}
								if (id.receiverThread != null) {
									try {
										id.receiveEnabled = false;
										id.receiverThread.join(2000);
									} catch (InterruptedException e2) {
										Log.e("IF1_ES01", "m_recvThred.join():" + e2.getMessage());
									} finally {
										id.receiverRunning = false;
									}
								}
								//終了処理
								id.reset();
							}
							//ロック解除
							if( multicastLock.isHeld() )  multicastLock.release();
							//////////// ステータス＆タイムアウト
							int[] status1 = new int[]{2000};
							// Each status ends as 0 if its protocol found hosts, as 1500 if it
							// found none with send and receive statuses both 0, and as 2000
							// otherwise. Example: 1500, 2000 and 1500 give result 1104, three
							// 1500s give 1106, and any 0 gives 0.
							int[] status2 = new int[]{2000};
							int[] status3 = new int[]{2000};
							//////////////////////////////////////
							status1[0] = 0;
							{
								//結果を詰めて戻す
								String[] address1 =null;
								// An empty or null list becomes an empty array, so the length sums
								// below remain valid.
								ArrayList<String> list1 = dd.seenHosts;
								if( list1!=null && list1.size() != 0  )  address1 = list1.toArray(new String[] {});
								else{
									//タイムアウト or エラーコード指定
									if( dd.sendStatus == 0 && dd.receiveStatus == 0 )  status1[0] = 1500;
									else  status1[0] = 2000;
									address1 = new String[] {};								
								}
								/////////////////////////////////////
								status2[0] = 0;
								String[] address2 =null;
								ArrayList<String> list2 = ds.seenAddresses;
								if( list2!=null && list2.size() != 0  )  address2 = list2.toArray(new String[] {});
								else{
									//タイムアウト or エラーコード指定
									if( ds.sendStatus == 0 && ds.receiveStatus == 0 )	status2[0] = 1500;
									else status2[0] = 2000;
									address2 = new String[] {};								
								}
								/////////////////////////////////////
								status3[0] = 0;
								String[] address3 =null;
								ArrayList<String> list3 = id.seenHosts;
								if( list3!=null && list3.size() != 0  )  address3 = list3.toArray(new String[] {});
								else{
									//タイムアウト or エラーコード指定
									if( id.sendStatus == 0 && id.receiveStatus == 0 )	status3[0] = 1500;
									else status3[0] = 2000;
									address3 = new String[] {};								
								}
								// Addresses are laid out dd, then ds, then id. Example: 2, 1 and 0
								// hosts put dd's at [0] and [1] and ds's at [2], with counts[0] =
								// 3. A shorter array gets nothing copied, yet counts[0] still
								// receives the total.
								if( outAddresses.length >= (address1.length + address2.length + address3.length) ){
									System.arraycopy(address1, 0, outAddresses ,0 , address1.length );
									System.arraycopy(address2, 0, outAddresses ,address1.length , address2.length );
									System.arraycopy(address3, 0, outAddresses ,address1.length + address2.length , address3.length );
								}
								outCounts[0] = address1.length + address2.length + address3.length;								
							}
							//////////////////////////////////////
							int[] status4 = new int[]{0};
							{
								//結果を詰めて戻す
								DeviceInfo[] obj1 =null;
								// dd.devices becomes the first block of the device output, or an
								// empty array when nothing was found.
								ArrayList<DeviceInfo> list1 = dd.devices;
								if( list1!=null && list1.size() != 0  )  obj1 = list1.toArray(new DeviceInfo[] {});
								else{
									//タイムアウト or エラーコード指定
									if( dd.sendStatus == 0 && dd.receiveStatus == 0 )  status4[0] = 1500;
									else status4[0] = 2000;
									obj1 = new DeviceInfo[] {};								
								}
								/////////////////////////////////////
								int[] status5 = new int[]{0};
								WipDeviceInfo[] obj2 =null;
								ArrayList<WipDeviceInfo> list2 = ds.devices;
								if( list2!=null && list2.size() != 0  )  obj2 = list2.toArray(new WipDeviceInfo[] {});
								else{
									//タイムアウト or エラーコード指定
									if( ds.sendStatus == 0 && ds.receiveStatus == 0 )	status5[0] = 1500;
									else status5[0] = 2000;
									obj2 = new WipDeviceInfo[] {};								
								}
								/////////////////////////////////////
								int[] status6 = new int[]{0};
								SlpNode[] obj3 =null;
								ArrayList<SlpNode> list3 = id.devices;
								if( list3!=null && list3.size() != 0  ) obj3 = list3.toArray(new SlpNode[] {});
								else{
									//タイムアウト or エラーコード指定
									if( id.sendStatus == 0 && id.receiveStatus == 0 )	status6[0] = 1500;
									else status6[0] = 2000;
									obj3 = new SlpNode[] {};								
								}
								FoundDevice[] obj11 = new FoundDevice[] {};
								if( obj1 != null && obj1.length > 0 ){
									obj11 = new FoundDevice[obj1.length];
									for( int ii = 0 ; ii < obj1.length ; ii++ ){
										obj11[ii] = new FoundDevice();
										// Fields are shifted on purpose into FoundDevice: the
										// device address goes into kind, the MAC address into
										// address and the type into name.
										obj11[ii].kind = obj1[ii].address;
										obj11[ii].address = obj1[ii].macAddress;
										obj11[ii].name = obj1[ii].deviceType;
									}
								}
								FoundDevice[] obj12 = new FoundDevice[] {};
								if( obj2 != null && obj2.length > 0 ){
									obj12 = new FoundDevice[obj2.length];
									for( int ii = 0 ; ii < obj2.length ; ii++ ){
										obj12[ii] = new FoundDevice();
										// W-IP devices use the same shifted layout: address into
										// kind, hardware address into address, device name into
										// name.
										obj12[ii].kind = obj2[ii].address;
										obj12[ii].address = obj2[ii].hardwareAddress;
										obj12[ii].name = obj2[ii].deviceName;
									}
								}
								FoundDevice[] obj13;
								// InterfaceDiscovery nodes are converted by ScanContext.convert
								// and placed last.
								obj13 = ScanContext.convert(obj3);
								// As with addresses, the device array is filled only when it can
								// hold all three blocks, and no separate device count is reported.
								if( outDevices.length >= (obj11.length + obj12.length + obj13.length) ){
									System.arraycopy(obj11, 0, outDevices ,0 , obj11.length );
									System.arraycopy(obj12, 0, outDevices , obj11.length , obj12.length );
									System.arraycopy(obj13, 0, outDevices , obj11.length + obj12.length , obj13.length );
								}
							}
							/////////////////////////////////////
							//いずれかで見つかった場合は正常
							if( status1[0] == 0 || status2[0] == 0 || status3[0] == 0 )
									result =0;
							else if( status1[0] == 1500 && status2[0] == 1500 && status3[0] == 1500 )
									result =1106;
							else 
									result =1104;
						}		
					}
				}
			}
		}
		/**
		 * Bluetooth
		 */
		else if( searchMode == 1 || searchMode ==2 ){
			//探索時間指定ありの場合
			if( searchDepth!=0 )  result = scanContext.scan_LowLatency( searchDepth ,outAddresses, outDevices
					,outCounts);	
			else{
				//コンテキスト確認
				if(scanContext.context==null) 					result = 1006;
				else{
					/**
					 * ブルートゥースチェック 
					 */
					//インスタンス作成
					new BluetoothScanner(scanContext.context);
					//判定
					int[] bluetoothStatus = new int[]{0};
					// Depth 0 lists only already bonded devices and does no scan.
					BluetoothDevice[] objBT;
					BluetoothAdapter adapter = null;
					//ルーパーがない場合のみ準備し、アダプタを取得する
					if( Looper.myLooper() == null ){
						// Looper.prepare runs only on a thread without a looper; a
						// RuntimeException from it is printed and the listing continues.
						try {
							Looper.prepare();
						} catch (RuntimeException re) {
							re.printStackTrace();
						}
					}
					adapter = BluetoothAdapter.getDefaultAdapter();
					/////////////////////////////////////////////////				
					//配列に格納し、名前を取得する
					{
						// No adapter gives 1504 and then result 1008, and a disabled adapter gives
						// 1505 and result 1007. An enabled adapter with nothing left after
						// filterByOui gives 1500, which falls through to the listing and ends as
						// 1106.
						if( adapter == null  ){
							bluetoothStatus[0] = 1504 ;
							objBT = new BluetoothDevice[] {};
						}
						else if( adapter.isEnabled() ){
							Set<BluetoothDevice> bondedDevices = 
									adapter.getBondedDevices() ;
							//配列に格納し、名前を取得する
							objBT = bondedDevices.toArray(new BluetoothDevice[] {});
							//フィルタリング
							objBT  = BluetoothScanner.filterByOui(objBT);
							//見つからない場合
							if( objBT.length == 0 ) bluetoothStatus[0] = 1500;
						}
						else{
							bluetoothStatus[0] = 1505 ;
							objBT = new BluetoothDevice[] {};
						}
					}	
					/////////////////////////////////////////////////					
					if(bluetoothStatus[0] == 1505)  result = 1007;
					else if(bluetoothStatus[0] == 1504)    result = 1008;
					/////////////////////////////////
					else{
						/////////////////////////////////////////////
						int ii = 0;
						// Each device fills the same index in both output arrays; kind is left
						// empty and its Bluetooth address goes into outAddresses and into address.
						for( BluetoothDevice obj  : objBT ){	
							// As many bonded devices as the output arrays can hold are listed.
							if( ii >= outAddresses.length || ii >= outDevices.length )  break;
							outAddresses[ii] = obj.getAddress();
							outDevices[ii] = new FoundDevice();
							outDevices[ii].kind = "";
							outDevices[ii].address = obj.getAddress();
							outDevices[ii].name = obj.getName();
							//パラメータ取得（結果は使用しない）
							obj.getAddress();
							obj.getName();
							obj.getBondState();
							obj.getBluetoothClass().describeContents();
							obj.getBluetoothClass().getDeviceClass();
							obj.getBluetoothClass().getMajorDeviceClass();
							obj.getBluetoothClass().hashCode();
							ii++;
						}
						// counts[0] is the number actually written, which can be lower than the
						// number of bonded devices when the arrays are short.
						outCounts[0] = ii;
						if( ii > 0 )	result = 0;
						else result = 1106;					
					}
				}
			}
		}
		// 戻り値をセット
		this.result = result;		
	}
}
