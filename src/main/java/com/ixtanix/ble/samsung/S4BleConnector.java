/*
 * Bluetooth LE connector that drives a bound S4BleService through one lock-guarded state field
 * (idle, scanning, connecting, connected, sending, receiving, closing). Service events arrive as
 * Messages on a private HandlerThread, and BleHandler turns each one into a state change or a
 * base-class callback. Scans and connection attempts each run a daemon thread that polls every 50
 * ms and ends the operation when its timeout passes. Packer splits outgoing payloads of up to 250
 * bytes into numbered 20-byte packets, waiting for a write ack after each one, and rebuilds
 * incoming packets before handing the payload to decode and recv.
 */
package com.ixtanix.ble.samsung;

import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;

import com.ixtanix.ble.BleConnector;
import com.ixtanix.ble.BleDevice;
import com.ixtanix.util.Log;

import java.io.Serializable;
import java.util.ArrayList;

public class S4BleConnector extends BleConnector implements Serializable {

	/**
	 * Watches one connection attempt; its killed and timeout fields are read under lock, and case
	 * 4 in BleHandler sets timeout to 0 to end the attempt on its next 50 ms poll.
	 */
	class ConnectingRunnable implements Runnable {
		private int timeout;
		private boolean killed = false;

		ConnectingRunnable(int _timeout) {
			this.timeout = _timeout;
		}

		public void kill() {
			this.killed = true;
		}

		public void run() {
			long startTime = System.currentTimeMillis();
			try {
				// Cleared so that a disconnect message arriving before the connect message is
				// treated by BleHandler as a failed attempt, not as the loss of a live link.
				isConnOn = false;
				bleService.connect(bleDevice.getRemoteDevice());
				while (true) {
					Thread.sleep(50);
					boolean breaked = false;
					long currTime = System.currentTimeMillis();
					synchronized (lock) {
						if (killed)
							breaked = true;
						else if (currTime > (startTime + timeout)) {
							breaked = true;
							// State is moved to CONNECTED only so that disconnect passes its state
							// check and tells the service to drop the link; disconnect then
							// returns the state to IDLE after the failure has been reported.
							if (state == BLE_CONNING) {
								state = BLE_CONNECTED;
								connRunnable = null;
								onDeviceConnected(false);
								disconnect(bleDevice);
							}
						}
						if (breaked)
							break;
					}
				}
			} catch (InterruptedException e) {
				Log.info(e.getMessage());
			}
		}
	}

	/**
	 * The remote BluetoothDevice is looked up from the address the first time getRemoteDevice is
	 * called and cached after that.
	 */
	public class S4BleDevice extends BleDevice {
		public String address;
		BluetoothDevice remoteDevice;

		private S4BleDevice(String _name) {
			super(_name);
		}

		public S4BleDevice(String _name, String address) {
			super(_name);
			this.address = address;
		}

		public BluetoothDevice getRemoteDevice() {
			if (remoteDevice == null)
				remoteDevice = adapter.getRemoteDevice(address);
			return remoteDevice;
		}
	}

	/**
	 * Wire format for user packets is [0xf0, total payload size, 1-based packet index, up to 17
	 * payload bytes]. A 0xf1 packet reports a framing error to the peer, with the error code in
	 * its second byte.
	 */
	class Packer {
		static final byte MAX_BLE_IDO_PACK_LEN = 17;
		/**
		 * Payload limit, low enough that the total size fits in the one unsigned header byte.
		 */
		static final short MAX_IDO_PACK_LEN = 250;

		static final byte PACK_TYPE_BLE = (byte) 0xf1;
		static final byte PACK_TYPE_USER = (byte) 0xf0;
		static final byte BLE_ERROR_PACK_INDEX = (byte) 0x01;
		static final byte BLE_ERROR_PACK_SIZE = (byte) 0x02;
		static final byte PACK_BLE_SELF_DEF_LEN = (byte) 0x03;
		final static int BI_SEND_QUERY_TIMEOUT = 5000;

		private byte[] onWriteLock = new byte[0];
		private boolean onWrite = false;
		private boolean packSendOK = true;

		/**
		 * Returns false if the payload is too large, the service or device is gone, a write fails,
		 * or no ack arrives. Each packet must be acknowledged through ack() before the next one is
		 * built.
		 */
		public boolean send(byte[] data) {

			if (data.length > MAX_IDO_PACK_LEN)
				return false;
			int sendPackSize = data.length;
			// Ceiling division, so a 40-byte payload gives (39 / 17) + 1 = 3 packets carrying 17,
			// 17 and 6 bytes.
			int sendPackNum = ((sendPackSize - 1) / MAX_BLE_IDO_PACK_LEN) + 1;
			int sendPackIdx = 1;
			int sendFinLen = 0;
			packSendOK = true;
			while (true) {
				int unsendLen = sendPackSize - sendFinLen;
				int sendLen;
				if (unsendLen > MAX_BLE_IDO_PACK_LEN)
					sendLen = MAX_BLE_IDO_PACK_LEN;
				else
					sendLen = unsendLen;
				byte[] packData = new byte[sendLen + PACK_BLE_SELF_DEF_LEN];
				packData[0] = PACK_TYPE_USER;
				packData[1] = (byte) sendPackSize;
				packData[2] = (byte) sendPackIdx;
				System.arraycopy(data, sendFinLen, packData, PACK_BLE_SELF_DEF_LEN, sendLen);
				// write pack
				onWrite = false;
				// Checked on every packet because a disconnect on the handler thread can clear
				// bleDevice in the middle of a multi-packet send.
				synchronized (lock) {
					if ((bleService == null) || (bleDevice == null))
						return false;
					if (!bleService.send(bleDevice.getRemoteDevice(), packData)) {
						Log.error("send error");
						return false;
					}
				}

				// wait for send finished
				synchronized (onWriteLock) {
					// Waits at most 5000 one-millisecond waits, so a little over five seconds; an
					// ack's notify wakes the wait early, and onWrite then ends the loop.
					int i = 0;
					try {
						while ((i < BI_SEND_QUERY_TIMEOUT) && (!onWrite)) {
							onWriteLock.wait(1);
							i++;
						}
					} catch (InterruptedException e) {
						Log.info(e.getMessage());
					}
				}
				if (!onWrite) {
					Log.info(" onWrite false");
					return false;
				}

				sendFinLen += sendLen;
				// The payload is finished only once every byte has been sent and the last index
				// equals the computed packet count.
				if ((sendFinLen == sendPackSize) && (sendPackIdx == sendPackNum))
					break;
				sendPackIdx++;
			}
			return true;
		}

		/**
		 * Called on the handler thread when the service reports a completed write; it sets the
		 * flag that releases the waiting send loop.
		 */
		private void ack() {
			synchronized (onWriteLock) {
				onWrite = true;
				onWriteLock.notify();
			}

		}

		private void send_ble_def_error(byte error) {
			Log.error("error:" + error);
			byte[] buf = new byte[2];
			buf[0] = PACK_TYPE_BLE;
			buf[1] = error;
			bleService.send(bleDevice.getRemoteDevice(), buf);
		}

		/**
		 * Reassembly state for one incoming payload; recvPackIdx holds the last index accepted, so
		 * after clearRecvBuff the next expected index is 1.
		 */
		private int recvPackSize;
		private int recvPackNum;
		private int recvPackIdx;
		private int recvLen;

		private byte[] buff250 = new byte[MAX_IDO_PACK_LEN];

		private void clearRecvBuff() {
			recvPackSize = 0;
			recvPackNum = 0;
			recvPackIdx = 0;
			recvLen = 0;
		}

		/**
		 * Renders each byte as two lowercase hex digits and joins them, so {0x0a, 0xff} gives
		 * "0aff".
		 */
		public String getStringData(byte[] _data) {
			String buff = "";
			for (byte da : _data) {
				if (da <= 0)
					da += 256;

				buff += String.format("%1$02x", da);
			}
			return buff;
		}

		/**
		 * Runs on the handler thread under lock. Any framing fault sends a 0xf1 error to the peer,
		 * drops the partial payload and leaves RECVING for CONNECTED.
		 */
		private void recv(byte[] data) {

			synchronized (lock) {

				switch (data[0]) {
				case PACK_TYPE_USER:
					boolean doRecv = false;
					// User packets are taken while a send is in progress as well; from CONNECTED,
					// the first packet switches the state to RECVING.
					if ((state == BLE_SENDING) || (state == BLE_RECVING)) {
						doRecv = true;
					} else if (state == BLE_CONNECTED) {
						state = BLE_RECVING;
						doRecv = true;
					}
					if (doRecv) {
						// A packet must carry at least one payload byte, and its declared total
						// may not exceed 250.
						if ((data.length <= PACK_BLE_SELF_DEF_LEN)
								|| ((data[1] & 0xff) > MAX_IDO_PACK_LEN)) {
							send_ble_def_error(BLE_ERROR_PACK_SIZE);
							clearRecvBuff();
							if (state == BLE_RECVING)
								state = BLE_CONNECTED;
						} else {
							int idx = data[2] & 0xff;
							int len = data.length - PACK_BLE_SELF_DEF_LEN;
							// Packets must arrive in order with no gaps; a repeated or skipped
							// index drops everything received so far.
							if (idx != recvPackIdx + 1) {
								Log.info("idx:" + idx + " recIdx" + recvPackIdx);
								send_ble_def_error(BLE_ERROR_PACK_INDEX);
								clearRecvBuff();
								if (state == BLE_RECVING)
									state = BLE_CONNECTED;
							} else if (len > buff250.length - recvLen) {
								Log.info("len:" + len + " recvLen" + recvLen);
								send_ble_def_error(BLE_ERROR_PACK_SIZE);
								clearRecvBuff();
								if (state == BLE_RECVING)
									state = BLE_CONNECTED;
							} else {
								// Only packet 1 sets the expected size and count; later packets
								// are checked against them, but their own size bytes are ignored.
								if (1 == idx) {
									recvPackSize = data[1] & 0xff;
									recvPackNum = ((recvPackSize - 1) / MAX_BLE_IDO_PACK_LEN) + 1;
								}
								System.arraycopy(data, PACK_BLE_SELF_DEF_LEN, buff250, recvLen, len);
								recvLen += len;
								recvPackIdx++;
								// On the last expected packet, the payload is delivered only if
								// the byte count matches the declared size, so 3 packets totalling
								// 39 bytes against a declared 40 are rejected.
								if (recvPackNum == recvPackIdx) {
									if (recvLen == recvPackSize) {
										byte[] pack = new byte[recvLen];
										System.arraycopy(buff250, 0, pack, 0, recvLen);
										recvData(pack);
									} else
										send_ble_def_error(BLE_ERROR_PACK_SIZE);
									clearRecvBuff();
									if (state == BLE_RECVING)
										state = BLE_CONNECTED;
								}
							}
						}
					}

					break;
				// A framing error from the peer marks any send in progress as failed and ends the
				// link. State is first set to CONNECTED so that disconnect acts even while sending
				// or receiving.
				case PACK_TYPE_BLE:
					if (state == BLE_SENDING)
						packSendOK = false;
					Log.error("recv data[1]:" + data[1]);
					if (bleDevice != null)
						state = BLE_CONNECTED;
					disconnect(bleDevice);
					break;
				default:
					Log.error("recv data[0]:" + data[0]);
					if (bleDevice != null)
						state = BLE_CONNECTED;
					disconnect(bleDevice);
					break;
				}
			}

		}
	}

	/**
	 * Ends a scan after its timeout by cancelling it on the service and calling scanFinished. It
	 * only does this if the state is still SCANNING, so a scan already ended by connect or close
	 * is left alone.
	 */
	class ScanningRunnable implements Runnable {
		private int timeout;
		private boolean killed = false;

		ScanningRunnable(int _timeout) {
			this.timeout = _timeout;
		}

		public void kill() {
			this.killed = true;
		}

		public void run() {
			long startTime = System.currentTimeMillis();
			try {
				while (true) {
					Thread.sleep(50);
					boolean breaked = false;
					long currTime = System.currentTimeMillis();
					synchronized (lock) {
						if (killed)
							breaked = true;
						else if (currTime > (startTime + timeout)) {
							breaked = true;
							if (state == BLE_SCANNING) {
								state = BLE_IDLE;
								scanRunnable = null;
								bleService.cancelScan();
								scanFinished();
							}
						}
						if (breaked)
							break;
					}
				}
			} catch (InterruptedException e) {
				Log.info(e.getMessage());
			}
		}
	}

	/**
	 * Message codes from the service; BleHandler switches on the same numbers written as literals.
	 */
	static final int S4BLE_INIT_FINISHED = 1;
	static final int S4BLE_FOUND_DEVICE = 2;
	static final int S4BLE_CONNECTED = 3;
	static final int S4BLE_DISCONNECTED = 4;
	static final int S4BLE_ENABLE = 5;
	static final int S4BLE_DISABLE = 6;
	static final int S4BLE_RECV_DATA = 7;
	static final int S4BLE_WRITE_ACK = 8;

	private static final long serialVersionUID = 6626922359939778286L;

	private static final int SCANNING_TIMEOUT_MS = 10 * 1000;
	private static final int CONNECING_TIMEOUT_MS = 10 * 1000;

	/**
	 * Guards state, bleDevice and the runnable fields across the caller, handler and polling
	 * threads.
	 */
	private byte[] lock = new byte[] {};
	private ConnectingRunnable connRunnable;
	private ScanningRunnable scanRunnable;
	/**
	 * The state codes are only compared for equality, so their numeric values carry no order.
	 */
	private static int BLE_IDLE = 0x00;
	private static int BLE_SCANNING = 0X01;
	private static int BLE_CONNING = 0X03;
	private static int BLE_CONNECTED = 0X05;
	private static int BLE_SENDING = 0X06;
	private static int BLE_RECVING = 0X08;
	private static int BLE_CLOSE = 0X0a;

	private int state = BLE_IDLE;

	/**
	 * Bundle keys under which found devices and received data are read from service messages.
	 */
	static String KEY_DEVICE = "deviceKey";
	static String KEY_DATA = "dataKey";

	/**
	 * True only after the service reports a connection during an attempt; it tells a dropped link
	 * apart from a failed attempt.
	 */
	private boolean isConnOn = false;
	private BleHandler bleHandler = null;
	private HandlerThread bleThread = null;
	private S4BleService bleService = null;
	private S4BleDevice bleDevice = null;

	/**
	 * Addresses already reported in the current scan, so each device is reported once per scan.
	 */
	private ArrayList<String> addressList = new ArrayList<String>();

	private Packer packer = new Packer();

	/**
	 * Runs on bleThread, so callbacks such as initFinished, foundDevice and recvData reach the
	 * base class on that thread. Code 5 falls to the default branch and is ignored.
	 */
	static class BleHandler extends Handler {
		S4BleConnector connector = null;

		public BleHandler(Looper _looper, S4BleConnector _connector) {
			super(_looper);
			connector = _connector;
		}

		@Override
		public void handleMessage(Message _msg) {

			switch (_msg.what) {
			case 1:
				connector.initFinished();
				break;
			case 2: {
				Bundle bundle = _msg.getData();
				if (bundle != null) {
					BluetoothDevice device = (BluetoothDevice) bundle.getParcelable(KEY_DEVICE);
					connector.foundDevice(device);
				}
				break;
			}
			// A connect event counts only while an attempt is pending; it stops the timeout thread
			// before reporting success.
			case 3:
				synchronized (connector.lock) {
					if (connector.state == BLE_CONNING) {
						if (connector.connRunnable != null) {
							connector.connRunnable.kill();
							connector.connRunnable = null;
						}
						connector.state = BLE_CONNECTED;
						connector.isConnOn = true;
						connector.onDeviceConnected(true);
					}
				}
				break;
			// A link that was up is torn down locally and reported, whether or not a transfer was
			// running.
			case 4:
				synchronized (connector.lock) {
					if (connector.isConnOn) {

						if ((connector.state == BLE_CONNECTED) || (connector.state == BLE_SENDING) || (connector.state == BLE_RECVING)) {
							connector.state = BLE_CONNECTED;
							connector.disconnectInner();
							connector.onDeviceDisconnected();
						} else if (connector.state == BLE_IDLE) {
							connector.onDeviceDisconnected();
						}
					} else if (connector.state == BLE_CONNING) {
						// A disconnect during an attempt zeroes the timeout, so the connecting
						// thread reports failure on its next poll.
						if (connector.connRunnable != null)
							connector.connRunnable.timeout = 0;
					}
				}
				break;
			// Bluetooth turned off: local state is reset, and any scan or connection attempt is
			// stopped before btClosed is called.
			case 6:
				connector.disconnectInner();
				synchronized (connector.lock) {
					if (connector.scanRunnable != null) {
						connector.scanRunnable.kill();
						connector.scanRunnable = null;
						connector.scanFinished();
					}
					if (connector.connRunnable != null) {
						connector.connRunnable.kill();
						connector.connRunnable = null;
						connector.disconnect(connector.bleDevice);
					}
				}
				connector.btClosed();
				break;

			case 7: {
				Bundle bundle = _msg.getData();
				byte[] data = (byte[]) bundle.getByteArray(KEY_DATA);

				if ((data != null) && (data.length > 0)) {
					connector.packer.recv(data);
				}
				break;
			}
			case 8:
				connector.packer.ack();
				break;
			default:

			}
		}
	}

	/**
	 * Set up once the service is bound; the service's events are routed to a handler on a new
	 * thread.
	 */
	private ServiceConnection serviceConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName className, IBinder service) {
			Log.info("onServiceConnected");
			bleService = ((S4BleService.BleBinder) service).getService();
			bleThread = new HandlerThread("bleThread");
			bleThread.start();
			bleHandler = new BleHandler(bleThread.getLooper(), S4BleConnector.this);
			bleService.setHandler(bleHandler);

			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				Log.info(e.getMessage());
			}

			// initFinished is posted to the handler thread instead of being called from this bind
			// callback.
			Message msg = Message.obtain(bleHandler, S4BLE_INIT_FINISHED);
			bleHandler.sendMessage(msg);
		}

		// unbindService does not trigger this callback, so close calls it directly to release the
		// service and stop the thread.
		public void onServiceDisconnected(ComponentName className) {
			Log.info("onServiceDisconnected");
			bleService = null;
			if (bleThread != null)
				bleThread.quit();
		}
	};

	public S4BleConnector(Context _context) {
		super(_context);
	}

	/**
	 * Resets local state without asking the service to disconnect; used when the service has
	 * already reported the link down.
	 */
	private void disconnectInner() {
		synchronized (lock) {
			packer.clearRecvBuff();
			state = BLE_IDLE;
			this.bleDevice = null;
		}
	}

	/**
	 * Runs on the handler thread; devices reported outside a scan are dropped.
	 */
	private void foundDevice(BluetoothDevice _device) {
		if (_device != null) {
			synchronized (lock) {
				if (state == BLE_SCANNING) {
					String name = _device.getName();
					String address = _device.getAddress();
					// Wraps a newly seen address in an S4BleDevice and passes it to the
					// foundDevice overload that takes a BleDevice.
					if (!addressList.contains(address)) {
						addressList.add(address);
						S4BleDevice s4device = new S4BleDevice(name, address);
						foundDevice(s4device);
					}
				}
			}
		}
	}

	/**
	 * Called under lock with a complete payload; decode runs before recv.
	 */
	private void recvData(byte[] _data) {
		decode(_data);
		recv(_data);
	}

	/**
	 * Ignored unless the connector is idle with no scan running; the state is claimed under lock
	 * before the scan starts.
	 */
	@Override
	public void scan(int timeoutMilliSeconds) {
		synchronized (lock) {
			if ((state != BLE_IDLE) || (scanRunnable != null))
				return;
			state = BLE_SCANNING;
		}

		addressList.clear();
		bleService.startScan();

		if (scanRunnable == null) {
			scanRunnable = new ScanningRunnable(timeoutMilliSeconds);
			Thread scanningThread = new Thread(scanRunnable);
			scanningThread.setDaemon(true);
			scanningThread.start();
		}
	}

	public void scan() {
		scan(SCANNING_TIMEOUT_MS);
	}

	/**
	 * Connects from IDLE or SCANNING, ends any running scan first, and reports the result through
	 * onDeviceConnected.
	 */
	@Override
	public void connect(BleDevice _device, int timeoutMilliSeconds) {
		S4BleDevice device = (S4BleDevice) _device;
		synchronized (lock) {
			if ((state != BLE_SCANNING) && (state != BLE_IDLE))
				return;
			if (device == null)
				return;
			// Devices are compared by reference, so a second S4BleDevice with the same address is
			// refused while another is held.
			if ((bleDevice != null) && (bleDevice != device))
				return;
			if (scanRunnable != null) {
				scanRunnable.kill();
				scanRunnable = null;
				bleService.cancelScan();
				scanFinished();
			}
			bleDevice = device;

			state = BLE_CONNING;
		}

		connRunnable = new ConnectingRunnable(timeoutMilliSeconds);
		Thread connectingThread = new Thread(connRunnable);
		connectingThread.setDaemon(true);
		connectingThread.start();
	}

	public void connect(BleDevice _device) {
		connect(_device, CONNECING_TIMEOUT_MS);
	}

	/**
	 * Acts only on the held device instance while CONNECTED or closing; in any other state, or for
	 * another device, nothing happens.
	 */
	@Override
	public void disconnect(BleDevice _device) {
		S4BleDevice device = (S4BleDevice) _device;
		synchronized (lock) {
			if (((state == BLE_CONNECTED) || (state == BLE_CLOSE)) && ((bleDevice != null) && (bleDevice == device))) {
				bleService.disconnect(device.getRemoteDevice());
				packer.clearRecvBuff();
				state = BLE_IDLE;
				bleDevice = null;
			}
		}
	}

	/**
	 * Returns true only if every packet was acknowledged, the peer sent no error, and the link was
	 * still in SENDING afterwards.
	 */
	@Override
	public boolean send(byte[] data) {
		synchronized (lock) {
			if (state != BLE_CONNECTED)
				return false;
			if (bleDevice == null)
				return false;
			if ((data == null) || (data.length == 0))
				return false;
			// SENDING blocks other sends and disconnect calls while still accepting incoming user
			// packets.
			state = BLE_SENDING;
		}

		encode(data);
		boolean result = packer.send(data);

		// If the state left SENDING during the send, as after a peer error or a dropped link, the
		// send counts as failed.
		synchronized (lock) {
			if (state == BLE_SENDING) {
				state = BLE_CONNECTED;
				if (result && packer.packSendOK)
					return true;
				else
					return false;
			} else
				return false;
		}
	}

	/**
	 * The first call starts and binds the service, and initFinished follows from
	 * onServiceConnected; later calls post INIT_FINISHED straight to the existing handler.
	 */
	@Override
	public void initService() {
		super.initService();

		if (bleService == null) {
			Intent bindIntent = new Intent(context, S4BleService.class);
			context.startService(bindIntent);
			context.bindService(bindIntent, serviceConnection, Context.BIND_AUTO_CREATE);
		} else {
			Message msg = Message.obtain(bleHandler, S4BLE_INIT_FINISHED);
			bleHandler.sendMessage(msg);
		}
	}

	@Override
	public void close() {
		synchronized (lock) {
			// CLOSE makes scan, connect and send refuse, while disconnect still works.
			state = BLE_CLOSE;
			if (scanRunnable != null) {
				scanRunnable.kill();
				scanRunnable = null;
			}
			if (connRunnable != null) {
				connRunnable.kill();
				connRunnable = null;
			}
		}

		// Gives the polling threads, which wake every 50 ms, time to see kill() and exit.
		try {
			Thread.sleep(200);
		} catch (InterruptedException e) {
			Log.info();
		}
		disconnect(bleDevice);
		super.close();
		Log.info("close");
		context.unbindService(serviceConnection);
		// Invoked by hand because unbinding does not call it; this clears bleService and quits
		// bleThread before the service is stopped.
		serviceConnection.onServiceDisconnected(null);
		context.stopService(new Intent(context, S4BleService.class));
	}
}
