/*
 * Runs as a bound Android service that keeps several BLE GATT connections, one ConnectDevice entry
 * per MAC address in mCnntDevices, and also plays local music and drives recording. Callers bind
 * through LocalBinder, call initialize() once, then connect(mac). GATT callbacks update the
 * entry's state and report connection, discovered services, RSSI and read data to the UI as local
 * broadcasts. After discovery, enableTXNotification and writeRXCharacteristic use the UART
 * service's TX and RX characteristics. Music search runs on a worker thread, MediaPlayer playback
 * feeds FFT magnitudes into three colour averages, and recording polls amplitude every 50 ms; both
 * send colours through BtMsgHandler only when DeviceManager reports a connected device.
 */
package com.welvovik.smartled2.service;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnPreparedListener;
import android.media.MediaRecorder;
import android.media.audiofx.Visualizer;
import android.net.Uri;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.welvovik.smartled2.bt.BtMsgHandler;
import com.welvovik.smartled2.device.DeviceManager;
import com.welvovik.smartled2.music.MusicManager;
import com.welvovik.smartled2.record.RecordHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

public class BtUartService extends Service {

	/**
	 * Created in onCreate, so it is non-null for the rest of the service's life; startRecord,
	 * stopRecord and onDestroy all rely on that.
	 */
	private RecordHelper mRecorder;
	
	private final static String TAG = BtUartService.class.getSimpleName();

	/**
	 * Local broadcast actions for the UI; the disconnected, services-discovered, RSSI and
	 * unsupported-UART intents carry the device address in a "mac" extra, while
	 * ACTION_GATT_CONNECTED carries none.
	 */
	public final static String ACTION_GATT_CONNECTED           = "com.nordicsemi.nrfUART.ACTION_GATT_CONNECTED";
	public final static String ACTION_GATT_DISCONNECTED        = "com.nordicsemi.nrfUART.ACTION_GATT_DISCONNECTED";  //判定是哪个设备断开 -- 判定条件：mac
	public final static String ACTION_GATT_SERVICES_DISCOVERED = "com.nordicsemi.nrfUART.ACTION_GATT_SERVICES_DISCOVERED";   //判定是哪个设备改变 -- 判定条件：mac
	public final static String ACTION_GATT_READ_RSSI           = "com.nordicsemi.nrfUART.ACTION_GATT_READ_RSSI";  //判定是哪个设备改变 -- 判定条件：mac
	public final static String ACTION_DATA_AVAILABLE           = "com.nordicsemi.nrfUART.ACTION_DATA_AVAILABLE";
	/**
	 * Holds a byte[] characteristic value for ACTION_DATA_AVAILABLE but an int RSSI for
	 * ACTION_GATT_READ_RSSI, so receivers must read it according to the action.
	 */
	public final static String EXTRA_DATA                      = "com.nordicsemi.nrfUART.EXTRA_DATA";
	public final static String DEVICE_DOES_NOT_SUPPORT_UART    = "com.nordicsemi.nrfUART.DEVICE_DOES_NOT_SUPPORT_UART";
	
	public static final UUID TX_POWER_UUID     = UUID.fromString("00001804-0000-1000-8000-00805f9b34fb");
	public static final UUID TX_POWER_LEVEL_UUID = UUID.fromString("00002a07-0000-1000-8000-00805f9b34fb");
	/**
	 * Client characteristic configuration descriptor, written with ENABLE_NOTIFICATION_VALUE in
	 * enableTXNotification to turn on TX notifications.
	 */
	public static final UUID CCCD  = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
	public static final UUID FIRMWARE_REVISON_UUID = UUID.fromString("00002a26-0000-1000-8000-00805f9b34fb");
	public static final UUID DIS_UUID          = UUID.fromString("0000180a-0000-1000-8000-00805f9b34fb");
	/**
	 * UART service: writes go to RX_CHAR_UUID, while notifications and read data come from
	 * TX_CHAR_UUID.
	 */
	public static final UUID RX_SERVICE_UUID   = UUID.fromString("6e400001-b5a3-f393-e0a9-e50e24dcca9e");
	public static final UUID RX_CHAR_UUID      = UUID.fromString("6e400002-b5a3-f393-e0a9-e50e24dcca9e");
	public static final UUID TX_CHAR_UUID      = UUID.fromString("6e400003-b5a3-f393-e0a9-e50e24dcca9e");

	/**
	 * Per-device states kept in ConnectDevice.cnntState; this service sets them itself rather than
	 * copying BluetoothProfile values.
	 */
	private static final int STATE_DISCONNECTED = 0;
	private static final int STATE_CONNECTING   = 1;
	private static final int STATE_CONNECTED    = 2;
	
	/**
	 * One tracked connection: the address it was opened for, its gatt, and the state set by
	 * connect and onConnectionStateChange.
	 */
	private class ConnectDevice{
		String mac;
		BluetoothGatt gatt;
		int cnntState;
		
		boolean isConnected(){	return cnntState == STATE_CONNECTED;};
		boolean isConnecting(){	return cnntState == STATE_CONNECTING;};
		
		/**
		 * Only starts an RSSI read; the value arrives in onReadRemoteRssi and reaches the UI as
		 * ACTION_GATT_READ_RSSI.
		 */
		void getRssi(){
			if (gatt != null) {
				gatt.readRemoteRssi();
	        }
		};
	}
	
	/**
	 * Connection table searched by address; connect adds at most one entry per mac, and only close
	 * and closeAllDevice remove entries, so a disconnected device stays listed until closed.
	 */
	private ArrayList<ConnectDevice> mCnntDevices = new ArrayList<ConnectDevice>();
	
	//--------------辅助函数-------------------------------------------------------------------------------------------------------
	
	//由蓝牙设备的mac从连接列表connectdevice中找到该设备，找到则返回该设备，否则返回null
	private ConnectDevice getCnntDev(String mac){
	    // Linear search by exact string match; mac must be non-null because it is the receiver of
	    // equals, and every miss logs an error, including misses from isConnected or isConnecting
	    // probes.
	    Iterator<ConnectDevice> itrCnntDev = mCnntDevices.iterator();
	    while(itrCnntDev.hasNext()){
	    	ConnectDevice cnntDev = itrCnntDev.next();
	    	if(mac.equals(cnntDev.mac)){
	    		return cnntDev;
	    	}
	    }
	    Log.e(TAG, "******** Error: getCnntDev()    " + mac + " doesn't match any device ********");
    	return null;
	};
	
	//将该设备从连接对象列表中删除
	private void removeCnntDev(ConnectDevice dev){
		mCnntDevices.remove(dev);
		return;
	};
	
	/**
	 * False both for an unknown mac and for an entry that is connecting or disconnected.
	 */
	public boolean isConnected(String mac){
		ConnectDevice cnntDev = getCnntDev(mac);
		return cnntDev != null ? cnntDev.isConnected() : false;		
	};
	
	public boolean isConnecting(String mac){
		ConnectDevice cnntDev = getCnntDev(mac);
		return cnntDev != null ? cnntDev.isConnecting() : false;
	};
	
	/**
	 * Does nothing for an unknown mac; otherwise the result arrives later through the RSSI
	 * broadcast.
	 */
	public void getConectedDeviceRssi(String mac) {
		ConnectDevice cnntDev = getCnntDev(mac);
		if(cnntDev != null){
			cnntDev.getRssi();
		}
	};
	
	//-------------android底层调用------------------------------------------------------------------------------------------------
	
	// 向界面发送只带action的广播
	private void broadcastUpdate(final String action) {
		final Intent intent = new Intent(action);
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	};
	
	// 向界面发送广播
	private void broadcastUpdate(final Intent intent) {
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	};
	
    // 向界面发送数据的广播
	private void broadcastUpdate(final String action, final BluetoothGattCharacteristic characteristic) {
		final Intent intent = new Intent(action);
		// Only the TX characteristic's value is attached; any other characteristic produces the
		// action with no EXTRA_DATA.
		if (TX_CHAR_UUID.equals(characteristic.getUuid())) {
			intent.putExtra(EXTRA_DATA, characteristic.getValue());
		}
		
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	};

//-------------------主函数--------------------------------------------------------------------------------------------------------------------------
	
	// 蓝牙管理器
	private BluetoothManager mBluetoothManager;
	// 蓝牙适配器
	private BluetoothAdapter mBluetoothAdapter;
	//搜索音乐的任务
	private SearchMusicRunnable mSearchMusicRunnable;
	/**
	 * Broadcast by the latest music search once MusicManager has loaded the list.
	 */
	public static final String SEARCH_MUSIC_FINISH = "com.welvovik.smartled2.SEARCH_MUSIC_FINISH";
	//音频可视化
	private Visualizer mVisualizer;

	
	/**
	 * GATT回调：连接状态变化、rssi读取、服务发现与特征数据
	 */      
	private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
		@Override
		public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
			// The address picks the entry, since one callback object serves every gatt opened by
			// connect.
			String mac = gatt.getDevice().getAddress();
			
			Log.i(TAG, "onConnectionStateChange()    mac = " + mac + "    newState = " + newState);

			ConnectDevice cnntDev = getCnntDev(mac);
			if(cnntDev == null){
				Log.e(TAG, "******** Error: onConnectionStateChange() doesn't match any device ********");
			}else{
				// Only the connected and disconnected states are handled; other newState values
				// change nothing and send nothing.
				if (newState == BluetoothProfile.STATE_CONNECTED) {
					cnntDev.cnntState = STATE_CONNECTED;
					broadcastUpdate(ACTION_GATT_CONNECTED);
					Log.i(TAG, "Connected to GATT server.");
					// Discovery starts right after connecting and its boolean result is only
					// logged; success is reported later by onServicesDiscovered, which is when the
					// UART characteristics become usable.
					Log.i(TAG, "Attempting to start service discovery:" + cnntDev.gatt.discoverServices());
				} else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
					Log.i(TAG, "" +mac + " Disconnected from GATT server.");
					
					Intent intent = new Intent(ACTION_GATT_DISCONNECTED);
					intent.putExtra("mac", mac);
					// The entry is marked disconnected before the broadcast, so receivers of
					// ACTION_GATT_DISCONNECTED already see isConnected(mac) as false; close(mac)
					// then closes its gatt and removes it.
					cnntDev.cnntState = STATE_DISCONNECTED;
					broadcastUpdate(intent);
				}
			}	
		}

		
		// Overrides the callback without the annotation; status is not examined, and the RSSI goes
		// out as an int under EXTRA_DATA together with the mac.
		public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
			String mac = gatt.getDevice().getAddress();
			
			Log.i(TAG, "onReadRemoteRssi()    mac = " + mac + "    rssi = " + rssi);
			
			Intent intent = new Intent(ACTION_GATT_READ_RSSI);
			intent.putExtra(EXTRA_DATA, rssi);
			intent.putExtra("mac", mac);
			
			broadcastUpdate(intent);
		}

		
		// 发现新的GATT服务
		@Override
		public void onServicesDiscovered(BluetoothGatt gatt, int status) {
			String mac = gatt.getDevice().getAddress();
			
			// Only a successful discovery is broadcast; a failure is just logged, so the UI gets
			// no services-discovered event for that device.
			if (status == BluetoothGatt.GATT_SUCCESS) {
				Log.i(TAG, "onServicesDiscovered()    mac = " + mac);
				Intent intent = new Intent(ACTION_GATT_SERVICES_DISCOVERED);
				intent.putExtra("mac", mac);
				broadcastUpdate(intent);
			} else {
				Log.e(TAG, "onServicesDiscovered()    mac = " + mac + "    status = " + status);
			}
		}

		
		// 读取操作后发法反应
		@Override
		public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
			if (status == BluetoothGatt.GATT_SUCCESS) {
				broadcastUpdate(ACTION_DATA_AVAILABLE, characteristic);
			}
		}

		// 数据接收
		@Override
		public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
			// Notified TX data is only logged here, not broadcast; only explicit reads through
			// readCharacteristic reach the UI as ACTION_DATA_AVAILABLE.
			if (TX_CHAR_UUID.equals(characteristic.getUuid())) {
				Log.i(TAG, String.format("Received TX: %s", Arrays.toString(characteristic.getValue())) );
			}
		}
		
	};

	
	//活动界面绑定服务用的Binder
	public class LocalBinder extends Binder {
		public BtUartService getService() {
			return BtUartService.this;
		}
	};

	private final IBinder mBinder = new LocalBinder();
	
	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	};

	
	// 断开连接并关闭代理
	@Override
	public void onDestroy() {
		// Releases every gatt and empties the table before freeing the media player and the
		// visualizer.
		closeAllDevice();
		if (mediaPlayer != null) {
			mediaPlayer.stop();
			mediaPlayer.release();
		}
		if (mVisualizer != null) {
			mVisualizer.release();
		}
		
		// stopSampling removes the pending 50 ms callback so showVol stops polling once the
		// recorder is stopped.
		if (mRecorder != null) {
			mRecorder.stop();
			stopSampling();
		}
	};

	// 在不使用这个服务时解除绑定
	@Override
	public boolean onUnbind(Intent intent) {
		return super.onUnbind(intent);
	};
	
	@Override
    public void onCreate() {
        super.onCreate();
        mRecorder = new RecordHelper();
    }

    /**
	 * 初始化蓝牙服务( 本函数一个服务只要被执行一次)
	 */
	public boolean initialize() {
		if (mBluetoothManager == null) {
			// 获得蓝牙管理器
			mBluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
			if (mBluetoothManager == null) {
				Log.e(TAG, "Unable to initialize BluetoothManager.");
				return false;
			}
		}

		// 获得蓝牙适配器
		mBluetoothAdapter = mBluetoothManager.getAdapter();
		if (mBluetoothAdapter == null) {
			Log.e(TAG, "Unable to obtain a BluetoothAdapter.");
			return false;
		}

		return true;
	};

	/**
	 * 连接到一个目标蓝牙设备
	 * 
	 * @param 蓝牙设备地址
	 * @return true 已发起连接 false 无法发起连接
	 */
	public boolean connect(String mac) {
			
			// Fails without touching the table until initialize has set the adapter.
			if (mBluetoothAdapter == null || mac == null) {
				Log.e(TAG,
					"BluetoothAdapter not initialized or unspecified address.");
				return false;
			}
			
			//如果缓存中有要连接的设备的gatt，则使用原来的连接，否则创建新连接	
			Iterator<ConnectDevice> iterDev = mCnntDevices.iterator();
			while(iterDev.hasNext()){
				ConnectDevice dev = iterDev.next();
				if(mac.equals(dev.mac)){
					Log.i(TAG, "Trying to use an existing mBluetoothGatt for connection.");
					if (dev.gatt.connect()) {
						dev.cnntState = STATE_CONNECTING;
						return true;
					} else {
						return false;
					}
				}
			}
			
			//寻找对应的远程蓝牙设备
			final BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(mac);
			if (device == null) {
				Log.e(TAG, "Device not found.  Unable to connect.");
				return false;
			}
			
			//创建一个连接(角色是client请求连接ServiceGatt参数是BtUartService.this)
			BluetoothGatt gatt = device.connectGatt(this, false, mGattCallback);
			
			if(gatt != null){
				Log.i(TAG, "Trying to create a new connection.");
				ConnectDevice cd = new ConnectDevice();
				cd.gatt = gatt;
				cd.mac = mac;
				cd.cnntState = STATE_CONNECTING; // the state changes to
													// STATE_CONNECTED after
													// real connection
				mCnntDevices.add(cd);
				return true;				
			}
			else{
				Log.e(TAG,"connectGatt()    gatt == null");
				return false;
			}
	};

	/**
	 * 断开一个蓝牙设备的连接
	 * 
	 * @参数地址 mac
	 */
	public void disconnect(String mac) {
		Log.i(TAG, "disconnect()    mac = " + mac);
		
		ConnectDevice cnntDev = getCnntDev(mac);
		if(cnntDev != null){
			// Only asks the gatt to disconnect; the entry stays in the table, is marked
			// disconnected when the callback arrives, and can be reused by connect until close
			// removes it.
			cnntDev.gatt.disconnect();
		}
		
			return;
	};

	
	/**
	 * 关闭一个蓝牙设备的gatt并从连接列表中删除
	 * 
	 * @参数地址 mac
	 */
	public void close(String mac) {
		Log.i(TAG, "close()    mac = " + mac);
		
		ConnectDevice cnntDev = getCnntDev(mac);
		if(cnntDev != null){
			// The gatt is closed and its entry removed together, so a later connect for this mac
			// builds a new gatt and entry.
			cnntDev.gatt.close();
			removeCnntDev(cnntDev);
		}
		
		return;
	};
	
	/**
	 * 关闭所有蓝牙设备的gatt并清空连接列表
	 */
	public void closeAllDevice() {
		Log.i(TAG, "closeAllDevice()");
		
		// Closes each gatt without a prior disconnect, then clears the table in one step.
		Iterator<ConnectDevice> itrDev = mCnntDevices.iterator();
		while(itrDev.hasNext()){
			itrDev.next().gatt.close();
		}
		mCnntDevices.clear();
	};

	/**
	 * 读取一个characteristic
	 * 
	 * @parammac 远程设备地址
	 * @param characteristic
	 *            读取的特征
	 * @return callback onCharacteristicRead（）
	 */
	public void readCharacteristic(String mac, BluetoothGattCharacteristic characteristic) {
		Log.i(TAG, "readCharacteristic()    mac = " + mac);
		
		// Needs initialize to have run; the result returns through onCharacteristicRead as
		// ACTION_DATA_AVAILABLE, with data attached only for the TX characteristic.
		if (mBluetoothAdapter == null) {
			Log.e(TAG, "BluetoothAdapter not initialized");
			return;
		}
		
		ConnectDevice cnntDev = getCnntDev(mac);
		if(cnntDev != null){
			cnntDev.gatt.readCharacteristic(characteristic);
		}
		
	};

	
	/**
	 * 打开TX characteristic的通知
	 * 
	 * @parammac远程设备地址
	 * 
	 * @返回 回调onCharacteristicChanged（）
	 */
	public void enableTXNotification(String mac){
		Log.i(TAG, "enableTXNotification()    mac = " + mac);

			ConnectDevice cnntDev = getCnntDev(mac);
			if(cnntDev != null){
		     	// Needs discovered services; before onServicesDiscovered the lookup finds nothing
		     	// and the device is reported as not supporting UART.
		     	BluetoothGattService RxService = cnntDev.gatt.getService(RX_SERVICE_UUID);
		    	if (RxService == null) {
		    	    Log.e(TAG, "Rx service not found!");
		    		Intent intent = new Intent(DEVICE_DOES_NOT_SUPPORT_UART);
		    		intent.putExtra("mac", mac);
		    		broadcastUpdate(intent);
		    	    return;
		    	}
		    	
		    	BluetoothGattCharacteristic TxChar = RxService.getCharacteristic(TX_CHAR_UUID);
		    	if (TxChar == null) {
		    	    Log.e(TAG, "Tx charateristic not found!");
		    		Intent intent = new Intent(DEVICE_DOES_NOT_SUPPORT_UART);
		    		intent.putExtra("mac", mac);
		    		broadcastUpdate(intent);
		    	    return;
		    	}
		    	
		    	// The local flag only routes notifications to onCharacteristicChanged; the CCCD
		    	// write below is what asks the remote device to send them.
		    	cnntDev.gatt.setCharacteristicNotification(TxChar,true);
		    	
		    	BluetoothGattDescriptor descriptor = TxChar.getDescriptor(CCCD);
		    	descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
		    	cnntDev.gatt.writeDescriptor(descriptor);
			}
	};

	
	/**
	 * 向RX characteristic写入数据，按每包20字节分包发送
	 * 
	 * @parammac远程设备地址
	 * @param value
	 *            要写入的数据
	 */	
    public void writeRXCharacteristic(String mac, byte[] value) {
    	Log.i(TAG, "writeRXCharacteristic()    mac = " + mac);
			
		ConnectDevice cnntDev = getCnntDev(mac);
		if(cnntDev != null){
	     	BluetoothGattService RxService = cnntDev.gatt.getService(RX_SERVICE_UUID);
	    	if (RxService == null) {
	    	    Log.e(TAG, "Rx service not found!");
	    		// Like enableTXNotification, this broadcast carries the "mac" that its receiver
	    		// disconnects.
	    		broadcastUpdate(new Intent(DEVICE_DOES_NOT_SUPPORT_UART).putExtra("mac", mac));
	    	    return;
	    	}
	    	
	    	BluetoothGattCharacteristic RxChar = RxService.getCharacteristic(RX_CHAR_UUID);
	    	if (RxChar == null) {
	    	    Log.e(TAG, "Rx charateristic not found!");
	    		broadcastUpdate(new Intent(DEVICE_DOES_NOT_SUPPORT_UART).putExtra("mac", mac));
	    	    return;
	    	}
	    	
	    	
	    	// Splits value into 20-byte chunks: for 45 bytes pckNum is 2 plus 1 for the remainder,
	    	// giving chunks of 20, 20 and 5; an empty array gives zero chunks and writes nothing.
	    	int remainLen = value.length;
	    	int pckNum = value.length / 20;
	    	if(value.length % 20 > 0){
	    		pckNum++;
	    	}
	    	
	    	for(int i = 0; i < pckNum; i++){
	    		int len = remainLen > 20 ? 20 : remainLen;
	    		byte[] temp = new byte[len];
	    		// value.length - remainLen is the offset of the first unsent byte, so the 45-byte
	    		// example copies from offsets 0, 20 and 40.
	    		System.arraycopy(value, value.length - remainLen, temp, 0, len);
	    		
		    	RxChar.setValue(temp); 
				cnntDev.gatt.writeCharacteristic(RxChar);
				// After a short final chunk remainLen drops below zero, but the loop count comes
				// from pckNum, so it is not read again.
				remainLen -= 20;
				
				try {
					// Blocks the calling thread 5 ms after each write before RxChar is reused for
					// the next chunk; 45 bytes adds about 15 ms.
					Thread.sleep(5);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}			
	    	}
		}   	       
    };	
	
	
	/**
	 * 从远程设备中获取 Gatt服务清单
	 * 
	 * @parammac  远程设备地址
	 * @return Gatt服务清单
	 */
	public List<BluetoothGattService> getSupportedGattServices(String mac) {
		Log.i(TAG, "getSupportedGattServices()    mac = " + mac);
		
		ConnectDevice cnntDev = getCnntDev(mac);
		// Null for an unknown mac, otherwise whatever the gatt reports from its last discovery.
		return cnntDev != null ? cnntDev.gatt.getServices() : null;
	};

	//播放歌曲
	private MediaPlayer mediaPlayer = new MediaPlayer();
	private boolean isPause;
	
	//搜索本地音乐
	public void startSearchMusic(){
		// A running search is not stopped; clearing its flag only keeps it from broadcasting
		// SEARCH_MUSIC_FINISH, so only the latest search announces completion.
		if(mSearchMusicRunnable != null){
			mSearchMusicRunnable.setRun(false);
		}
		mSearchMusicRunnable = new SearchMusicRunnable();
        new Thread(mSearchMusicRunnable).start();
	}
	
	private class SearchMusicRunnable implements Runnable{
		private boolean mRun = true;

		public void setRun(boolean run){
			this.mRun = run;
		}
		
		@Override
		public void run() {
			Uri uri = android.provider.MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
			ContentResolver cr = getContentResolver();
			// The leading 1=1 lets each filter be appended with "and"; files must exceed 1 MiB and
			// 60000 ms, and results are sorted by artist key.
			StringBuffer where = new StringBuffer(" 1=1 ");
			//大于1M
			where.append(" and _size > 1048576"); 
			//大于1分钟
			where.append(" and duration > 60000"); 
			MusicManager musicManager =MusicManager.getInstance();
			Cursor cursor = cr.query(uri, musicManager.proj_music, where.toString(),null, MediaStore.Audio.Media.ARTIST_KEY);
			// MusicManager fills its list from the cursor; the broadcast follows only after
			// loading returns.
			musicManager.loadMusicList(cursor);
			if(mRun){
				broadcastUpdate(SEARCH_MUSIC_FINISH);
			}
		}
	};
	
	/**
	 * position is a start offset in milliseconds for seekTo; any exception from the source or
	 * prepare is only printed, and the visualizer is then left as it was.
	 */
	public void playMusic(String path,int position) {  
        try {  
            // reset returns the shared player to idle so a new data source can be set even while a
            // track is playing.
            mediaPlayer.reset();//把各项参数恢复到初始状态  
            mediaPlayer.setDataSource(path);  
            mediaPlayer.setOnPreparedListener(new PreparedListener(position));//注册一个监听器  
            mediaPlayer.prepare(); //进行缓冲
            // Comes after prepare because the visualizer attaches to the player's audio session
            // id.
            setupVisualizerFxAndUI(mediaPlayer);
        } catch (Exception e) {  
            e.printStackTrace();  
        }  
    }
	
	private final class PreparedListener implements OnPreparedListener {  
        private int positon;  
  
        public PreparedListener(int positon) {  
            this.positon = positon;  
        }  
  
        @Override  
        public void onPrepared(MediaPlayer mp) {  
            mediaPlayer.start();//开始播放  
            if(positon > 0){//如果音乐不是从头播放  
                mediaPlayer.seekTo(positon);  
            }  
        }  
    }  
	
    public void pausePlayMusic(){  
        // Does nothing unless a track is currently playing.
        if(mediaPlayer != null && mediaPlayer.isPlaying()){  
        	mediaPlayer.pause();  
            isPause = true;  
        }  
    }
    
    public void stopPlayMusic(){
    	if(mediaPlayer != null){
    		mediaPlayer.stop();
    	}
    }
    
    
     private void setupVisualizerFxAndUI(MediaPlayer mp) {      	
        // Create the Visualizer object and attach it to our media player.
         if(mVisualizer != null){
        	 mVisualizer.release();
         }
         //获取系统支持的采样范围
        int[] csr = Visualizer.getCaptureSizeRange();
        //获取系统支持的最大采样参数
        int maxCR = Visualizer.getMaxCaptureRate();
        
        mVisualizer = new Visualizer(mp.getAudioSessionId());
        // The smallest supported capture size sets fft.length in the callback.
        mVisualizer.setCaptureSize(csr[0]);
        //参数说明：
        //listener - a listener for waveform and FFT captures 捕获数据
        //rate - the rate in milliHertz at which the capture should happen
        mVisualizer.setDataCaptureListener(
                new Visualizer.OnDataCaptureListener() {
                    //回调此函数捕获信号波形数据
                    public void onWaveFormDataCapture(Visualizer visualizer, byte[] bytes, int samplingRate) {
                    }
                    //回调此函数捕获信号傅里叶变换数据
                    public void onFftDataCapture(Visualizer visualizer, byte[] fft, int samplingRate) {
                        
                    	//FFT数据按实部、虚部两两成对
                    	byte[] model = new byte[fft.length / 2 + 1];
                    	model[0] = (byte) Math.abs(fft[0]);
                        int r = 0 , g = 0 , b = 0;
                    	// Android packs the FFT as fft[0] real DC, fft[1] real last bin, then
                    	// real/imaginary pairs from index 2, so bin i sits at j = 2i; bins 1–16 go
                    	// to r, 17–32 to g and 33–47 (15 bins) to b, reading fft up to index 95.
                    	for (int i = 1, j = 2; i < 48; ) {
                            // The magnitude of two signed bytes can reach about 181, and the byte
                            // cast turns anything above 127 negative, which the branches below
                            // count as 127.
                            model[i] = (byte) Math.hypot(fft[j], fft[j + 1]);
                            if(i <= 16){//最左边滤波器16个  求声音幅度平均值
                            	 if(model[i] < 0){//幅度溢出为负时按127计
                            		 r += 127;
                            	 }else{
                            		 r += model[i]; 
                            	 }
                            }else if(i <= 32){
                            	if(model[i] < 0){//幅度溢出为负时按127计
                            		g += 127;
                            	}else{
                            		g += model[i]; 
                            	}
                            }else{
                            	if(model[i] < 0){//幅度溢出为负时按127计
                            		b += 127;
                            	}else{
                            		b += model[i]; 
                            	}
                            }
                            j += 2;
                            i++;
                        }  
                        // Each average lies in 0..127; r and g divide by their 16 bins, b by its
                        // 15.
                        setMusicColor(r/16,g/16,b/15);
                    }
                }, maxCR / 2, false, true);

        //将mVisualizer的capture使能设为true  
        mVisualizer.setEnabled(true);
    }
    
    private void setMusicColor(int r,int g,int b){
    	// Colours are sent only while the player is playing and DeviceManager reports at least one
    	// connected device.
    	if(mediaPlayer.isPlaying()){
    		// Scales a 0..127 average so 16 or more saturates: 8 gives 8*255/16 = 127, and 20
    		// gives 318, capped to 255.
    		r = Math.min(r * 255 / 16, 255);
    		g = Math.min(g * 255 / 16, 255);
    		b = Math.min(b * 255 / 16, 255);
    		if(DeviceManager.getInstance().getConnectedDevCount() > 0){
    			BtMsgHandler.getInstance().sendMsgSetModeMusic(r, g, b);
    		}
    	}
    }
    
    public void startRecord(){
    	mRecorder.stop();
    	// Any current recording is stopped first, so repeated calls restart it instead of
    	// stacking; sampling then begins polling the recorder's amplitude.
    	mRecorder.startRecording(MediaRecorder.OutputFormat.AMR_NB, ".acc", this);
    	startSampling();
    }
    
    public void stopRecord(){
    	mRecorder.stop();
    	stopSampling();
    }
    
    private Handler mRecordSamplingHandler;
    /**
     * Reschedules itself every 50 ms on mRecordSamplingHandler until stopSampling removes it.
     */
    private Runnable mRecordRunnable = new Runnable() {
        @Override
        public void run() {
            showVol();
            mRecordSamplingHandler.postDelayed(mRecordRunnable,50);
        }
    };
    
    private void startSampling(){
    	// The Handler binds to the Looper of the thread that first calls startSampling, so the
    	// loop runs there; on later calls the pending run is removed first so only one loop
    	// exists.
    	if(mRecordSamplingHandler == null){
    		mRecordSamplingHandler = new Handler();
    	}else{
    		mRecordSamplingHandler.removeCallbacks(mRecordRunnable);
    	}
    	mRecordSamplingHandler.post(mRecordRunnable);
    }
    
    private void stopSampling(){
    	if(mRecordSamplingHandler != null){
    		mRecordSamplingHandler.removeCallbacks(mRecordRunnable);
    	}
    }
    
    private void showVol(){
		// Maps amplitude to a grey level: 12000 gives 12000*255/24000 = 127, and 24000 or more is
		// capped at 255.
		int a = mRecorder.getMaxAmplitude();
		Log.e("RecordVol", "a = " + a);
		int c = a * 255 / 24000;
		c = c > 255 ? 255 : c;
		setRecodeColor(c,c,c);
	}
    
    private void setRecodeColor(int r,int g,int b){
    	// Unlike setMusicColor, this sends whenever a device is connected, whatever the music
    	// player's state.
    	if(DeviceManager.getInstance().getConnectedDevCount() > 0){
			BtMsgHandler.getInstance().sendMsgSetModeMusic(r, g, b);
        }
    }
}
