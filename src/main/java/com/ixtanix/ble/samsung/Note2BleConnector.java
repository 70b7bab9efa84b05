/*
 * Drives one BLE link at a time through a bound service, moving a single state value (guarded by
 * lock) through idle, scanning, connecting, connected, sending, receiving and close. Service
 * events reach BleHandler on its own HandlerThread. That handler chains the connected event,
 * characteristic discovery and the descriptor write before it reports a connection. Polling
 * runnables on daemon threads end scans and failed connects on timeout. Incoming notifications
 * pass through RecvMonitorRunnable, which collapses repeats, then through Packer, which rebuilds
 * framed messages before decode and recv; outgoing data is encoded and split into frames by
 * Packer. initService must run first so bleService and bleHandler exist.
 */
package com.ixtanix.ble.samsung;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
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
import com.samsung.bluetoothle.BluetoothLEClientChar;

import java.lang.reflect.Method;
import java.util.ArrayList;

public class Note2BleConnector extends BleConnector {
	
	/**
	 * Zero-length array used only as a monitor. It guards state, bleDevice, scanRunnable,
	 * connRunnable, isConnOn and Packer's receive counters across the caller, handler and runnable
	 * threads.
	 */
	private byte[] lock = new byte[0];
	/**
	 * Connection states are only ever compared for equality, never ordered.
	 */
	private static int BLE_IDLE = 0;
	private static int BLE_SCANNING = 1;
	private static int BLE_CONNING = 3;
	private static int BLE_CONNECTED = 5;
	private static int BLE_SENDING = 6;
	private static int BLE_RECVING = 8;
	private static int BLE_CLOSE = 10;
	/**
	 * Message codes read by BleHandler.handleMessage. INIT_FINISHED, FOUND_DEVICE, WRITE_CFG_DESC
	 * and RECV_DATA_EX are posted from this class itself.
	 */
	static final int N2BLE_INIT_FINISHED = 1;
	static final int N2BLE_FOUND_DEVICE = 2;
	static final int N2BLE_CONNECTED = 3;
	static final int N2BLE_DISCONNECTED = 4;
	static final int N2BLE_WRITE_CFG_DESC = 5;
	static final int N2BLE_DISCOVERY_PROFILE_CHARS = 6;
	static final int N2BLE_RECV_DATA = 7;
	static final int N2BLE_WRITE_ACK = 8;
	static final int N2BLE_RECV_DATA_EX = 9;
	static final int N2BLE_DISABLE = 10;
	/**
	 * Bundle keys for the device, the payload bytes and a UUID carried inside handler messages.
	 */
	static String KEY_DEVICE = "deviceKey";
	static String KEY_DATA = "dataKey";
	static String KEY_UUID = "uuidKey";
	/**
	 * Hidden adapter and device methods are resolved by reflection once and cached for all
	 * instances. They stay null if lookup fails, so each later call repeats the lookup.
	 */
	private static Method LE_DISCOVERY_METHOD = null;
	private static Method GET_DEVICE_TYPE_METHOD = null;
	private static Method REMOVE_BOND_METHOD = null;
	private static Method CREATE_BOND_METHOD = null;

	private int state = BLE_IDLE;	
	private Note2BleService bleService;
    /**
     * Set true only when the descriptor write completes a connection. BleHandler uses it to tell a
     * dropped live link from a failed connect attempt.
     */
    private boolean isConnOn = false;
    private RecvMonitorRunnable recvMonitor = null;
    private BleHandler bleHandler = null;
	private HandlerThread bleThread = null;
	private static final int SCANNING_TIMEOUT_MS = 10000;

	private ScanningRunnable scanRunnable;
	/**
	 * Registered in the constructor for device-found and discovery-finished broadcasts, and
	 * unregistered in close.
	 */
	private Note2BleReceiver bleReceiver = new Note2BleReceiver();
	private Note2BleDevice bleDevice = null;
	/**
	 * Addresses already reported during the current scan. It is cleared at each scan start, so a
	 * device is reported at most once per scan.
	 */
	private ArrayList<String> addressList = new ArrayList<String>();
	private static final int CONNECING_TIMEOUT_MS = 10000;
	private ConnectingRunnable connRunnable;
	private Packer packer = new Packer();
	
	/**
	 * Binding sets up the handler thread and receive monitor; disconnection tears them down.
	 */
	private ServiceConnection serviceConnection = new ServiceConnection(){
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			Log.info("onServiceConnected");
            bleService = ((Note2BleService.BleBinder)service).getService();
            // The handler gets its own looper thread, so service callbacks and the blocking sleeps
            // inside handleMessage run off the caller's thread.
            bleThread = new HandlerThread("bleThread");
            bleThread.start();
            bleHandler = new BleHandler(bleThread.getLooper(), Note2BleConnector.this);
            bleService.setHandler(bleHandler);
            recvMonitor = new RecvMonitorRunnable();
        	new Thread(recvMonitor).start();
            try {
        		Thread.sleep(100);
        	} catch (InterruptedException e) {
        		Log.info(e.getMessage());
        	}
            // INIT_FINISHED is queued after a 100 ms pause, once the monitor thread has been
            // started.
            Message msg = Message.obtain(bleHandler, N2BLE_INIT_FINISHED);
      	  	bleHandler.sendMessage(msg);
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			Log.info("onServiceDisconnected");
            bleService = null;
            // Quitting stops the looper, but bleHandler keeps its reference, so messages sent to
            // it afterwards are not handled.
            if (bleThread != null){
                bleThread.quit();
            }
            if (recvMonitor != null){
            	recvMonitor.kill();
            	recvMonitor = null;
            }
		}
	};

	/**
	 * Collects raw notification payloads from the handler thread and forwards only changes. Each
	 * payload that differs from the last one kept replaces it, and the previously pending one is
	 * exported first. The pending payload goes out once a wake finds the queue empty. Example: a
	 * queue of [A, A, B] exports A and leaves B pending; B goes out on the next empty wake, at
	 * most 50 ms later.
	 */
	class RecvMonitorRunnable implements Runnable {
		private byte [] lock = new byte[0];
		boolean alive = true;
		public void kill(){
			alive = false;
		}
        ArrayList<byte[]> buffer = new ArrayList<byte[]>();
        /**
         * Copies each non-empty payload so later changes to the caller's array cannot reach the
         * queue; null and empty payloads are dropped. notify wakes run early instead of letting it
         * wait the full 50 ms.
         */
        public void addData(byte data[]){
        	synchronized (lock){
				if (data != null && data.length != 0) {
					byte [] buff = new byte[data.length];
					System.arraycopy(data, 0, buff, 0, data.length);
					buffer.add(buff);
					lock.notify();
				}
			}
        }
        boolean bufferNeedSend = false;
        private byte[] dataBuff;
        /**
         * Compares by content with the last payload kept; returns true when none is kept yet or
         * the lengths differ. dataBuff is kept after export, so a payload equal to the one just
         * exported is still treated as a repeat.
         */
        private boolean isNewData(byte[] data){
        	boolean ret = true;
        	if (dataBuff != null && dataBuff.length == data.length) {
        		ret = false;
        		for (int i = 0; i < data.length; i++) {
    				if (dataBuff[i] != data[i]) {
    					ret = true;
    					break;
    				}
    			}
			}
        	return ret;
        }
        /**
         * When the first byte is 'f', the payload is read as pairs of text hex digits and packed
         * into bytes; otherwise it is returned unchanged. Example: the characters f,0,0,3 become
         * the bytes 0xF0, 0x03. An odd trailing character is ignored. A character outside 0-9, a-f
         * and A-F keeps its raw code value in the sum.
         */
        private byte[] charArray2ByteArray(final byte[] data) {
        	byte[] ret = data;
        	if (data[0] != 'f') {// 不需要转换
				return ret;
			}
        	ret = new byte[data.length/2];
        	for (int i = 0; i < ret.length; i++) {
        		int higher = data[i*2]&0xff;
        		int lower = data[i*2+1]&0xff;
        		if (higher>='a' && higher <='f') {
        			higher = higher - 'a' + 10;
				}else if (higher>='A' && higher <='F') {
					higher = higher - 'A' + 10;
				}else if (higher>='0' && higher <='9') {
					higher = higher - '0';
				}
        		if (lower>='a' && lower <='f') {
        			lower = lower - 'a' + 10;
				}else if (lower>='A' && lower <='F') {
					lower = lower - 'A' + 10;
				}else if (lower>='0' && lower <='9') {
					lower = lower - '0';
				}
        		ret[i] = (byte) (higher*16 + lower);
        	}
        	return ret;
        }
        /**
         * Converts the pending payload and posts it back as RECV_DATA_EX, so Packer.recv runs on
         * bleThread.
         */
        private void exportRecv(){
        	byte[] recvData = charArray2ByteArray(dataBuff);
        	Message message = Message.obtain(bleHandler, N2BLE_RECV_DATA_EX);
			Bundle bdl = new Bundle();
			bdl.putByteArray(KEY_DATA, recvData);
			message.setData(bdl);
			bleHandler.sendMessage(message);						
        }
		@Override
		public void run() {
			// Each pass runs under the monitor's lock, and wait(50) releases it, so addData blocks
			// until run is waiting.
			while (alive) {
				synchronized (lock) {
					int size = buffer.size();
					if (size == 0) {
						if (bufferNeedSend) {// 队列已经没有数据了,查看发送缓冲区是否非空,非空发出
							exportRecv();
							bufferNeedSend = false;// 消化掉当前的发送数据
						}
					}else{// 队列不为空
						for (int i = 0; i < size; i++) {
							byte[] data = buffer.get(i);
							if (isNewData(data)) {// 收到了和上一次队列首部不同消息
								if (bufferNeedSend) {// 已经有消息待发送
									exportRecv();					
								}
								dataBuff = data;
								bufferNeedSend = true;
							}
						}
						// Every entry has already been examined, so the whole queue is emptied in
						// one step.
						buffer.clear();//队列全部出队
					}					
					try {
						lock.wait(50);// 返回状态最多等50毫秒
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}					
			}
		}
	}
	

	/**
	 * Starts the service connect, then polls every 50 ms until it is killed, the timeout passes or
	 * the service reports the bond off. A successful connect kills it from the WRITE_CFG_DESC
	 * handler. A disconnect while connecting sets timeout to 0, so the next poll gives up.
	 */
	class ConnectingRunnable implements Runnable{
		private int timeout;
		private boolean killed = false;

		ConnectingRunnable(int timeout){
			this.timeout = timeout;
		}

		public void kill(){
			killed = true;
		}

		@Override
		public void run() {
			// 发起连接
			long startTime = System.currentTimeMillis();
			try {
				boolean breaked;
				// Reset so that a disconnect event during this attempt is handled as a failed
				// connect rather than a lost link.
				isConnOn = false;				
				bleService.connect(bleDevice.getRemoteDevice());				
				while(true){
					Thread.sleep(50);
					breaked = false;
					long currTime = System.currentTimeMillis();
					synchronized (lock) {
						if (killed){
							breaked = true;
						}											
						else if (currTime > (timeout + startTime) || bleService.isBondOff(bleDevice.getRemoteDevice())) {
							breaked = true;
							// State is set to CONNECTED first because disconnect only acts in
							// CONNECTED or CLOSE. disconnect then resets to IDLE and clears
							// bleDevice and the receive counters before onDeviceConnected(false)
							// is reported.
							if (state == BLE_CONNING){
								state = BLE_CONNECTED;
								connRunnable = null;
								disconnect(bleDevice);							
								onDeviceConnected(false);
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
	 * Polls every 50 ms. When the scan outlives its timeout while still scanning, it returns to
	 * IDLE and cancels discovery. It then waits up to 100 checks of 100 ms for discovery to stop,
	 * all while holding lock, and reports scanFinished. If connect or close kills it first, it
	 * exits without reporting.
	 */
	class ScanningRunnable implements Runnable{
		private boolean killed = false;
		private int timeout;
		ScanningRunnable(int timeout) {
			this.timeout = timeout;
		}
		public void kill(){
			killed = true;
		}

		@Override
		public void run() {
			long startTime = System.currentTimeMillis();
			try {
				while(true){
					Thread.sleep(50);
					boolean breaked = false;
					long currTime = System.currentTimeMillis();
					synchronized (lock) {
						if (killed){
							breaked = true;
						}						
						else if (currTime > (timeout + startTime)) {
							breaked = true;
							if (state == BLE_SCANNING) {								
								state = BLE_IDLE;
								scanRunnable = null;
								adapter.cancelDiscovery();
								int count = 100;
								while(count-- > 0) {
									if (!adapter.isDiscovering()) {
										break;
									}
									Thread.sleep(100);
								}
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
	 * Static, so it holds only the explicit connector reference; messages are handled one at a
	 * time in arrival order on bleThread.
	 */
	static class BleHandler extends Handler {
		public BleHandler(Looper looper, Note2BleConnector connector) {
			super(looper);
			this.connector = connector;
		}

		Note2BleConnector connector;
		@Override
		public void handleMessage(Message msg) 
		{
			if (msg.what == N2BLE_INIT_FINISHED){
				connector.initFinished();
			}
			else if (msg.what == N2BLE_FOUND_DEVICE) {
				Bundle bundle = msg.getData();
				if (bundle != null) {					
					// foundDevice filters the device by state and by address.
					BluetoothDevice device = bundle.getParcelable(KEY_DEVICE);					
					connector.foundDevice(device);
				}
			}else if (msg.what == N2BLE_CONNECTED){
				Bundle bundle = msg.getData();
				BluetoothDevice dev = bundle.getParcelable(KEY_DEVICE);
				// Discovery starts only while still connecting, so a late connected event after a
				// timeout is ignored.
				synchronized (connector.lock) {
					if (connector.state == BLE_CONNING){
						connector.bleService.discoverProfileChars(dev);
					}
				}
            }else if (msg.what == N2BLE_DISCONNECTED) {
            	synchronized (connector.lock) {
            		// isConnOn true means setup had completed, so the drop is reported as a
            		// disconnection. In IDLE the link was already torn down locally, and only the
            		// callback is raised.
            		if (connector.isConnOn){// 连接的过程出现了中断
						if (connector.state == BLE_CONNECTED
								|| connector.state == BLE_SENDING
								|| connector.state == BLE_RECVING) {
							// Passing through CONNECTED mirrors disconnect's state rule.
							// disconnectInner then clears the device without asking the service to
							// disconnect again.
							connector.state = BLE_CONNECTED;
							connector.disconnectInner();
							connector.onDeviceDisconnected();						
						}
						else if (connector.state == Note2BleConnector.BLE_IDLE){
							connector.onDeviceDisconnected();		            	
		            	}
					}
            		else {
						// A drop while still connecting makes ConnectingRunnable give up at its
						// next 50 ms poll and report the failed connect.
						if (connector.state == BLE_CONNING) {
							if (connector.connRunnable != null) {
								connector.connRunnable.timeout = 0;// 着急结束
							}
						}
					}					
				}
            } else if (msg.what == N2BLE_WRITE_CFG_DESC) {
            	Log.info("N2BLE_WRITE_CFG_DESC");
				Bundle bundle = msg.getData();
				BluetoothDevice dev = bundle.getParcelable(KEY_DEVICE);
				// Events for any device other than the one being connected are ignored.
				if (connector.bleDevice != null && dev != null
						&& connector.bleDevice.address.equals(dev.getAddress())) {
					synchronized (connector.lock) {
						if (connector.state == Note2BleConnector.BLE_CONNING) {
							// The runnable is killed first, so its next poll exits quietly instead
							// of reporting a timeout.
							if (connector.connRunnable != null) {
								connector.connRunnable.kill();
								connector.connRunnable = null;
							}
							connector.state = BLE_CONNECTED;
							try {
								Thread.sleep(300);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
							connector.isConnOn = true;
							connector.onDeviceConnected(true);

						}
					}
				}
			} else if (msg.what == N2BLE_DISCOVERY_PROFILE_CHARS) {
				Bundle bundle = msg.getData();
				final BluetoothDevice dev = bundle.getParcelable(KEY_DEVICE);
				if (dev !=null && connector.bleDevice != null && connector.bleDevice.address.equals(dev.getAddress())) {
					synchronized (connector.lock) {
						if (connector.state==Note2BleConnector.BLE_CONNING){
							// The characteristic is looked up by a fixed UUID. If it is absent,
							// the attempt is left to end on ConnectingRunnable's timeout.
							BluetoothLEClientChar gattChar = connector.bleService.getCharByUUID(dev, "00002af0-0000-1000-8000-00805f9b34fb");
							if (gattChar != null) {
								// setNotification blocks this thread for about 500 ms. The
								// WRITE_CFG_DESC message is then posted another 500 ms later, and
								// that message completes the connection.
								connector.setNotification(gattChar);
								postDelayed(new Runnable() {
									@Override
									public void run() {
										Message m = Message.obtain(BleHandler.this, N2BLE_WRITE_CFG_DESC);
										m.getData().putParcelable(KEY_DEVICE, dev);						
										BleHandler.this.sendMessage(m);
									}
								}, 500);
							}
						}
					}					
				}
			} else if (msg.what == N2BLE_RECV_DATA) {
				// Raw notification bytes go to the monitor thread, which drops repeats and sends
				// them back as RECV_DATA_EX.
				connector.recvMonitor.addData(msg.getData().getByteArray(KEY_DATA));
			} else if (msg.what == N2BLE_WRITE_ACK) {
				connector.packer.ack();
			} else if (msg.what == N2BLE_RECV_DATA_EX) {
				Bundle bundle = msg.getData();
				byte [] data = bundle.getByteArray(KEY_DATA);
				connector.packer.recv(data);
			}
		}
		
	}

	/**
	 * Splits outgoing messages into frames and rebuilds incoming ones. Each frame has a 3-byte
	 * header (type, total message length, 1-based frame index) and up to 17 payload bytes, so a
	 * frame is at most 20 bytes and a message at most 250. The receive counters persist across
	 * frames and are guarded by lock.
	 */
	class Packer {
		private int recvPackIdx;
		private int recvLen;
		private int recvPackSize;
		private int recvPackNum;
		static final byte MAX_BLE_IDO_PACK_LEN = 17;
		static final short MAX_IDO_PACK_LEN = 250;
		static final int BI_SEND_QUERY_TIMEOUT = 5000;
		/**
		 * Cleared by recv when an error frame arrives during a send, and read by the outer send
		 * once framing ends.
		 */
		private boolean packSendOK = true;
		
		static final byte PACK_BLE_SELF_DEF_LEN = 3;
		static final byte PACK_TYPE_USER = (byte)0xf0;
		static final byte PACK_TYPE_BLE = (byte)0xf1;		
		static final byte BLE_ERROR_PACK_INDEX = 1;
		static final byte BLE_ERROR_PACK_SIZE = 2;
		/**
		 * Reassembly buffer for one incoming message.
		 */
		private byte [] buff250 = new byte[MAX_IDO_PACK_LEN];

		/**
		 * Returns false at once for more than 250 bytes or when the service or device is gone, and
		 * false if any frame write fails. Frames go out 100 ms apart. Example: 40 bytes give (39 /
		 * 17) + 1 = 3 frames, indexes 1, 2 and 3, carrying 17, 17 and 6 bytes.
		 */
		public boolean send(byte[] data) {
			if (data.length <= MAX_IDO_PACK_LEN){
				final int length = data.length;
				int sendPackNum = ((length-1) / MAX_BLE_IDO_PACK_LEN) + 1;
				int sendPackIdx = 1;
				int sendPackSize = data.length;
				int sendFinLen = 0;
				packSendOK = true;				
				while (true) {
					int restLen = sendPackSize - sendFinLen;
					int bleLen = restLen>MAX_BLE_IDO_PACK_LEN?MAX_BLE_IDO_PACK_LEN:restLen;
					// 帧头
					byte [] packData = new byte[bleLen+PACK_BLE_SELF_DEF_LEN];
					packData[0] = PACK_TYPE_USER;
					packData[1] = (byte)sendPackSize;// 总长度
					packData[2] = (byte)sendPackIdx;// 第几帧
					// 帧数据
					System.arraycopy(data, sendFinLen, packData, PACK_BLE_SELF_DEF_LEN, bleLen);
					// lock is taken for one frame at a time, so incoming frames can be processed
					// between outgoing ones.
					synchronized (lock){
						if (bleService == null || bleDevice == null){
							return false;
						}
						if (!bleService.send(bleDevice.getRemoteDevice(), packData)){
							Log.error("send error");
							return false;
						}							
					}

					try {
						Thread.sleep(100);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					sendFinLen += bleLen;
					if (sendFinLen == sendPackSize && sendPackIdx == sendPackNum) {
						break;
					}
					sendPackIdx++;
				}
				return true;
			}else{
				return false;
			}			
		}

		private void ack() {
			
		}

		/**
		 * Error frames are two bytes long: the BLE type marker followed by the error code.
		 */
		private void send_ble_def_error(byte error) {
			Log.error("error:"+error);
			byte [] buf = new byte[2];				    
		    buf[0] = PACK_TYPE_BLE;
		    buf[1] = error; 
		    bleService.send(bleDevice.getRemoteDevice(), buf);
		}
		/**
		 * Resets reassembly, so the next accepted frame must have index 1.
		 */
		private void clearRecvBuff() {
			recvPackSize = 0;
			recvPackNum = 0;
			recvPackIdx = 0;
			recvLen = 0;
		}
		/**
		 * Builds a lowercase two-digit hex string for each byte; for example, {0x0a, 0xff} gives
		 * "0aff".
		 */
		public String getStringData(byte[] _data) {
			String buff = "";
			for (byte element : _data) {
				int value = element;
				if (value <= 0) {
					value = 256 + value;
				}
				buff += String.format("%1$02x", element);
			}
			return buff;

		}
		/**
		 * Runs on bleThread with bytes from the monitor. data[0] selects a user frame, a peer
		 * error frame or an unknown type.
		 */
		private void recv(final byte [] data) {
			synchronized (lock) {
				if (data[0] == PACK_TYPE_USER) {
					boolean doRecv = false;
					// User frames are accepted only on an established link. The first one in
					// CONNECTED marks the link RECVING until the message ends or fails; frames in
					// any other state are dropped silently.
					if (state == BLE_SENDING || state == BLE_RECVING) {
						doRecv = true;
					}else if (state == BLE_CONNECTED){
						state = BLE_RECVING;
						doRecv = true;
					}					
					if (doRecv) {
						// A frame must carry payload and announce a total of at most 250 bytes;
						// otherwise the peer gets a size error and reassembly restarts.
						if (data.length <= PACK_BLE_SELF_DEF_LEN || (data[1]&0xff) > MAX_IDO_PACK_LEN) {
							send_ble_def_error(BLE_ERROR_PACK_SIZE);
							clearRecvBuff();
							if (state == BLE_RECVING) {
								state = BLE_CONNECTED;
							}
							return;
						}
						int recvPackIdxTmp = data[2]&0xff;
						int len = data.length-PACK_BLE_SELF_DEF_LEN;
						// Frames must arrive in order starting at 1. For example, after frames 1
						// and 2 only index 3 is accepted; any other index sends an index error and
						// discards the partial message.
						if ((recvPackIdxTmp) != (recvPackIdx+1)) {
							Log.error("idx:"+recvPackIdxTmp+" recIdx"+recvPackIdx);
							send_ble_def_error(BLE_ERROR_PACK_INDEX);
							clearRecvBuff();
							if (state == BLE_RECVING) {
								state = BLE_CONNECTED;
							}
							return;
						}
						// Only the first frame sets the expected size; the length byte of later
						// frames is not checked. A size of 40 expects 3 frames.
						if (1 == recvPackIdxTmp){// 设置pack总长度
							recvPackSize = data[1]&0xff;
							recvPackNum = ((recvPackSize-1)/MAX_BLE_IDO_PACK_LEN)+1;
						}
						// Rejects a frame that would overrun the announced size or the buffer.
						if (recvLen + len > recvPackSize || recvLen + len > buff250.length) {
							send_ble_def_error(BLE_ERROR_PACK_SIZE);
							clearRecvBuff();
							if (state == BLE_RECVING) {
								state = BLE_CONNECTED;
							}
							return;
						}
						System.arraycopy(data, PACK_BLE_SELF_DEF_LEN, buff250, recvLen, len);	        	
						recvLen += len;
						recvPackIdx++;
						// 已经收完整了
						if (recvPackNum == recvPackIdx){
							if (recvLen == recvPackSize){
								byte [] pack = new byte [recvLen];
								System.arraycopy(buff250, 0, pack, 0, recvLen);
								recvData(pack);
							}else{
								send_ble_def_error(BLE_ERROR_PACK_SIZE);
							}
							clearRecvBuff();
							if (state == BLE_RECVING) {
								state = BLE_CONNECTED;
							}		        		
						}
					}					
				}else if (data[0] == PACK_TYPE_BLE) {
					// A peer error frame fails any send in progress and drops the link. State is
					// set to CONNECTED so that disconnect's state check passes.
					if (state == BLE_SENDING) {
						packSendOK = false;
					}
					Log.error("recv data[1]:"+data[1]);
					state = BLE_CONNECTED;
					disconnect(bleDevice);
				}else{
					// Any unknown frame type drops the link in the same way.
					Log.error("recv data[0]:"+data[0]);
					state = BLE_CONNECTED;
					disconnect(bleDevice);
				}
			}
		}
	}

	public Note2BleConnector(Context context) {
		super(context);
		IntentFilter intentFilter = new IntentFilter(onDeviceFound);
		intentFilter.addAction(onDiscoveryFinished);
		this.context.registerReceiver(bleReceiver, intentFilter);
	}
	private void recvData(byte data []) {		
		// A reassembled message goes through decode and then recv, in that order.
		decode(data);
		recv(data);
	}
	/**
	 * A device known by its address. getRemoteDevice resolves it through the adapter on first use
	 * and reuses the result after that.
	 */
	public class Note2BleDevice extends BleDevice {
		public String address;
		BluetoothDevice remoteDevice;
		private Note2BleDevice(String name){
			super(name);			
		}
		public Note2BleDevice(String name, String address) {
			super(name);
			this.address = address;
		}
		public BluetoothDevice getRemoteDevice(){
			if (remoteDevice == null) {
				remoteDevice = adapter.getRemoteDevice(address);
			}
			return remoteDevice;
		}
	}
	public void scan() {
		scan(SCANNING_TIMEOUT_MS);
	}

	@Override
	public void scan(int milliSeconds) {
		synchronized (lock){
			if (state != BLE_IDLE || scanRunnable != null){
				return;
			}
			state = BLE_SCANNING;
		}
		addressList.clear();
		// Discovery that is already running is cancelled before the LE discovery call.
		if (adapter.isDiscovering()) {
			adapter.cancelDiscovery();
		}		
		scanBle(adapter);
		if (scanRunnable == null) {
			scanRunnable = new ScanningRunnable(milliSeconds);
			Thread scanningThread = new Thread(scanRunnable);
			scanningThread.setDaemon(true);
			scanningThread.start();
		}		
	}	
	public void connect(BleDevice device) {
		connect(device, CONNECING_TIMEOUT_MS);
	}
	@Override
	public void connect(BleDevice device, int milliSeconds) {
		Note2BleDevice note2BleDevice = (Note2BleDevice) device;
		synchronized (lock) {
			if (state == BLE_SCANNING || state == BLE_IDLE) {
				if (note2BleDevice == null) {
					return;
				}
				if (bleDevice != null && bleDevice != note2BleDevice) {
					return;// 此时禁止尝试其他连接
				}
				if (scanRunnable != null) {
					scanRunnable.kill();
					scanRunnable = null;
					adapter.cancelDiscovery();
					int count = 100;
					while(count-- > 0) {
						if (!adapter.isDiscovering()) {
							break;
						}
						try {
							Thread.sleep(100);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
					scanFinished();		
				}
				bleDevice = note2BleDevice;
				state = BLE_CONNING;
			}else {
				return;
			}			
		}
		// No second connect thread is started while connRunnable is still set.
		if (connRunnable == null) {
			connRunnable = new ConnectingRunnable(milliSeconds);
			Thread connectingThread = new Thread(connRunnable);
			connectingThread.setDaemon(true);
			connectingThread.start();
		}		
	}
	
	@Override
	public void disconnect(BleDevice device) {
		Note2BleDevice note2BleDevice = (Note2BleDevice) device;
		synchronized (lock) {
			if (state == BLE_CONNECTED || state == BLE_CLOSE) {// 只有这两种状态可以断开
				if (bleDevice != null && bleDevice == note2BleDevice) {
					bleService.disconnect(note2BleDevice.getRemoteDevice());
					this.packer.clearRecvBuff();
					state = BLE_IDLE;
					bleDevice = null;					
				}
			}
			
		}
	}
	/**
	 * Local teardown for a link the peer has already dropped; it clears the same fields as
	 * disconnect without calling the service.
	 */
	private void disconnectInner() {
		synchronized (lock) {				
			this.packer.clearRecvBuff();
			state = BLE_IDLE;
			bleDevice = null;
		}			
	}
	@Override
	public boolean send(byte[] data) {
		boolean ret = false;
		synchronized (lock) {
			if (state != BLE_CONNECTED) {
				return ret;
			}
			if (bleDevice == null) {
				return ret;
			}
			if (data == null || data.length == 0) {
				return ret;
			}
			state = BLE_SENDING;
		}
		encode(data);
		boolean result = packer.send(data);
		synchronized (lock) {
			// If an error frame or a disconnect changed the state during the send, the state is
			// left as it is and false is returned.
			if (state == BLE_SENDING) {
				state = BLE_CONNECTED;
				if (result && packer.packSendOK) {
					ret = true;
				}
			}
		}
		return ret;
	}
	@Override
	public void initService() {
		super.initService();
		if(bleService == null){
            Intent bindIntent = new Intent(context, Note2BleService.class);
            context.startService(bindIntent);
            context.bindService(bindIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        }else{// 直接初始化完成			
			Message msg = Message.obtain(bleHandler, N2BLE_INIT_FINISHED);
	    	bleHandler.sendMessage(msg);
		}			
	}		
	@Override
	public void close() {
		synchronized (lock) {
			state = BLE_CLOSE;
			if (scanRunnable != null){
				scanRunnable.kill();
				scanRunnable = null;
			}
			if (connRunnable != null) {
				connRunnable.kill();
				connRunnable = null;
			}
		}
		try {
			Thread.sleep(200);
		} catch (InterruptedException e) {
			Log.info();
		}
		// disconnect runs before unbinding because it still needs bleService.
		disconnect(bleDevice);
		super.close();
		Log.info("close");
		context.unbindService(serviceConnection);
		// unbindService does not deliver onServiceDisconnected, so it is called directly to stop
		// the handler thread and the receive monitor.
		serviceConnection.onServiceDisconnected(null);
		context.stopService(new Intent(context, Note2BleService.class));
		context.unregisterReceiver(bleReceiver);
	}
	/**
	 * Runs on bleThread. It reports each address once per scan, and only while scanning.
	 */
	private void foundDevice(BluetoothDevice device) {
		if (device != null){
			synchronized(lock){
				if (state == BLE_SCANNING){
					String name = device.getName();
					String address = device.getAddress();
					if (!addressList.contains(address)) {
						addressList.add(address);
						Note2BleDevice note2BleDevice = new Note2BleDevice(name, address);
						foundDevice(note2BleDevice);
					}
				}
			}
		}
	}
	public static final String onDeviceFound = "android.bluetooth.device.action.FOUND";
	public static final String onDiscoveryFinished = "android.bluetooth.adapter.action.DISCOVERY_FINISHED";
	/**
	 * Forwards found devices to bleHandler, so foundDevice runs on bleThread rather than on the
	 * broadcast thread.
	 */
	class Note2BleReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String str = intent.getAction();
			if (onDeviceFound.equals(str)){
				BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
				int deviceType = Note2BleConnector.getDeviceType(device);
				// Only devices whose reflected type is 1 are forwarded, and only once the service
				// is bound and bleHandler exists.
				if (deviceType == 1 && bleHandler != null) {
					Bundle bundle = new Bundle();
					bundle.putParcelable(KEY_DEVICE, device);
					Message msg = Message.obtain(bleHandler, N2BLE_FOUND_DEVICE);
					msg.setData(bundle);
					bleHandler.sendMessage(msg);
				} 
			}else if (onDiscoveryFinished.equals(str)) {
				if (adapter != null && adapter.isDiscovering()) {
					adapter.cancelDiscovery();
				}
			}							
		}		
	}
	/**
	 * Registers the service watcher, waits 500 ms, then writes the two bytes {1, 0} into the
	 * characteristic's client configuration descriptor. It runs on bleThread while BleHandler
	 * holds lock.
	 */
	private void setNotification(BluetoothLEClientChar gattChar) {
		bleService.registerWatcher();		
		try {
			Thread.sleep(500);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		byte[] buf = new byte[2];
		buf[0] = (byte) 1;
		buf[1] = (byte) 0;
		gattChar.setClientConfigDesc(buf);			    		
    	bleService.writeClientConfigDesc(gattChar);
	}
	/**
	 * Calls the adapter's hidden startLeDiscovery through reflection; the method is found once by
	 * name among the declared methods and cached. If it is absent nothing starts, and any
	 * exception is logged rather than thrown.
	 */
	public static void scanBle(BluetoothAdapter adapter) {
		try {
			if (LE_DISCOVERY_METHOD == null) {
				Class<?> clazz = Class.forName("android.bluetooth.BluetoothAdapter");
				Method[] methods = clazz.getDeclaredMethods();
				for (Method m : methods) {
				    if (m.getName().equals("startLeDiscovery")){
				    	LE_DISCOVERY_METHOD = m;
				    	break;
				    }
				}
			}			
			if (LE_DISCOVERY_METHOD != null) {
				LE_DISCOVERY_METHOD.invoke(adapter,(Object[]) null);
			}
		} catch (Exception e) {            
			Log.error("scanBle error "+e.getMessage());  
		}
	}
	/**
	 * Returns the result of a hidden getDeviceType reached by reflection, or -1 when the method is
	 * missing or the call fails.
	 */
	public static int getDeviceType(BluetoothDevice device) {
		try {
			if (GET_DEVICE_TYPE_METHOD == null) {
				Class<?> clazz = Class.forName("android.bluetooth.BluetoothDevice");
				Method[] methods = clazz.getDeclaredMethods();
				for (Method m : methods) {
				    if (m.getName().equals("getDeviceType")){
				    	GET_DEVICE_TYPE_METHOD = m;
				    	break;
				    }
				}
			}			
			if (GET_DEVICE_TYPE_METHOD != null) {
				return (Integer)GET_DEVICE_TYPE_METHOD.invoke(device,(Object[]) null);
			}
		} catch (Exception e) {            
			Log.error("getDeviceType error "+e.getMessage());  
		}
		return -1;		
	}
	/**
	 * Looks up a public no-argument removeBond with getMethod, unlike the name scan used by the
	 * other helpers; failures are only logged.
	 */
	public static void removeBond(BluetoothDevice device) {
        try {
        	if (REMOVE_BOND_METHOD == null) {
        		REMOVE_BOND_METHOD = Class.forName("android.bluetooth.BluetoothDevice").getMethod("removeBond", (Class[]) null);
			}			
			if (REMOVE_BOND_METHOD != null){
				REMOVE_BOND_METHOD.invoke(device, (Object[]) null);
			}
        } catch (Exception e) {            
            Log.error("removeBond error "+e.getMessage());  
        }           
    } 
	/**
	 * Returns the result of createBond called through reflection, or false when the method is
	 * missing or the call throws.
	 */
	public static boolean createBond(BluetoothDevice device) {
		boolean ret = false;
		try {
			if (CREATE_BOND_METHOD == null) {
				Class<?> clazz = Class.forName("android.bluetooth.BluetoothDevice");
				Method[] methods = clazz.getDeclaredMethods();
				for (Method m : methods) {
				    if (m.getName().equals("createBond")){
				    	CREATE_BOND_METHOD = m;
				    	break;
				    }
				}
			}			
			if (CREATE_BOND_METHOD != null) {
				ret = (Boolean)CREATE_BOND_METHOD.invoke(device,(Object[]) null);
			}
		} catch (Exception e) {            
			Log.error("createBond error "+e.getMessage());  
		}
		return ret;
	}
}
