/*
 * Abstract BLE connector that detects which BLE stack the device offers, hands out one shared
 * subclass instance for it, and forwards subclass events to a single BleListener. Detection runs
 * once and is cached in the static phoneType, which getInstance uses to pick the subclass. Callers
 * take exclusive use through occupy and give it back with free, which may switch Bluetooth off
 * depending on whether it was on before. Turning Bluetooth off or restarting it registers
 * bluetoothReceiver, issues the adapter command, then polls flags that the receiver sets until the
 * state change arrives or about five seconds pass.
 */
package com.ixtanix.ble;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;

import com.ixtanix.ble.google.GoogleBleConnector;
import com.ixtanix.ble.samsung.Note2BleConnector;
import com.ixtanix.ble.samsung.S4BleConnector;
import com.ixtanix.util.Log;
import com.valdatec.app.util.AppPreferencesUtils;
import com.valdatec.app.util.LogUtils;

import java.lang.reflect.Method;

/**
 * 抽象连接器
 */
public abstract class BleConnector {

	// 手机类型
	public static int NO_SUPPORT_BLE_PHONE = 0;
	public static int SAMSUNG_S4_OS_4_2 = 1;
	public static int SAMSUNG_N2_OS_4_1 = 2;
	public static int ANDROID_4_3 = 3;
	/**
	 * ERROR also serves as the not-probed-yet value of phoneType; isBlePhone replaces it on its
	 * first call.
	 */
	public static int ERROR = -1;
	// 当前手机类型
	public static int phoneType = ERROR;
	// 已打开蓝牙标志
	public static int BTS_OPENED = 1;
	// 蓝牙关闭标志
	public static int BTS_CLOSED = 0;
	// 记录是否打开蓝牙
	public static String BT_STATE_CFG = "bt_state_cfg";
	/**
	 * Request code sent with the enable-Bluetooth system dialog, so the calling Activity can
	 * recognise the reply in onActivityResult.
	 */
	public static final int REQUEST_ENABLE_BT = 1;
	/**
	 * Return codes of getBluetoothState.
	 */
	public static final int BT_NOT_SUPPORTED = 1;
	public static final int BT_DISABLED = 2;
	public static final int BT_ENABLED = 3;
	public static final int BLE_INIT_FAIL = 6;
	/**
	 * The wait loops poll at most MAX_BT_COUNT times and sleep COUNT_MS each time, so a state
	 * change is awaited for at most about 100 × 50 = 5000 ms.
	 */
	public static final int MAX_BT_COUNT = 100;
	public static final int COUNT_MS = 50;
	
	/**
	 * Owner tags for occupy and free; BLE_V2_IDLE means nobody holds the connector.
	 */
	public static int BLE_V2_IDLE = 0;
	public static int BLE_V2_MANUAL_SYNC = 1;
	public static int BLE_V2_AUTO_SYNC = 2;
	public static int BLE_V2_BIND_SYNC = 3;
	public static int BLE_V2_UPGRADE_SYNC = 4;
	public static int BLE_EXIT = 5;
	
	/**
	 * Set only by bluetoothReceiver and cleared by the wait loops just before they disable or
	 * enable the adapter, so a loop stops as soon as the matching broadcast arrives.
	 */
	private boolean closed;
	private boolean enabled;
	
	/**
	 * Shared per-process connector, created by getInstance and cleared by close.
	 */
	private static BleConnector instance = null;
	/**
	 * Zero-length array used only as a monitor, so replacing the listener and dispatching
	 * callbacks never interleave.
	 */
	private byte[] callbackLock = new byte[0];
	BleListener bleListener;
	protected BluetoothAdapter adapter = null;
	protected Context context = null;
	private ProgressDialog dialog;
	
	/**
	 * Current owner tag, changed only inside synchronized(this) in occupy and free.
	 */
	private int occupiedType = BLE_V2_IDLE;
	/**
	 * Decided in occupy: true when Bluetooth was already on and not recorded as opened by this
	 * app, so free leaves it on.
	 */
	private boolean needKeepOn = false;
	
	// 蓝牙变化广播监听器
	private BroadcastReceiver bluetoothReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals(
					BluetoothAdapter.ACTION_STATE_CHANGED)) {
				// A missing extra yields -1, which matches neither case, and intermediate states
				// are ignored as well.
				switch (intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1)) {
				case BluetoothAdapter.STATE_OFF:
					closed = true;
					break;
				case BluetoothAdapter.STATE_ON:
					enabled = true;
					break;
				}
			}
		}
	};

	public BleConnector(Context context) {
		// Only the application context is kept, so the long-lived shared instance holds no
		// Activity.
		this.context = context.getApplicationContext();
	}

	@TargetApi(18)
	public void initService() {
		// The default adapter is the fallback; on the API 18 path it is replaced by the
		// BluetoothManager adapter, and if that lookup throws, the default one stays.
		adapter = BluetoothAdapter.getDefaultAdapter();
		if (phoneType == ANDROID_4_3) {
			try {
				BluetoothManager bm = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
				adapter = bm.getAdapter();
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/*
	 * 调用系统交互框，提示用户开启蓝牙
	 */
	public void initBluetooth(Activity activity) {
		Intent enableBtIntent = new Intent(
				BluetoothAdapter.ACTION_REQUEST_ENABLE);
		// The result reaches the Activity later; this method does not wait for Bluetooth to come
		// on.
		activity.startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
	}

	public int getBluetoothState() {
		// Reads the default adapter on every call instead of the adapter field, so it works before
		// initService runs.
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		if (adapter == null)
			return BT_NOT_SUPPORTED;
		else if (!adapter.isEnabled())
			return BT_DISABLED;
		else
			return BT_ENABLED;
	}

	public void close() {
		instance = null;
	}

	public abstract void scan(int timeoutInSeconds);

	public abstract void connect(BleDevice device, int type);

	public abstract void disconnect(BleDevice device);

	public abstract boolean send(byte[] buffer);

	public final void setBleListener(BleListener bleListener) {
		synchronized (callbackLock) {
			this.bleListener = bleListener;
		}
	}
	
	/**
	 * Grants exclusive use to the first caller while the owner is idle and returns true; every
	 * later call, even with the same type, returns false until free releases it. Example: with the
	 * preference not BTS_OPENED and Bluetooth already on, needKeepOn becomes true and free leaves
	 * Bluetooth on; with the preference BTS_OPENED, free closes it.
	 */
	public boolean occupy(int type){
		synchronized (this) {
			if(occupiedType == BLE_V2_IDLE){
				occupiedType = type;
				int state = AppPreferencesUtils.getInt(context, BT_STATE_CFG);
				if(state == BTS_OPENED){
					needKeepOn = false;
				}else{
					if(BluetoothAdapter.getDefaultAdapter().isEnabled()){
						needKeepOn = true;
					}else{
						needKeepOn = false;
					}
				}
				return true;
			}else{
				if(type == occupiedType){
					return false;
				}
				return false;
			}
		}
	}

	public void free(int type) {
		synchronized (this) {
			// A free with a type other than the current owner does nothing, so one user cannot
			// release another's hold.
			if(occupiedType == type){
				occupiedType = BLE_V2_IDLE;
				if (needKeepOn == true) {
					return;
				}
				// closeBluetooth can block for up to about 5 s while this lock is held; the
				// elapsed time is logged.
				long start = System.currentTimeMillis();
				closeBluetooth();
				long end = System.currentTimeMillis();
				LogUtils.i(context, "close" + (end - start));
			}
		}
	}

	/**
	 * Returns null on devices without a supported BLE stack. The subclass is chosen from the
	 * cached phoneType, and the same object is returned until close clears it.
	 */
	public static BleConnector getInstance(Context context) {
		if (!isBlePhone(context)) {
			return null;
		}
		if (instance == null) {
			if (phoneType == ANDROID_4_3) {
				instance = new GoogleBleConnector(context);
			}
			else if (phoneType == SAMSUNG_S4_OS_4_2) {
				instance = new S4BleConnector(context);
			}
			else if(phoneType == SAMSUNG_N2_OS_4_1){
				instance = new Note2BleConnector(context);
			}
		}
		return instance;
	}
	
	public static int getPhoneType(Context context) {
		// Called only to probe and cache phoneType.
		isBlePhone(context);
		return phoneType;
	}

	public static boolean isBlePhone(Context context) {
		boolean result = false;
		// Any value other than ERROR means a probe already ran, so its cached answer is reused.
		if (phoneType != ERROR) {
			result = (phoneType != NO_SUPPORT_BLE_PHONE);
		}
		else {
			// Marked unsupported before probing, so a failed probe is not repeated on later calls.
			phoneType = NO_SUPPORT_BLE_PHONE;
			PackageManager pm = context.getPackageManager();
			boolean supportBLE = pm
					.hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
			// Checks in order: the platform BLE feature on API 18 or later, then a vendor GATT
			// callback class that can be loaded by name, then a startLeDiscovery method declared
			// on BluetoothAdapter. The first match decides phoneType.
			if (supportBLE && Build.VERSION.SDK_INT >= 18) {
				Log.info("android 4.3 ...");
				result = true;
				phoneType = ANDROID_4_3;
				android.util.Log.e("TAG", phoneType + " ");
			}
			else {
				try {
					Class.forName("com.samsung.android.sdk.bt.gatt.BluetoothGattCallback");
					result = true;
					phoneType = SAMSUNG_S4_OS_4_2;
					android.util.Log.e("TAG", phoneType + " ");
				}
				catch (Exception e) {
					result = false;
				}
				// 反射获取类，再遍历方法取得N2
				if (!result) {
					try {
						// 方法：找出所有BluetoothAdapter的方法，如果找到startLeDiscovery即为N2
						Class bleAdapterClass = Class
								.forName("android.bluetooth.BluetoothAdapter");
						Method[] ms = bleAdapterClass.getDeclaredMethods();
						for (Method m : ms) {
							if (m.getName().equals("startLeDiscovery")) {
								result = true;
								phoneType = SAMSUNG_N2_OS_4_1;
								android.util.Log.e("TAG", phoneType + " ");
								break;
							}
						}
					}
					catch (Exception e) {
					}
				}
			}
		}
		return result;
	}

	/**
	 * Scrambles the buffer in place: each adjacent pair of bytes is swapped, and each byte has 1
	 * subtracted and is XORed with 0x93. With an odd length the last byte is left alone; for
	 * example, length 5 processes pairs (0,1) and (2,3) and leaves index 4.
	 */
	protected void encode(byte[] buffer) {
		int len = buffer.length;
		if (len % 2 != 0)
			len--;
		byte temp;
		for (int i = 0; i < len; i += 2) {
			temp = buffer[i];
			buffer[i] = (byte) ((buffer[i + 1] - 1) ^ 0x93);
			buffer[i + 1] = (byte) ((temp - 1) ^ 0x93);
		}
	}

	/**
	 * Exact inverse of encode: XOR with 0x93, add 1 and swap the pair back; the trailing byte of
	 * an odd-length buffer is not touched.
	 */
	protected void decode(byte[] buffer) {
		int len = buffer.length;
		if (len % 2 != 0)
			len--;
		byte temp;
		for (int i = 0; i < len; i += 2) {
			temp = buffer[i];
			buffer[i] = (byte) ((buffer[i + 1] ^ 0x93) + 1);
			buffer[i + 1] = (byte) ((temp ^ 0x93) + 1);
		}
	}

	/**
	 * Dispatch helpers called by subclasses; each holds callbackLock and drops the event when no
	 * listener is set.
	 */
	protected final void initFinished() {
		synchronized (callbackLock) {
			if (bleListener != null)
				bleListener.initFinished();
		}
	}

	protected final void scanFinished() {
		synchronized (callbackLock) {
			if (bleListener != null)
				bleListener.scanFinished();
		}
	}

	protected final void foundDevice(BleDevice device) {
		synchronized (callbackLock) {
			if (bleListener != null) {
				// The name is uppercased in place on the passed device before the listener sees
				// it.
				if (device.name != null) device.name = device.name.toUpperCase();
				bleListener.foundDevice(device);
			}
		}
	}

	protected final void onDeviceConnected(boolean success) {
		synchronized (callbackLock) {
			if (bleListener != null)
				bleListener.onDeviceConnected(success);
		}
	}

	protected final void onDeviceDisconnected() {
		synchronized (callbackLock) {
			if (bleListener != null)
				bleListener.onDeviceDisconnected();
		}
	}

	protected final void recv(byte[] buffer) {
		synchronized (callbackLock) {
			if (bleListener != null)
				bleListener.recv(buffer);
		}
	}
	
	protected final void btClosed() {
		
	}
	
	/**
	 * Turns Bluetooth off on exit only when the preference records that this app opened it, then
	 * records it as closed; it does not wait for the off broadcast.
	 */
	public synchronized void closeByExit() {
		int state = AppPreferencesUtils.getInt(context, BT_STATE_CFG);
		if (state == BTS_OPENED) {
			BluetoothAdapter adpter = BluetoothAdapter.getDefaultAdapter();
			adpter.disable();
			try {
				Thread.sleep(COUNT_MS);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			AppPreferencesUtils.putInt(context, BT_STATE_CFG, BTS_CLOSED);
		}
	}
	
	public void closeBluetooth() {
		// The receiver is registered before disabling so the STATE_OFF broadcast is not missed,
		// and it is unregistered at the end on every normal path, including when Bluetooth was
		// already off.
		Context appContext = context.getApplicationContext();
		// 注册广播监听器
		IntentFilter filter = new IntentFilter();
		filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
		appContext.registerReceiver(bluetoothReceiver, filter);
		try {
			Thread.sleep(COUNT_MS);
		} catch (InterruptedException e1) {
			e1.printStackTrace();
		}
		BluetoothAdapter adp = BluetoothAdapter.getDefaultAdapter();
		if (adp != null && adp.isEnabled()) {// 发现蓝牙已经打开，就进行关闭
			int count = MAX_BT_COUNT;
			// Cleared before disable so a stale true from an earlier broadcast cannot end the wait
			// early.
			closed = false;
			synchronized (this) {
				adp.disable();
				//保存蓝牙状态
				AppPreferencesUtils.putInt(context, BT_STATE_CFG, BTS_CLOSED);
				try {
					Thread.sleep(COUNT_MS);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			// 等待关闭
			while (!closed && count > 0) {
				count--;
				try {
					Thread.sleep(COUNT_MS);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
		// 取消广播监听器
		appContext.unregisterReceiver(bluetoothReceiver);
	}

	public void resetBluetooth() {
		resetBluetooth(null, true);
	}
	
	public void resetBluetoothWithoutRecord() {
		resetBluetooth(null, false);
	}

	/**
	 * Turns Bluetooth off if it is on, then on again, waiting up to about 5 s for each broadcast.
	 * With recorded true, the preference tracks each step and ends at BTS_OPENED, so occupy and
	 * closeByExit later treat Bluetooth as opened by this app. With an activity, a progress dialog
	 * that cannot be cancelled is shown on the UI thread, while all the sleeping happens on the
	 * calling thread.
	 */
	public void resetBluetooth(final Activity activity, final boolean recorded) {
		Context appContext = context.getApplicationContext();
		if (activity != null) {
			// 显示dialog
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					dialog = new ProgressDialog(activity);
					dialog.setMessage("正在重启蓝牙…");
					dialog.setCancelable(false);
					dialog.show();
				}
			});
		}
		long start = System.currentTimeMillis();
		// 注册广播监听器
		IntentFilter filter = new IntentFilter();
		filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
		appContext.registerReceiver(bluetoothReceiver, filter);

		try {
			Thread.sleep(2 * COUNT_MS);
		} catch (InterruptedException e1) {
			e1.printStackTrace();
		}
		// 获取适配器
		BluetoothAdapter adp = BluetoothAdapter.getDefaultAdapter();
		if (adp.isEnabled()) {// 发现蓝牙已经打开，就进行重启：先关闭
			int count = MAX_BT_COUNT;
			closed = false;
			synchronized (this) {
				adp.disable();
				//保存蓝牙状态
				if(recorded){
					AppPreferencesUtils.putInt(context, BT_STATE_CFG, BTS_CLOSED);
				}
				try {
					Thread.sleep(COUNT_MS);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			// 等待关闭
			while (!closed && count > 0) {
				count--;
				try {
					Thread.sleep(COUNT_MS);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
		// 开启
		{
			int count = MAX_BT_COUNT;
			// Cleared before enable, just as closed is before disable, so only a fresh STATE_ON
			// ends the wait.
			enabled = false;
			synchronized (this) {
				adp.enable();
				//保存蓝牙状态
				if(recorded){
					AppPreferencesUtils.putInt(context, BT_STATE_CFG, BTS_OPENED);
				}
				try {
					Thread.sleep(COUNT_MS);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			// 等待开启
			while (!enabled && count > 0) {
				count--;
				try {
					Thread.sleep(COUNT_MS);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
		long end = System.currentTimeMillis();
		Log.info("resetBT using " + (end - start) + " ms");
		if (activity != null) {
			// Keeps the dialog up for at least 3000 ms from start; for example, after 1200 ms it
			// sleeps another 1800 ms. The end > start test skips the extra wait if the clock went
			// backwards.
			if (end < start + 3000 && end > start) {
				try {
					Thread.sleep((start + 3000) - end);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			dialog.dismiss();
		}
		// 取消广播监听器
		appContext.unregisterReceiver(bluetoothReceiver);
	}
}
