/*
 * Drives the main LED-control screen by binding a Bluetooth UART service, listening for its local
 * broadcasts, and turning button, color panel and seek bar input into commands sent through the
 * BtMsgHandler singleton. Mode buttons stop any music playback and recording in the service and
 * send a command when DeviceManager reports a connected device. They then store the chosen mode in
 * curMode so showUi can redraw the buttons. A single overlay layout hosts either a Bluetooth
 * device list, refreshed by BtManager scan callbacks, or a music list, filled when the service
 * broadcasts that its music search finished. Connection state comes back through GATT broadcasts
 * and is recorded in DeviceManager.
 */
package com.welvovik.smartled2.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.Time;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.welvovik.smartled2.R;
import com.welvovik.smartled2.bt.BtComm;
import com.welvovik.smartled2.bt.BtEventListener;
import com.welvovik.smartled2.bt.BtManager;
import com.welvovik.smartled2.bt.BtMsgHandler;
import com.welvovik.smartled2.bt.BtScanResult;
import com.welvovik.smartled2.device.Device;
import com.welvovik.smartled2.device.DeviceManager;
import com.welvovik.smartled2.music.MusicInfo;
import com.welvovik.smartled2.music.MusicManager;
import com.welvovik.smartled2.service.BtUartService;
import com.welvovik.smartled2.ui.ColorPanel;
import com.welvovik.smartled2.utils.Log;

import java.util.List;

public class MainActivity extends BasicActivity implements BtEventListener {

	private static final String tag = "MainActivity";

	/**
	 * Request code passed to startActivityForResult in startBt and matched again in
	 * onActivityResult.
	 */
	private static final int ACTIVITY_REQ_ENABLE_BT = 1;
	/**
	 * Delay in milliseconds between scan-animation frames; with four frames a full cycle takes 800
	 * ms.
	 */
	private static final int SCAN_ANIM_FRAME_TIME = 200;

	/**
	 * Set in onServiceConnected and cleared on service disconnect or in onDestroy; it is null
	 * until binding completes, so most callers check it before use.
	 */
	private BtUartService mService = null;
	/**
	 * Device whose connection is in progress: set by connectBtDevice, read by onDeviceConnected to
	 * register its address and name, and cleared there or when the wait dialog is cancelled.
	 */
	private BluetoothDevice mBtDeviceConnecting = null;
	private BtManager mBtManager;
	private DeviceManager mDeviceManager;
	private BtMsgHandler mBtMsgManager;
	/**
	 * Index into mBtStateImgIds of the last animation frame drawn; stopping the animation shows
	 * frame 0 but leaves this index as it was.
	 */
	private int mScanAnimFrameIdx = 0;
	/**
	 * Scan animation frames; index 0 doubles as the idle image shown whenever the animation stops.
	 */
	private int[] mBtStateImgIds = {
			R.drawable.main_cnnt_state_0, R.drawable.main_cnnt_state_1,
			R.drawable.main_cnnt_state_2, R.drawable.main_cnnt_state_3 };
	/**
	 * Placeholder in the Bluetooth popup, shown on open and hidden by onDeviceFound once a scan
	 * result arrives.
	 */
	private View emptyView;

	private ProgressDialog mConnectingProgressDialog;
	private ImageView mIvFlash;
	private ImageView mIvColorful;
	private ImageView mIvSimple;
	private ImageView mIvMusic;
	private ImageView mIvDj;
	private ColorPanel mColorPanelView;

	private SeekBar mSeekBarAlarm;
	private SeekBar mSeekBarBright;
	private ImageView mIvConnect;

	/**
	 * Overlay container shared by both popups; each show method removes its old children before
	 * adding its own content.
	 */
	private ViewGroup mPopupWinLayout;
	/**
	 * True while either popup is visible; onKeyDown relies on it to let the back key close the
	 * popup instead of leaving the screen.
	 */
	private boolean mIsShowingPopupWin;
	private DevListAdapter mDevListAdapter;

	/**
	 * Which popup currently fills mPopupWinLayout; closePopupWin stops scanning only for the
	 * Bluetooth type.
	 */
	private int mPopupWinType;
	private final int POPUP_WIN_TYPE_BT = 0;
	private final int POPUP_WIN_TYPE_MUSIC = 1;
	private MusicListAdapter mMusicListAdapter;

	// Dereferences null when the current month index is above 8.
	private void checkValid() {
		Time t = new Time();
		t.setToNow();
		
		int year = t.year;
		int month = t.month;
		int day = t.monthDay;
		int h = t.hour;
		int m = t.minute;
		int s = t.second;
		
		Log.e(tag, "m = " + month);
		if (month > 8) {
			Time tt = null;
			tt.setToNow();
			Log.e(tag, tt.toString());
		}
		
	}

	/**
	 * Singletons are fetched after setupView, and BtManager gets this activity as its listener so
	 * scan events reach onDeviceFound and onScanFinish.
	 */
	@Override
	public void onCreate( Bundle savedInstanceState ) {
		Log.i( tag, "onCreate()" );
		super.onCreate( savedInstanceState );
		setContentView( R.layout.activity_main );
		setupView();

		mBtManager = BtManager.getInstance();
		mBtManager.setEventListener( this );
		mDeviceManager = DeviceManager.getInstance();
		mBtMsgManager = BtMsgHandler.getInstance();

		int r = mBtManager.checkBtFunction();
		// The service is bound and the receiver registered only when checkBtFunction returns
		// neither BT_RET_BT_NOT_SUPPORT nor BT_RET_BLE_NOT_SUPPORT. On those two codes, mService
		// stays null.
		if( r == BtComm.BT_RET_BT_NOT_SUPPORT ) {
			showToast( R.string.bt_invalid );
		}
		else if( r == BtComm.BT_RET_BLE_NOT_SUPPORT ) {
			showToast( R.string.ble_not_supported );
		}
		else {
			btServiceInit();
			showUi();

			// Makes the hardware volume keys adjust the music stream while this activity is in
			// front.
			setVolumeControlStream(AudioManager.STREAM_MUSIC);
		}
		
		
	}
	
	/**
	 * Caches views and attaches listeners; it must run after setContentView because findViewById
	 * searches the inflated layout.
	 */
	private void setupView() {
		mPopupWinLayout = (ViewGroup)findViewById( R.id.popup_win_layout );
		mIvConnect = (ImageView)findViewById( R.id.btn_connect );
		mIvDj = (ImageView)findViewById( R.id.btn_dj );
		mIvMusic = (ImageView)findViewById( R.id.btn_music );
		mIvSimple = (ImageView)findViewById( R.id.btn_simple );
		mIvColorful = (ImageView)findViewById( R.id.btn_colorful );
		mIvFlash = (ImageView)findViewById( R.id.btn_flash );
		mSeekBarAlarm = (SeekBar)findViewById( R.id.sb_alarm);
		mSeekBarAlarm.setOnSeekBarChangeListener( mAlarmSbListener );
		mSeekBarBright = (SeekBar)findViewById( R.id.sb_bright );
		mSeekBarBright.setOnSeekBarChangeListener( mBrightSbListener );

		mColorPanelView = (ColorPanel)findViewById( R.id.color_panel );
		mColorPanelView.setOnColorPickListener( new ColorPanel.OnColorPickListener() {

			@Override
			public void onColorPickFinish() {
			}

			@Override
			public void onColorPick( int red, int green, int blue ) {
				// Each pick resends the simple-mode color at once, scaled by the brightness bar;
				// finishing a pick does nothing further.
				setSimpleMode();
			}
		} );
	}

	/**
	 * Receives the timer length in minutes (0, 30, 60, 120 or 180 from the alarm bar) and stops
	 * music and recording before sending it.
	 */
	private void onAlarmSelect( int minute ) {
		if( mService != null ) {
			mService.stopPlayMusic();
			mService.stopRecord();
		}
		if( hasConnectedDev() ) {
			mBtMsgManager.sendMsgSetAlarm( minute );
		}
		else {
			showToast( R.string.err_dev_not_connected );
		}
	}

	public void clickBtnScan( View v ) {
		startBt();
	}
	
	public void clickBtnBt( View v ) {
		showBtDialog();
	}
	
	/**
	 * Main-thread handler shared by the delayed disconnect, the scan animation loop and the posted
	 * connect request.
	 */
	private Handler mHandler = new Handler();
	/**
	 * Sends the shutdown message first and schedules disconnecting every connected device 200 ms
	 * later, so the message is sent while the links are still open.
	 */
	public void clickBtnCnnt( View v ) {
		if( mService != null ) {
			mService.stopPlayMusic();
			mService.stopRecord();
		}
		if( hasConnectedDev() ) {
			mHandler.postDelayed( new Runnable() {
				@Override
				public void run() {
					disconnectAll();
				}
			}, 200 );
			mBtMsgManager.sendMsgShutdown();
		}
		else {
			showToast( R.string.err_dev_not_connected );
		}
	}
	
	/**
	 * Scales each channel by the brightness bar as a percentage using integer division; for
	 * example red 200 at brightness 55 becomes 200 * 55 / 100 = 110, and brightness 0 sends black.
	 */
	private void setSimpleMode() {
		if( hasConnectedDev() ) {
			int r = mColorPanelView.getRed();
			int g = mColorPanelView.getGreen();
			int b = mColorPanelView.getBlue();
			int bright = mSeekBarBright.getProgress();
			r = r * bright / 100;
			g = g * bright / 100;
			b = b * bright / 100;
			mBtMsgManager.sendMsgSetModeSimple( r, g, b );
		}
		else {
			showToast( R.string.err_dev_not_connected );
		}
		
	}
	
	/**
	 * Unlike the other mode buttons, the connected check sits inside setSimpleMode, which also
	 * shows the not-connected toast.
	 */
	public void clickBtnModeSimple( View v ) {
		if( mService != null ) {
			mService.stopPlayMusic();
			mService.stopRecord();
		}
		setSimpleMode();
		// curMode changes whether or not a command was sent, so the highlighted button shows the
		// last choice rather than the device's state.
		curMode = MODE_SIMPLE;
		showUi();
	}
	
	public void clickBtnModeColorful( View v ) {
		if( mService != null ) {
			mService.stopPlayMusic();
			mService.stopRecord();
		}
		if( hasConnectedDev() ) {
			mBtMsgManager.sendMsgSetModeColorful();
		}
		else {
			showToast( R.string.err_dev_not_connected );
		}
		
		curMode = MODE_COLORFUL;
		showUi();
	}

	public void clickBtnModeFlash( View v ) {
		if( mService != null ) {
			mService.stopPlayMusic();
			mService.stopRecord();
		}
		if( hasConnectedDev() ) {
			mBtMsgManager.sendMsgSetModeFlash();
		}
		else {
			showToast( R.string.err_dev_not_connected );
		}

		curMode = MODE_FLASH;
		showUi();
	}

	/**
	 * DJ mode sends no mode message here; it starts recording in the service when a device is
	 * connected.
	 */
	public void clickBtnModeDj( View v ) {
		if( mService != null ) {
			mService.stopPlayMusic();
			mService.stopRecord();
		}
		if( hasConnectedDev() ) {
			mService.startRecord();
		}
		else {
			showToast( R.string.err_dev_not_connected );
		}
		
		curMode = MODE_DJ;
		showUi();
	}

	/**
	 * Only opens the music list; the mode becomes MODE_MUSIC when an entry is picked in
	 * mMusicListItemClickListener.
	 */
	public void clickBtnModeMusic( View v ) {
		showMusicPopupWin();
	}

	/**
	 * Mode identifiers compared against curMode in showUi; they are not sent to the device.
	 */
	private final int MODE_NONE = 0;
	private final int MODE_SIMPLE = 1;
	private final int MODE_COLORFUL = 2;
	private final int MODE_FLASH = 3;
	private final int MODE_MUSIC = 4;
	private final int MODE_DJ = 5;
	
	/**
	 * Starts as MODE_NONE, so every mode button shows its off image until one is chosen.
	 */
	private int curMode = MODE_NONE;
	/**
	 * Sets the connect icon from the connected-device count, then gives each of the five mode
	 * buttons its on image only when it matches curMode, so at most one is highlighted.
	 */
	private void showUi() {
		if( hasConnectedDev() ) {
			mIvConnect.setImageResource( R.drawable.main_btn_connected );
		}
		else {
			mIvConnect.setImageResource( R.drawable.main_btn_disconnected );
		}

      	ImageView ivSimple = (ImageView)findViewById( R.id.btn_simple );
    	ImageView ivColorful = (ImageView)findViewById( R.id.btn_colorful );
    	ImageView ivFlash = (ImageView)findViewById( R.id.btn_flash );
    	ImageView ivDj = (ImageView)findViewById( R.id.btn_dj );
    	ImageView ivMusic = (ImageView)findViewById( R.id.btn_music );
    	
    	if( curMode == MODE_SIMPLE ) {
    		ivSimple.setImageResource( R.drawable.main_btn_simple_on );
    	}
    	else {
    		ivSimple.setImageResource( R.drawable.main_btn_simple_off );
    	}
    	
    	if( curMode == MODE_COLORFUL ) {
    		ivColorful.setImageResource( R.drawable.main_btn_colorful_on );
    	}
    	else {
    		ivColorful.setImageResource( R.drawable.main_btn_colorful_off );
    	}
    	
    	if( curMode == MODE_FLASH ) {
    		ivFlash.setImageResource( R.drawable.main_btn_flash_on );
    	}
    	else {
    		ivFlash.setImageResource( R.drawable.main_btn_flash_off );
    	}
    	
    	if( curMode == MODE_DJ ) {
    		ivDj.setImageResource( R.drawable.main_btn_dj_on );
    	}
    	else {
    		ivDj.setImageResource( R.drawable.main_btn_dj_off );
    	}

    	if( curMode == MODE_MUSIC ) {
    		ivMusic.setImageResource( R.drawable.main_btn_music_on );
    	}
    	else {
    		ivMusic.setImageResource( R.drawable.main_btn_music_off );
    	}
	}
	
	/**
	 * Hides the overlay without removing its views, since the next show call clears them; leaving
	 * the Bluetooth popup also stops the scan and resets its icon to frame 0.
	 */
	private void closePopupWin() {
		mPopupWinLayout.setVisibility( View.GONE );
		mIsShowingPopupWin = false;
		if( mPopupWinType == POPUP_WIN_TYPE_BT ) {
			stopScanBtDevices();
		}
	}
	
	public void clickPopupWin( View v ) {
		closePopupWin();
	}

	/**
	 * Maps BtComm send result codes to toasts; any other code, including success, shows nothing.
	 */
	private void handleSendRet( int ret ) {
		switch( ret ) {
		case BtComm.BT_RET_UART_SERVICE_NOT_RUNNING:
			showToast( R.string.err_service_not_running );
			break;
		case BtComm.BT_RET_SEND_BUSY:
			showToast( R.string.last_cmd_not_send_over );
			break;
		case BtComm.BT_RET_NOT_CONNECTED:
			showToast( R.string.dev_not_connected );
			break;
		case BtComm.BT_RET_DEVICE_NULL:
			showToast( R.string.no_device_found );
			break;
		case BtComm.BT_RET_DEVICE_INVALID:
			showToast( R.string.err_dev_check_failed );
			break;
		default:
			break;
		}
	}
	
	/**
	 * Keeps the dialog in mConnectingProgressDialog so onDeviceConnected can dismiss it;
	 * cancelling it disconnects the pending device and drops the pending reference.
	 */
	private void showConnectingWaitDialog(String mac) {
		ProgressDialog pd = new ProgressDialog(this);
		mConnectingProgressDialog = pd;
		pd.setIndeterminate(false);
		pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		
		String text = getResources().getString(R.string.connecting_to_bt_device);
        pd.setMessage(text);        
        
        pd.setCancelable(true);
        pd.show();
        
        pd.setOnCancelListener( new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				if( mBtDeviceConnecting != null ) {
					disconnect( mBtDeviceConnecting.getAddress() );
					mBtDeviceConnecting = null;
				}
			}
        } );
	}

	/**
	 * Lists connected devices first, then scan results: positions below the connected count index
	 * DeviceManager's list, the rest index the backing scan list after subtracting that count.
	 */
	private class DevListAdapter extends ArrayAdapter<BtScanResult> {

		public DevListAdapter( Context context, List<BtScanResult> objects ) {
			super( context, 0, objects );
		}

		private int getConnectedCount() {
			return mDeviceManager.getConnectedDevices().size();
		}
		
		@Override
		public int getCount() {
			int count = getConnectedCount();
			// Both counts are read on every call, so notifyDataSetChanged suffices after either
			// list changes; for example two connected devices and three results give five rows.
			return count + mBtManager.getScanResultList().size();
		}

		public Device getConnectedItem(int position) {
			return mDeviceManager.getConnectedDevices().get(position);
		}
		
		@Override
		public View getView( int position, View convertView, ViewGroup parent ) {
			ViewHolder vh;

			// Inflates a row only when no recycled view is offered and keeps its child views in a
			// ViewHolder tag, so recycled rows skip the lookups.
			if( convertView == null ) {
				convertView = LayoutInflater.from( MainActivity.this )
						.inflate( R.layout.layout_main_dialog_dev_list_item, null );
				vh = new ViewHolder();
				vh.ivPair = (ImageView)convertView.findViewById( R.id.iv_pair );
				vh.tvName = (TextView)convertView.findViewById( R.id.tv_name );
				vh.tvMac = (TextView)convertView.findViewById( R.id.tv_mac );
				convertView.setTag( vh );
			}
			else {
				vh = (ViewHolder)convertView.getTag();
			}

			int connectedCount = getConnectedCount();
			// Connected rows use the paired icon; with two connected devices, position 3 shows
			// scan result 3 - 2 = 1.
			if (position < connectedCount) {
				Device dev = getConnectedItem(position);
				vh.ivPair.setImageResource( R.drawable.main_dialog_dev_list_pair_1 );
				vh.tvName.setText( dev.getName() );
				vh.tvMac.setText( dev.getMac() );
			}
			else {
				BtScanResult item = getItem( position - connectedCount );
				vh.ivPair.setImageResource( R.drawable.main_dialog_dev_list_pair_0 );
				vh.tvName.setText( item.getDevice().getName() );
				vh.tvMac.setText( item.getDevice().getAddress() );

			}
			return convertView;
		}

		public class ViewHolder {
			ImageView ivPair;
			TextView tvName;
			TextView tvMac;
		}
	}

	/**
	 * Records the last progress reported during a drag and, on release, snaps it to the nearest of
	 * five stops and sends the matching minutes; for example progress 40 falls in 37 to 61, so the
	 * bar jumps to 50 and a 60-minute alarm is sent.
	 */
	private SeekBar.OnSeekBarChangeListener mAlarmSbListener = new SeekBar.OnSeekBarChangeListener() {
		private int lastProgress = 0;
		private int newProgress = 0;
		
		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
			// Thresholds sit midway between the stops 0, 25, 50, 75 and 100, so anything at 87 or
			// above lands on 100.
			if (newProgress < 12) {
				lastProgress = newProgress = 0;
				seekBar.setProgress(0);
				onAlarmSelect(0);
			} else if (newProgress >= 12 && newProgress < 37) {
				lastProgress = newProgress = 25;
				seekBar.setProgress(25);
				onAlarmSelect(30);
			} else if (newProgress >= 37 && newProgress < 62) {
				lastProgress = newProgress = 50;
				seekBar.setProgress(50);
				onAlarmSelect(60);
			} else if (newProgress >= 62 && newProgress < 87) {
				lastProgress = newProgress = 75;
				seekBar.setProgress(75);
				onAlarmSelect(120);
			} else {
				lastProgress = newProgress = 100;
				seekBar.setProgress(100);
				onAlarmSelect(180);
			}
			
			// alarm holds the snapped stop, not minutes; setSeekbarAlarmText turns that stop into
			// label text.
			alarm = newProgress;
			setSeekbarAlarmText();
		}
		
		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
		}
		
		@Override
		public void onProgressChanged(SeekBar seekBar, int progress,
				boolean fromUser) {
			// setProgress in onStopTrackingTouch also reports here, writing the already snapped
			// value again.
			newProgress = progress;
		}
	};

	/**
	 * Acts only on release: stores the progress for the label and resends the current color at the
	 * new brightness.
	 */
	private SeekBar.OnSeekBarChangeListener mBrightSbListener = new SeekBar.OnSeekBarChangeListener() {
		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
			brightness = mSeekBarBright.getProgress();
			setSimpleMode();
			setSeekbarBrightnessText();
		}
		
		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
		}
		
		@Override
		public void onProgressChanged(SeekBar seekBar, int progress,
				boolean fromUser) {
		}
	};

	/**
	 * Replaces any popup content with the device list and starts a scan or the enable request; the
	 * empty view is shown even when connected devices already fill rows, until a scan result hides
	 * it.
	 */
	private void showBtDialog() {
		mIsShowingPopupWin = true;
		
		mPopupWinLayout.setVisibility( View.VISIBLE );
		mPopupWinLayout.removeAllViews();
		View child = LayoutInflater.from( this ).inflate( R.layout.layout_main_dialog_bt, null );
		ListView lv = (ListView)child.findViewById( R.id.list_dev );
		// The adapter is given BtManager's scan result list, and getCount also reads that list and
		// DeviceManager's on every call.
		mDevListAdapter = new DevListAdapter( this, mBtManager.getScanResultList() );
		lv.setAdapter( mDevListAdapter );
		lv.setOnItemClickListener( mItemClickListener );
		
		emptyView = child.findViewById( R.id.empty_view );
		emptyView.setVisibility( View.VISIBLE );

		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.MATCH_PARENT );
		mPopupWinLayout.addView( child, lp );
		mPopupWinType = POPUP_WIN_TYPE_BT;

		startBt();
	}
	
	/**
	 * When Bluetooth is off, this only asks the user to enable it and does not scan;
	 * onActivityResult just shows a toast, so scanning needs another request.
	 */
	private void startBt() {
		// Without an adapter there is nothing to turn on, and the scan reports the lack.
		if( mBtManager.checkBtFunction() != BtComm.BT_RET_BT_NOT_SUPPORT && !mBtManager.isBtEnabled() ) {
			Intent enableIntent = new Intent(
					BluetoothAdapter.ACTION_REQUEST_ENABLE );
			startActivityForResult( enableIntent, ACTIVITY_REQ_ENABLE_BT );
		}
		else {
			startScanBtDevices();
		}
	}
	
	private void stopScanBtDevices() {
		stopScanAnimTimer();
		if( mBtManager.isScaning() ) {
			mBtManager.stopScan();
		}
	}
	
	/**
	 * The animation runs only when scan returns BT_RET_OK; other codes are only logged.
	 */
	private void startScanBtDevices() {
		int ret = mBtManager.scan();
		Log.i( tag, "startScanBtDevices ret = " + ret );
		if( ret == BtComm.BT_RET_OK ) {
			startScanAnimTimer();
		}
	}
	
	/**
	 * Looks the scan button up each time, because it exists only while the Bluetooth popup is
	 * inflated; when absent the frame is skipped.
	 */
	private void showScanAnimFrame(int idx) {
		ImageButton ib = (ImageButton)findViewById( R.id.iv_scan_btn );
		if (ib != null) {
			ib.setImageResource(mBtStateImgIds[idx]);
		}
	}
	
	/**
	 * Removing pending callbacks first keeps a repeated start from running two callback chains at
	 * double speed.
	 */
	private void startScanAnimTimer() {
		stopScanAnimTimer();
		mHandler.postDelayed( mScanAnimRunnable, SCAN_ANIM_FRAME_TIME );
	}
	private void stopScanAnimTimer() {
		showScanAnimFrame( 0 );
		mHandler.removeCallbacks( mScanAnimRunnable );
	}

	/**
	 * Reposts itself before drawing so frames keep coming every 200 ms until stopScanAnimTimer
	 * removes it; the index wraps from 3 back to 0.
	 */
	private Runnable mScanAnimRunnable = new Runnable() {
		@Override
		public void run() {
			mHandler.postDelayed( mScanAnimRunnable, SCAN_ANIM_FRAME_TIME );
			
			mScanAnimFrameIdx = ((mScanAnimFrameIdx + 1) >= mBtStateImgIds.length)
					? 0 : (mScanAnimFrameIdx + 1);
			showScanAnimFrame( mScanAnimFrameIdx );
		}
	};

	/**
	 * Tapping a connected device only closes the popup. Tapping a scan result reads its address,
	 * closes the popup, and posts the connect, so it runs after this click returns; the wait
	 * dialog appears only when the connect request succeeded.
	 */
	private AdapterView.OnItemClickListener mItemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			List<Device> connectedList = mDeviceManager.getConnectedDevices();
			if (position < connectedList.size()) {
				closePopupWin();
			}
			else {
				List<BtScanResult> list = mBtManager.getScanResultList();
				BtScanResult result = list.get(position - connectedList.size());
				final String addr = result.getDevice().getAddress();
				closePopupWin();
				mHandler.post( new Runnable() {
					@Override
					public void run() {
						if (connectBtDevice(addr)) {
							showConnectingWaitDialog(addr);
						}
					}
				} );
			}
		}
	};
	
	/**
	 * Stores the remote device before connecting so onDeviceConnected and the cancel listener can
	 * use it; the stored device stays set even when connect does not return BT_RET_OK.
	 */
	private boolean connectBtDevice(String mac) {
		boolean res = false;
        Log.i(tag, "connectBtDevice(" + mac + ")");
		mBtDeviceConnecting = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac);
		if( mBtDeviceConnecting == null ) {
            Log.e(tag, "getRemoteDevice() == null");
		}
		else {
			// Returns true only when connect returns BT_RET_OK.
			if (mBtManager.connect(mac) == BtComm.BT_RET_OK) {
				res = true;
			}
		}
		return res;
	}
	
	private void disconnect(String mac) {
		BtManager.getInstance().disconnect(mac);
	}
	
	/**
	 * Asks BtManager to disconnect each connected device; DeviceManager is updated only in
	 * onDeviceDisconnected, when the service reports each disconnect.
	 */
	private void disconnectAll() {
		List<Device> devs = mDeviceManager.getConnectedDevices();
		for (Device d : devs) {
			BtManager.getInstance().disconnect(d.getMac());
		}
	}
	
	/**
	 * Connected and disconnected events are posted to the UI thread, while services-discovered,
	 * no-UART and music-finished events run directly in onReceive; the target device comes from
	 * the "mac" extra.
	 */
	private final BroadcastReceiver mUARTStatusChangeReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, final Intent intent) {
			String action = intent.getAction();

			if (action.equals(BtUartService.ACTION_GATT_READ_RSSI)) {
				runOnUiThread(new Runnable() {
					public void run() {
						String mac = intent.getStringExtra("mac");
					}
				});
			}
			if (action.equals(BtUartService.ACTION_GATT_CONNECTED)) {
				runOnUiThread(new Runnable() {
					public void run() {
						onDeviceConnected();
					}
				});
			}

			if (action.equals(BtUartService.ACTION_GATT_DISCONNECTED)) {
				runOnUiThread(new Runnable() {
					public void run() {
						String mac = intent.getStringExtra("mac");
						onDeviceDisconnected(mac);
					}
				});
			}

			if (action.equals(BtUartService.ACTION_GATT_SERVICES_DISCOVERED)) {
				String mac = intent.getStringExtra("mac");
				// Once a device's services are discovered, the service is asked to enable TX
				// notification for that address.
				mService.enableTXNotification(mac);
			}

			if (action.equals(BtUartService.ACTION_DATA_AVAILABLE)) {
			}

			if (action.equals(BtUartService.DEVICE_DOES_NOT_SUPPORT_UART)) {
				showToast( R.string.dev_not_support_uart );
				String mac = intent.getStringExtra("mac");
				// A device without the UART service is disconnected right after the toast.
				disconnect(mac);
			}

			if ( action.equals(BtUartService.SEARCH_MUSIC_FINISH) ) {
				// Looks up the list and the status text from the music popup, which
				// showMusicPopupWin inflates and which this broadcast fills in. When the
				// Bluetooth popup has replaced it, there is no list left to fill.
				ListView lv = (ListView)findViewById( R.id.list );
				if( lv == null ) {
					return;
				}
				mMusicListAdapter = new MusicListAdapter( MainActivity.this,
						MusicManager.getInstance().getMusicList() );
				lv.setAdapter( mMusicListAdapter );
				lv.setVisibility( View.VISIBLE );
				
				TextView tv = (TextView)findViewById( R.id.tv_music_dialog_status );
				tv.setVisibility( View.GONE );
			}
		}
	};

	/**
	 * Hands the bound service to BtManager; if initialize fails the activity finishes, yet
	 * setService still runs on the returned service.
	 */
	private ServiceConnection mServiceConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName className, IBinder rawBinder) {
			mService = ((BtUartService.LocalBinder) rawBinder).getService();
			Log.i(tag, "on BtUartService Connected mService= " + mService);
			
			if (!mService.initialize()) {
				Log.e(tag, "Unable to initialize BtUartService");
				finish();
			}
			mBtManager.setService(mService);
		}

		public void onServiceDisconnected(ComponentName classname) {
			Log.i(tag, "on BtUartService Disconnected mService= " + mService);
			mService = null;
		}
	};

	/**
	 * Binding completes asynchronously, so mService stays null until onServiceConnected, while the
	 * broadcast receiver is registered immediately.
	 */
	private void btServiceInit() {
		Intent bindIntent = new Intent(this, BtUartService.class);
		bindService(bindIntent, mServiceConnection, Context.BIND_AUTO_CREATE);

		regLocalReveiver();
	}

	@Override
	public void onStart() {
		super.onStart();
		Log.i(tag, "onStart()");
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		Log.i(tag, "onDestroy()");
		
		// Unregistering and unbinding are wrapped so that a failure, such as unbinding a service
		// that onCreate never bound, only logs and the rest of the cleanup still runs.
		try {
			LocalBroadcastManager.getInstance(this).unregisterReceiver(mUARTStatusChangeReceiver);
			unbindService(mServiceConnection);
		} catch (Exception e) {
			Log.e(tag, e.toString());
		}
		// Also stops the service itself and clears the reference, so the null checks elsewhere see
		// it as gone.
		if (mService != null) {
			mService.stopSelf();
			mService = null;
		}
		// Removes any pending animation frame so the runnable stops reposting itself after
		// destruction.
		stopScanAnimTimer();
	}

	@Override
	protected void onStop() {
		super.onStop();
		Log.i(tag, "onStop()");
	}

	@Override
	protected void onPause() {
		super.onPause();
		Log.i(tag, "onPause()");
		// Scanning and its animation stop whenever the activity leaves the foreground; they
		// restart only on a new scan request.
		stopScanBtDevices();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		Log.i(tag, "onRestart()");
	}

	@Override
	public void onResume() {
		super.onResume();
		Log.i(tag, "onResume()");
		
		// Redraws both bar labels from the stored alarm and brightness fields.
		setSeekbarBrightnessText();
		setSeekbarAlarmText();
	}

	/**
	 * Goes to the home screen instead of finishing the activity; with a popup open, onKeyDown
	 * handles the back key first.
	 */
	@Override
	public void onBackPressed() {
		Intent startMain = new Intent(Intent.ACTION_MAIN);
		startMain.addCategory(Intent.CATEGORY_HOME);
		startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(startMain);
	}

	/**
	 * Only reports whether Bluetooth was enabled; no scan is started here.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case ACTIVITY_REQ_ENABLE_BT:
			if( resultCode == Activity.RESULT_OK) {
				showToast( R.string.bt_turned_on );
			}
			else {
				Log.d(tag, "BT not enabled");
				showToast( R.string.bt_turn_on_failed );
			}
			break;
		default:
			Log.e(tag, "wrong request code");
			break;
		}
	}
	
	/**
	 * Registers the device saved by connectBtDevice under its address and name, clears that
	 * pending reference, refreshes the connect icon and dismisses the wait dialog.
	 */
	private void onDeviceConnected() {
		mService.stopPlayMusic();
		mService.stopRecord();
		Log.i(tag, "onDeviceConnected()");
		mDeviceManager.onNewDeviceConnected(mBtDeviceConnecting.getAddress(), 
				mBtDeviceConnecting.getName());
		mBtDeviceConnecting = null;

		showUi();
		if (mConnectingProgressDialog != null) {
			mConnectingProgressDialog.dismiss();
		}
		showToast(getResources().getString(R.string.connected));
	}

	/**
	 * Removes the device from DeviceManager, closes its connection in the service by address and
	 * refreshes the connect icon.
	 */
	private void onDeviceDisconnected(String mac) {
		mService.stopPlayMusic();
		mService.stopRecord();
		Log.i(tag, "onDeviceDisconnected()");

		mDeviceManager.onDeviceDisconnected(mac);
		mService.close( mac );

		showUi();
		showToast(getResources().getString(R.string.disconnected));
	}

	/**
	 * A found device that DeviceManager lists as connected is disconnected and removed, so it then
	 * appears as an unconnected scan result; the list refreshes once the Bluetooth popup has built
	 * its adapter.
	 */
	@Override
	public void onDeviceFound( BtScanResult info ) {
		List<Device> devs = mDeviceManager.getConnectedDevices();
		for (Device d : devs) {
			if (info.getDevice().getAddress().equals(d.getMac())) {
				disconnect(d.getMac());
				mDeviceManager.onDeviceDisconnected(d.getMac());
				break;
			}
		}
		if( mDevListAdapter != null ) {
			emptyView.setVisibility( View.GONE );
			mDevListAdapter.notifyDataSetChanged();
		}
	}

	@Override
	public void onScanFinish() {
		stopScanAnimTimer();
	}
	
	/**
	 * With a popup visible, a fresh back press closes it; a repeat count of 0 ignores auto-repeat
	 * from a held key.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if( (keyCode == KeyEvent.KEYCODE_BACK)
				&& event.getRepeatCount()==0 
				&& mIsShowingPopupWin ) {
			closePopupWin();
			return true;
		}
		return super.onKeyDown( keyCode, event );
	}

	private int alarm = 0;
	/**
	 * Any value other than the four upper stops, including 0, shows "off".
	 */
	private void setSeekbarAlarmText() {
		TextView tv = (TextView)findViewById( R.id.tv_sb_alarm );
		String s = "off";
		
		if (alarm == 25) {
			s = "30 min.";
		}
		else if (alarm == 50) {
			s = "1 hour";
		}
		else if (alarm == 75) {
			s = "2 hour";
		}
		else if (alarm == 100) {
			s = "3 hour";
		}
		
		tv.setText( s );
	}

	/**
	 * Percentage shown in the brightness label; it stays 100 until the bar is first released.
	 */
	private int brightness = 100;
	private void setSeekbarBrightnessText() {
		TextView tv = (TextView)findViewById( R.id.tv_sb_brightness );
		
		tv.setText( brightness + "%" );
	}

	/**
	 * Registers with LocalBroadcastManager, so only broadcasts sent through that same in-process
	 * manager arrive; onDestroy unregisters through it too.
	 */
	private void regLocalReveiver() {
		IntentFilter filter = new IntentFilter();
		filter.addAction(BtUartService.ACTION_GATT_READ_RSSI);
		filter.addAction(BtUartService.ACTION_GATT_CONNECTED);
		filter.addAction(BtUartService.ACTION_GATT_DISCONNECTED);
		filter.addAction(BtUartService.ACTION_GATT_SERVICES_DISCOVERED);
		filter.addAction(BtUartService.ACTION_DATA_AVAILABLE);
		filter.addAction(BtUartService.DEVICE_DOES_NOT_SUPPORT_UART);
		filter.addAction(BtUartService.SEARCH_MUSIC_FINISH);
		LocalBroadcastManager.getInstance(this).registerReceiver(mUARTStatusChangeReceiver, filter);
	}

	/**
	 * Shows only each track's musicName; the click listener reads the path from MusicManager's
	 * list at the same position, so both must refer to the same ordering.
	 */
	private class MusicListAdapter extends ArrayAdapter<MusicInfo> {

		public MusicListAdapter(Context context, List<MusicInfo> objects) {
			super(context, 0, objects);
		}

		@Override
		public View getView( int position, View convertView, ViewGroup parent ) {
			ViewHolder vh;

			if( convertView == null ) {
				convertView = LayoutInflater.from( MainActivity.this )
						.inflate( R.layout.layout_main_dialog_music_list_item, null );
				vh = new ViewHolder();
				vh.tvName = (TextView)convertView.findViewById( R.id.tv_name );
				convertView.setTag( vh );
			}
			else {
				vh = (ViewHolder)convertView.getTag();
			}

			MusicInfo item = getItem( position );
			vh.tvName.setText( item.musicName );

			return convertView;
		}

		public class ViewHolder {
			TextView tvName;
		}
	}

	/**
	 * Plays the tapped track, closes the popup and only then marks MODE_MUSIC as current.
	 */
	private AdapterView.OnItemClickListener mMusicListItemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			List<MusicInfo> list = MusicManager.getInstance().getMusicList();
			onClickMusic( list.get(position).data );
			closePopupWin();
			curMode = MODE_MUSIC;
			showUi();
		}
	};

	/**
	 * Stops playback and recording first, then, with a device connected, starts the chosen file
	 * with 0 as the second argument and sends music mode with the fixed values 255, 0, 0.
	 */
	private void onClickMusic(String musicPath) {
		mService.stopPlayMusic();
		mService.stopRecord();
		if( hasConnectedDev() ) {
			mService.playMusic( musicPath, 0 );
			mBtMsgManager.sendMsgSetModeMusic( 255, 0, 0 );
		}
		else {
			showToast( R.string.err_dev_not_connected );
		}
	}
	
	/**
	 * Shows the status text and hides the list until the SEARCH_MUSIC_FINISH broadcast builds a
	 * fresh adapter; if the service is not bound yet, no search starts and the status text stays.
	 */
	private void showMusicPopupWin() {
		mIsShowingPopupWin = true;
		
		mPopupWinLayout.setVisibility( View.VISIBLE );
		mPopupWinLayout.removeAllViews();
		View child = LayoutInflater.from( this ).inflate( R.layout.layout_main_dialog_music, null );
		ListView lv = (ListView)child.findViewById( R.id.list );
		mMusicListAdapter = new MusicListAdapter( this, MusicManager.getInstance().getMusicList() );
		lv.setAdapter( mMusicListAdapter );
		lv.setOnItemClickListener( mMusicListItemClickListener );

		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.MATCH_PARENT);
		mPopupWinLayout.addView( child, lp );
		mPopupWinType = POPUP_WIN_TYPE_MUSIC;
		
		lv.setVisibility( View.GONE );
		TextView tv = (TextView)child.findViewById( R.id.tv_music_dialog_status );
		tv.setVisibility( View.VISIBLE );
		if( mService != null ) {
			mService.startSearchMusic();
		}
	}

	/**
	 * Each mBtMsgManager send in this class runs only when this reports at least one connected
	 * device.
	 */
	private boolean hasConnectedDev() {
		return mDeviceManager.getConnectedDevCount() > 0;
	}
}
