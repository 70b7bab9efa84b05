/*
 * Turns an asynchronous BLE connector into blocking request/reply calls. Each operation saves the
 * connector's current listener and installs a fresh one, so that all flags start false and replies
 * reach only that operation. It then sends a request built by Ido2ProtocolData and polls the
 * listener's flags in SLEEP_TICK steps until a reply, a disconnection or its time budget ends, and
 * finally restores the saved listener. The listeners' recv methods parse each frame's head and set
 * the flags and results the polling loops read. The bodies collected by phd_start and the
 * DataSyncInfo returned by sync are joined by merge.
 */
package com.ixtanix.ble;

import android.bluetooth.BluetoothAdapter;

import com.ixtanix.ble.samsung.BleSimpleListener;
import com.ixtanix.peripheral.protocol.Ido2Protocol;
import com.ixtanix.peripheral.protocol.Ido2ProtocolData;
import com.ixtanix.peripheral.protocol.Ido2ProtocolData.DataCfgBytes;
import com.ixtanix.peripheral.protocol.Ido2ProtocolData.DataCluesBytes;
import com.ixtanix.peripheral.protocol.Ido2ProtocolData.DataGoal;
import com.ixtanix.peripheral.protocol.Ido2ProtocolData.DataGoalBytes;
import com.ixtanix.peripheral.protocol.Ido2ProtocolData.DataHead;
import com.ixtanix.peripheral.protocol.Ido2ProtocolData.DataSyncInfo;
import com.ixtanix.peripheral.protocol.Ido2ProtocolData.UpgradeAck;
import com.ixtanix.peripheral.protocol.Ido2ProtocolData.UpgradeHead;
import com.ixtanix.util.Log;

import java.util.ArrayList;

public class BleProtocolHelper {

	/**
	 * Times are in milliseconds. With SLEEP_TICK at 10, the 2000 ms MSG_SLEEP_MS gives 200 polling
	 * iterations. MSG_PHD_SLEEP_MS is the allowed silence between PHD packets, not a total limit.
	 */
	public static int MSG_PHD_SLEEP_MS = 35 * 1000;
	public static int MSG_PHD_END_SLEEP_MS = 100;
	public static int MSG_SLEEP_MS = 2 * 1000;
	public static int SLEEP_TICK = 10;
	
	/**
	 * Thrown by assertBluetooth when the adapter is off, so every public operation that checks
	 * first fails before touching the connector.
	 */
	public static class BleClosedException extends Exception {
		private static final long	serialVersionUID	= -5940781312546334278L;

		public BleClosedException() {
			super("蓝牙被关闭");
		}
	}

	/**
	 * Thrown when the installed listener received onDeviceDisconnected during an operation's wait.
	 */
	public static class BleDisconnectedException extends Exception {
		private static final long	serialVersionUID	= -14633298189115282L;

		public BleDisconnectedException() {
			super("蓝牙意外断连");
		}
	}

	/**
	 * Thrown after a forced disconnect when connector.send returns false, when a PHD transfer goes
	 * silent, or when sync gets no reply.
	 */
	public static class BleSendErrorException extends Exception {
		private static final long	serialVersionUID	= -7352589741318848438L;

		public BleSendErrorException() {
			super("蓝牙发送失败");
		}
	}

	/**
	 * Every public operation calls this first except init_ble_service and merge.
	 */
	public static void assertBluetooth() throws BleClosedException {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		if (!adapter.isEnabled()) {
			throw new BleClosedException();
		}
	}

	/**
	 * Asks the connector to disconnect, then waits up to MSG_SLEEP_MS for the disconnect callback
	 * on its own listener so that the callback does not reach the caller's listener. It returns
	 * the same way whether or not the link dropped in time.
	 */
	private static void disconnect(BleConnector connector, BleDevice dev) throws BleClosedException {
		
		assertBluetooth();
		
		// The listener is saved before it is replaced. Every path below ends by restoring it,
		// which returns callback routing to whoever owned the connector before.
		BleListener prevListener = connector.bleListener;
		BPSyncListener bpListener = new BPSyncListener();
		connector.setBleListener(bpListener);

	    connector.disconnect(dev);
		int sleep_ms = MSG_SLEEP_MS;
		try {
			while (sleep_ms > 0 && !bpListener.closed) {
				Thread.sleep(SLEEP_TICK);
				sleep_ms -= SLEEP_TICK;
			}
		} catch (InterruptedException e) {
		}

		connector.setBleListener(prevListener);
	}

	/**
	 * Sends a sync-time request and waits up to 2 s for a cmd 3 / subCmd 0 reply, which the
	 * listener parses into DataSyncInfo. The result is never null: a missing reply becomes an
	 * exception.
	 */
	public static DataSyncInfo sync(BleConnector connector, BleDevice dev) throws BleClosedException, BleDisconnectedException, BleSendErrorException {
		
		assertBluetooth();
		
		BleListener prevListener = connector.bleListener;
		BPSyncListener bpListener = new BPSyncListener();
		connector.setBleListener(bpListener);

		DataSyncInfo syncInfo = null;
		byte[] data = Ido2ProtocolData.createSyncTimeRequest();
		boolean sendState = connector.send(data);
		if (sendState) {
			try {
				int sleep_ms = MSG_SLEEP_MS;
				while (sleep_ms > 0 && !bpListener.closed && !bpListener.syncInfoRecved) {
					Thread.sleep(SLEEP_TICK);
					sleep_ms -= SLEEP_TICK;
				}
				syncInfo = bpListener.syncInfo;
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		connector.setBleListener(prevListener);
		
		// A disconnection is checked before the send result. A link that drops while waiting is
		// therefore reported as BleDisconnectedException even when no info arrived, and no extra
		// disconnect is attempted.
		if (bpListener.closed) {
			throw new BleDisconnectedException();
		}
		
		// A failed send and a reply that did not arrive within the wait are both treated as send
		// errors. Either one forces a disconnect before throwing.
		if (!sendState || null == syncInfo) {
			//执行断连
			disconnect(connector, dev);
			throw new BleSendErrorException();
		}

		return syncInfo;
	}

	/**
	 * Requests the PHD transfer and collects the body of each cmd 0 / subCmd 0 packet until one
	 * carries the last-packet flag. The timeout restarts at every packet. For example, packets
	 * arriving every second can continue as long as the device sends them, but a gap of more than
	 * 35000 ms aborts the transfer.
	 */
	public static ArrayList<byte[]> phd_start(BleConnector connector, BleDevice dev) throws BleClosedException, BleDisconnectedException,
			BleSendErrorException {
		
		assertBluetooth();
		
		BleListener prevListener = connector.bleListener;
		BPSyncListener bpListener = new BPSyncListener();
		connector.setBleListener(bpListener);

		ArrayList<byte[]> phdDataList = new ArrayList<byte[]>();
		// The list is shared with the listener, whose recv appends to it. It must be assigned
		// before the send, or the first packet's body would have nowhere to go.
		bpListener.phdDataList = phdDataList;

		byte[] phd_start_data = Ido2ProtocolData.createPHDRequest();

		// The tick is set before sending, so the 35 s limit also covers the wait for the first
		// packet.
		bpListener.phdTick = System.currentTimeMillis();
		boolean sendState = connector.send(phd_start_data);
		if (sendState) {
			try {
				while (true) {
					Thread.sleep(SLEEP_TICK);
					if (bpListener.closed) {
						break;
					}
					// recv sets phdTick to 0 when it sees the last-packet flag. That 0 is this
					// loop's completion signal.
					if (0 == bpListener.phdTick) {//传输结束
						break;
					}
					long currTick = System.currentTimeMillis();
					if (currTick > bpListener.phdTick + MSG_PHD_SLEEP_MS) {//超时
						// A timeout reuses sendState = false so that it takes the send-error path
						// below: disconnect, then BleSendErrorException.
						sendState = false;
						break;
					}
				}
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		connector.setBleListener(prevListener);
		
		if (bpListener.closed) {
			throw new BleDisconnectedException();
		}
		if (!sendState) {
			//执行断连
			disconnect(connector, dev);
			throw new BleSendErrorException();
		}

		return phdDataList;
	}

	/**
	 * Sends the PHD finish request, with isFinish choosing its variant, then expects no reply. The
	 * 100 ms wait (10 ticks) only gives a disconnection a chance to be noticed. If the device
	 * stays connected, the method returns normally.
	 */
	public static void phd_end(BleConnector connector, BleDevice dev, boolean isFinish) throws BleClosedException, BleDisconnectedException,
			BleSendErrorException {
		
		assertBluetooth();
		
		BleListener prevListener = connector.bleListener;
		BPSyncListener bpListener = new BPSyncListener();
		connector.setBleListener(bpListener);
		byte[] phdfinishRequest = null;
		if(isFinish){
			phdfinishRequest = Ido2ProtocolData.createPHDFinishRequest(true);
		}else{
			phdfinishRequest = Ido2ProtocolData.createPHDFinishRequest(false);
			// Reading index 6 assumes the request array is at least 7 bytes long.
			System.out.println("==phdfinishRequest="+phdfinishRequest[6]);
		}
		 
		boolean sendState = connector.send(phdfinishRequest);
		if (sendState) {
			try {
				int sleep_ms = MSG_PHD_END_SLEEP_MS;
				while (sleep_ms > 0 && !bpListener.closed) {
					Thread.sleep(SLEEP_TICK);
					sleep_ms -= SLEEP_TICK;
				}
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		connector.setBleListener(prevListener);
		
		if (bpListener.closed) {
			throw new BleDisconnectedException();
		}
		if (!sendState) {
			//执行断连
			disconnect(connector, dev);
			throw new BleSendErrorException();
		}

		return;
	}

	/**
	 * Sends configuration bytes and waits up to 2 s for a cmd 2 / subCmd 0 reply. Unlike sync, a
	 * missing reply is not an error here: the method returns false without disconnecting. Only a
	 * failed send disconnects.
	 */
	public static boolean cfg(BleConnector connector, BleDevice dev, DataCfgBytes dataCfg) throws BleClosedException, BleDisconnectedException,
			BleSendErrorException {
		
		assertBluetooth();
		
		BleListener prevListener = connector.bleListener;
		BPSyncListener bpListener = new BPSyncListener();
		connector.setBleListener(bpListener);

		boolean cfgOK = false;
		byte[] data = dataCfg.toBytes();
		boolean sendState = connector.send(data);
		if (sendState) {
			try {
				int sleep_ms = MSG_SLEEP_MS;
				while (sleep_ms > 0 && !bpListener.closed && !bpListener.cfgRecved) {
					Thread.sleep(SLEEP_TICK);
					sleep_ms -= SLEEP_TICK;
				}
				cfgOK = bpListener.cfgOK;
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		connector.setBleListener(prevListener);
		
		if (bpListener.closed) {
			throw new BleDisconnectedException();
		}
		if (!sendState) {
			//执行断连
			disconnect(connector, dev);
			throw new BleSendErrorException();
		}

		return cfgOK;
	}

	
	/**
	 * Same pattern as cfg, but it waits for the cmd 2 / subCmd 1 reply and returns the tipCfg
	 * result from that reply.
	 */
	public static boolean clues(BleConnector connector, BleDevice dev, DataCluesBytes dataClues) throws BleClosedException, BleDisconnectedException,
	BleSendErrorException {

		assertBluetooth();

		BleListener prevListener = connector.bleListener;
		BPSyncListener bpListener = new BPSyncListener();
		connector.setBleListener(bpListener);

		boolean tipCfgOK = false;
		byte[] data = dataClues.toBytes();
		boolean sendState = connector.send(data);
		if (sendState) {
			try {
				int sleep_ms = MSG_SLEEP_MS;
				while (sleep_ms > 0 && !bpListener.closed && !bpListener.tipCfgRecved) {
					Thread.sleep(SLEEP_TICK);
					sleep_ms -= SLEEP_TICK;
				}
				tipCfgOK = bpListener.tipCfgOK;
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		connector.setBleListener(prevListener);

		if (bpListener.closed) {
			throw new BleDisconnectedException();
		}
		if (!sendState) {
			//执行断连
			disconnect(connector, dev);
			throw new BleSendErrorException();
		}

		return tipCfgOK;
	}
	
	/**
	 * Same pattern as cfg, but it waits for the cmd 2 / subCmd 2 reply and returns goalCfgOK.
	 */
	public static boolean goals(BleConnector connector, BleDevice dev, DataGoal dataGoal) throws BleClosedException, BleDisconnectedException,
	BleSendErrorException {

		assertBluetooth();

		BleListener prevListener = connector.bleListener;
		BPSyncListener bpListener = new BPSyncListener();
		connector.setBleListener(bpListener);

		boolean goalCfgOK = false;
		byte[] data = dataGoal.toBytes();
		boolean sendState = connector.send(data);
		if (sendState) {
			try {
				int sleep_ms = MSG_SLEEP_MS;
				while (sleep_ms > 0 && !bpListener.closed && !bpListener.goalCfgRecved) {
					Thread.sleep(SLEEP_TICK);
					sleep_ms -= SLEEP_TICK;
				}
				goalCfgOK = bpListener.goalCfgOK;
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		connector.setBleListener(prevListener);

		if (bpListener.closed) {
			throw new BleDisconnectedException();
		}
		if (!sendState) {
			//执行断连
			disconnect(connector, dev);
			throw new BleSendErrorException();
		}

		return goalCfgOK;
	}
	
	/**
	 * Overload taking DataGoalBytes. Its waiting, reply matching and error handling are the same
	 * as the DataGoal version.
	 */
	public static boolean goals(BleConnector connector, BleDevice dev, DataGoalBytes dataGoal) throws BleClosedException, BleDisconnectedException,
	BleSendErrorException {

		assertBluetooth();

		BleListener prevListener = connector.bleListener;
		BPSyncListener bpListener = new BPSyncListener();
		connector.setBleListener(bpListener);

		boolean goalCfgOK = false;
		byte[] data = dataGoal.toBytes();
		boolean sendState = connector.send(data);
		if (sendState) {
			try {
				int sleep_ms = MSG_SLEEP_MS;
				while (sleep_ms > 0 && !bpListener.closed && !bpListener.goalCfgRecved) {
					Thread.sleep(SLEEP_TICK);
					sleep_ms -= SLEEP_TICK;
				}
				goalCfgOK = bpListener.goalCfgOK;
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		connector.setBleListener(prevListener);

		if (bpListener.closed) {
			throw new BleDisconnectedException();
		}
		if (!sendState) {
			//执行断连
			disconnect(connector, dev);
			throw new BleSendErrorException();
		}

		return goalCfgOK;
	}
	
	/**
	 * Sends the close request and waits up to 2 s for the device to drop the link. If the send
	 * fails, it forces a disconnect instead. It never throws for a disconnection or a send
	 * failure.
	 */
	public static void close(BleConnector connector, BleDevice dev) throws BleClosedException {
		
		assertBluetooth();
		
		BleListener prevListener = connector.bleListener;
		BPSyncListener bpListener = new BPSyncListener();
		connector.setBleListener(bpListener);

		byte[] data = Ido2ProtocolData.createCloseRequest();
		boolean sendState = connector.send(data);
		try {
			if (sendState) {
				int sleep_ms = MSG_SLEEP_MS;
				while (sleep_ms > 0 && !bpListener.closed) {
					Thread.sleep(SLEEP_TICK);
					sleep_ms -= SLEEP_TICK;
				}
			}
			else {
				//执行断连
				disconnect(connector, dev);
			}
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		connector.setBleListener(prevListener);

		return;
	}

	/**
	 * Concatenates the PHD bodies in list order and appends syncInfo.upload after them. For
	 * example, bodies of 3 and 5 bytes with a 4-byte upload give a 12-byte array, with the upload
	 * at offset 8. An empty list yields only the upload bytes. syncInfo must be non-null.
	 */
	public static byte[] merge(ArrayList<byte[]> phdDataList, DataSyncInfo syncInfo) {
		int totalLen = 0;
		int i;

		for (i = 0; i < phdDataList.size(); i++) {
			byte[] data = phdDataList.get(i);
			totalLen += data.length;
		}
		byte[] uploadData = syncInfo.upload.toBytes();
		int uploadLen = uploadData.length;

		// The first pass only sums the lengths, so the result array is allocated once at its exact
		// size.
		byte[] total = new byte[totalLen + uploadLen];


		int k = 0;
		for (i = 0; i < phdDataList.size(); i++) {
			byte[] data = phdDataList.get(i);
			System.arraycopy(data, 0, total, k, data.length);
			k += data.length;
		}
		
		// After the copy loop, k equals totalLen, so the upload lands directly after the last
		// body.
		System.arraycopy(uploadData, 0, total, totalLen, uploadLen);

		return total;
	}

	/**
	 * Calls initService and polls every 100 ms, up to 50 times (about 5 s), for the initFinished
	 * callback. An interruption stops the wait. It returns whatever the inited flag holds at that
	 * point.
	 */
	public static boolean init_ble_service(BleConnector connector){
		BleListener prevListener = connector.bleListener;
		BPSyncListener bpListener = new BPSyncListener();
		connector.setBleListener(bpListener);
	    
		connector.initService();
		
	    int max_wait = 50;
		while(max_wait > 0){
			max_wait--;
			try {
				Thread.sleep(100);
				if(bpListener.inited){
					break;
				}
			} catch (InterruptedException e) {
				e.printStackTrace();
				break;
			}
		}
	    
		connector.setBleListener(prevListener);
	    
		return bpListener.inited;
	}
	
	/**
	 * Scans for a device whose advertised name equals adviseName exactly. The wait ends at the
	 * first match, at scanFinished, or after timeout_ms + 1000 ms, whichever comes first. It
	 * returns null if nothing matched.
	 */
	public static BleDevice scan(BleConnector connector, String adviseName, int timeout_ms) throws BleClosedException {
		
		assertBluetooth();
		
		BleListener prevListener = connector.bleListener;
		BPSyncListener bpListener = new BPSyncListener();
		bpListener.usrDevName = adviseName;
		connector.setBleListener(bpListener);

	    connector.scan(timeout_ms);
		int sleep_ms = timeout_ms + 1000;
		try {
			while (sleep_ms > 0 && !bpListener.found && !bpListener.foundFinished) {
				Thread.sleep(SLEEP_TICK);
				sleep_ms -= SLEEP_TICK;
			}
		} catch (InterruptedException e) {
			e.printStackTrace();
		}

		connector.setBleListener(prevListener);

		return bpListener.usrDev;
	}

	/**
	 * Collects every reported device whose name starts with "DAMAI" until scanFinished, waiting at
	 * most timeout_ms + 10000 ms. If that budget ends first, it returns the partial list. Each
	 * callback is added without a duplicate check.
	 */
	public static ArrayList<BleDevice> scanAll(BleConnector connector, int timeout_ms) throws BleClosedException {
		
		assertBluetooth();
		
		BleListener prevListener = connector.bleListener;
		BPScanListener bpListener = new BPScanListener();
		connector.setBleListener(bpListener);

	    connector.scan(timeout_ms);
		int sleep_ms = timeout_ms + 10000;
		try {
			while (sleep_ms > 0 && !bpListener.foundFinished) {
				Thread.sleep(SLEEP_TICK);
				sleep_ms -= SLEEP_TICK;
			}
		} catch (InterruptedException e) {
			e.printStackTrace();
		}

		connector.setBleListener(prevListener);

		return bpListener.list;
	}

	/**
	 * Makes up to max_try_connect attempts. Each attempt connects, waits up to timeout_ms + 10000
	 * ms for the connect callback, sends the auto-bind request and waits 2 s for a cmd 1 / subCmd
	 * 1 or cmd -56 / subCmd 0 reply. A failed attempt pauses 1 s or forces a disconnect before
	 * retrying. A count of 0 makes no attempt and returns false.
	 */
	public static boolean connect(BleConnector connector, BleDevice dev, int max_try_connect, int timeout_ms) throws BleClosedException {
		
		assertBluetooth();
		
		BleListener prevListener = connector.bleListener;
		BPSyncListener bpListener = new BPSyncListener();
		connector.setBleListener(bpListener);

		int countWaitConnCnt = max_try_connect;//重试次数
		int timeoutSleepSeconds = 1;//重试间隔时间
		while (countWaitConnCnt > 0) {
			countWaitConnCnt--;
			try {
				// One listener serves all attempts, so its flags are reset each time. Otherwise,
				// the closed flag left by a previous attempt's disconnect would end the next wait
				// at once.
				bpListener.closed = false;
				bpListener.isConnOn = false;
				bpListener.isConnRecved = false;
				connector.connect(dev, timeout_ms);//等待连接结果
				int sleep_ms = timeout_ms + 10000;
				while (sleep_ms > 0 && !bpListener.isConnRecved && !bpListener.closed) {
					Thread.sleep(10);
					sleep_ms -= 10;
				}

				// This covers both a negative connect callback and no callback within the budget.
				if (!bpListener.isConnOn) {
					Thread.sleep(timeoutSleepSeconds * 1000);
					continue;
				}
				//连接成功
				bpListener.isRecved = false;
				byte[] data = Ido2ProtocolData.createAutoBindRequest();// 连接
				connector.send(data);

				sleep_ms = MSG_SLEEP_MS;
				// This wait ignores closed and ends only on a reply or when time runs out. The
				// disconnection is examined just after.
				while (sleep_ms > 0 && !bpListener.isRecved) {
					Thread.sleep(SLEEP_TICK);
					sleep_ms -= SLEEP_TICK;
				}

				if (bpListener.closed) {
					Thread.sleep(timeoutSleepSeconds * 1000);
					continue;
				}

				if (!bpListener.isRecved) {
					//执行断连
					connector.disconnect(dev);
					sleep_ms = MSG_SLEEP_MS;
					while (sleep_ms > 0 && !bpListener.closed) {
						Thread.sleep(SLEEP_TICK);
						sleep_ms -= SLEEP_TICK;
					}
					continue;
				}

				// The increment undoes this attempt's decrement, so success leaves a nonzero
				// count. For example, with max_try_connect = 1, success takes the count 1 → 0 → 1
				// and the method returns true; failure leaves 0 and it returns false.
				countWaitConnCnt++;
				break;

			} catch (InterruptedException e) {
				e.printStackTrace();
				break;
			}
		}
		connector.setBleListener(prevListener);

		return (0 != countWaitConnCnt);
	}
	
	/**
	 * Same retry and wait sequence as connect, except that the request sent after linking is
	 * createConnRequest instead of the auto-bind request.
	 */
	public static boolean v3_connect(BleConnector connector, BleDevice dev, int max_try_connect, int timeout_ms) throws BleClosedException {
		
		assertBluetooth();
		
		BleListener prevListener = connector.bleListener;
		BPSyncListener bpListener = new BPSyncListener();
		connector.setBleListener(bpListener);

		int countWaitConnCnt = max_try_connect;//重试次数
		int timeoutSleepSeconds = 1;//重试间隔时间
		while (countWaitConnCnt > 0) {
			countWaitConnCnt--;
			try {
				bpListener.closed = false;
				bpListener.isConnOn = false;
				bpListener.isConnRecved = false;
				connector.connect(dev, timeout_ms);//等待连接结果
				int sleep_ms = timeout_ms + 10000;
				while (sleep_ms > 0 && !bpListener.isConnRecved && !bpListener.closed) {
					Thread.sleep(10);
					sleep_ms -= 10;
				}

				if (!bpListener.isConnOn) {//连接失败
					Thread.sleep(timeoutSleepSeconds * 1000);
					continue;
				}
				//连接成功
				bpListener.isRecved = false;
				byte[] data = Ido2ProtocolData.createConnRequest();// 连接
				connector.send(data);

				sleep_ms = MSG_SLEEP_MS;
				while (sleep_ms > 0 && !bpListener.isRecved) {
					Thread.sleep(SLEEP_TICK);
					sleep_ms -= SLEEP_TICK;
				}

				if (bpListener.closed) {
					Thread.sleep(timeoutSleepSeconds * 1000);
					continue;
				}

				if (!bpListener.isRecved) {
					//执行断连
					connector.disconnect(dev);
					sleep_ms = MSG_SLEEP_MS;
					while (sleep_ms > 0 && !bpListener.closed) {
						Thread.sleep(SLEEP_TICK);
						sleep_ms -= SLEEP_TICK;
					}
					continue;
				}

				countWaitConnCnt++;
				break;

			} catch (InterruptedException e) {
				e.printStackTrace();
				break;
			}
		}
		connector.setBleListener(prevListener);

		return (0 != countWaitConnCnt);
	}
	
	/**
	 * Sends the bind request and waits up to 21 s for the cmd 1 / subCmd 0 reply. bindOK is true
	 * only when that reply has a one-byte body equal to zero. On a rejection or no reply while
	 * still connected, it sends a close request and waits 2 s for the link to drop. A failed first
	 * send forces a disconnect.
	 */
	public static boolean manual_bind(BleConnector connector, BleDevice dev) throws BleClosedException {

		assertBluetooth();
		
		BleListener prevListener = connector.bleListener;
		BPSyncListener bpListener = new BPSyncListener();
		connector.setBleListener(bpListener);

		try {
			byte[] data = Ido2ProtocolData.createBindRequest();// 绑定
			boolean sendState = connector.send(data);
			if (sendState) {
				int sleep_ms = 21000;
				while (sleep_ms > 0 && !bpListener.closed && !bpListener.bindRecved) {
					Thread.sleep(10);
					sleep_ms -= 10;
				}

				if (!bpListener.closed && !bpListener.bindOK) {
					//绑定失败需要主动disconnect
					data = Ido2ProtocolData.createCloseRequest();
					sendState = connector.send(data);

					sleep_ms = MSG_SLEEP_MS;
					while (sleep_ms > 0 && !bpListener.closed) {
						Thread.sleep(SLEEP_TICK);
						sleep_ms -= SLEEP_TICK;
					}
				}
			} else {
				//执行断连
				disconnect(connector, dev);
			}

		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		connector.setBleListener(prevListener);

		return bpListener.bindOK;
	}


	/**
	 * Result of upgrade_connect. Its fields are package-private and are written by
	 * BPUpgradeSyncListener while the connect waits run.
	 */
	public static class UpgradeResult {
		boolean connected;
		boolean normalUpgraded;
		int version;
		
		public boolean isConnected(){
			return connected;
		}
		
		public boolean isNormalUpgraded(){
			return normalUpgraded;
		}
		
		public int getVersion(){
			return version;
		}
	}
	
	/**
	 * Uses the same retry scheme as connect, but sends a sync-time request and lets
	 * BPUpgradeSyncListener classify the reply. It always returns the result object, never null;
	 * connected stays false when every attempt failed.
	 */
	public static UpgradeResult upgrade_connect(BleConnector connector, BleDevice dev, int max_try_connect, int timeout_ms) throws BleClosedException {
		
		assertBluetooth();
		
		BleListener prevListener = connector.bleListener;
		BPUpgradeSyncListener bpListener = new BPUpgradeSyncListener();
		connector.setBleListener(bpListener);

		UpgradeResult rv = new UpgradeResult();
		bpListener.rv = rv;
		int countWaitConnCnt = max_try_connect;//重试次数
		int timeoutSleepSeconds = 1;//重试间隔时间
		while (countWaitConnCnt > 0) {
			try {
				countWaitConnCnt--;

				// The shared result is reset on every attempt so that a failed attempt's values
				// cannot survive into the returned object.
				rv.connected = false;
				rv.normalUpgraded = false;
				rv.version = 0;

				bpListener.closed = false;
				bpListener.isConnOn = false;
				bpListener.isConnRecved = false;
				connector.connect(dev, timeout_ms);//等待连接结果
				int sleep_ms = timeout_ms + 10000;
				while (sleep_ms > 0 && !bpListener.isConnRecved && !bpListener.closed) {
					Thread.sleep(10);
					sleep_ms -= 10;
				}

				if (!bpListener.isConnOn) {//连接失败
					Thread.sleep(timeoutSleepSeconds * 1000);
					continue;
				}
				//连接成功
				bpListener.isRecved = false;
				byte[] data = Ido2ProtocolData.createSyncTimeRequest();// 连接
				connector.send(data);

				sleep_ms = MSG_SLEEP_MS;
				while (sleep_ms > 0 && !bpListener.isRecved) {
					Thread.sleep(SLEEP_TICK);
					sleep_ms -= SLEEP_TICK;
				}

				// Here closed is checked only when no reply came. A reply followed by a
				// disconnection still counts as success.
				if (!bpListener.isRecved) {
					if (bpListener.closed) {
						Thread.sleep(timeoutSleepSeconds * 1000);
						continue;
					}
					//执行断连
					connector.disconnect(dev);
					sleep_ms = MSG_SLEEP_MS;
					while (sleep_ms > 0 && !bpListener.closed) {
						Thread.sleep(SLEEP_TICK);
						sleep_ms -= SLEEP_TICK;
					}

					continue;
				}

				// Without a normal-upgrade reply, the device is expected to drop the link itself,
				// so the method waits up to 2 s for that before returning.
				if (rv.normalUpgraded) {
					//收到0x03指令，无须等待断连，直接返回
				} 
				else {
					//等待断连
					int sleep_ms2 = MSG_SLEEP_MS;
					while (sleep_ms2 > 0 && !bpListener.closed) {
						Thread.sleep(SLEEP_TICK);
						sleep_ms2 -= SLEEP_TICK;
					}
				}

				countWaitConnCnt++;
				break;

			} catch (InterruptedException e) {
				e.printStackTrace();
				break;
			}
		}
		connector.setBleListener(prevListener);

		return rv;
	}

	/**
	 * Sends the jump request, ignoring its send result, then pauses a fixed 100 ms before the
	 * close request. The close step follows the same wait-or-disconnect pattern as close.
	 */
	public static void upgrade_close(BleConnector connector, BleDevice dev) throws BleClosedException {

		assertBluetooth();
		
		BleListener prevListener = connector.bleListener;
		BPSyncListener bpListener = new BPSyncListener();
		connector.setBleListener(bpListener);

		//跳转到APP
		byte[] data = Ido2ProtocolData.createUpgradeJumpRequest();
		connector.send(data);

		try {
			//等待100ms
			Thread.sleep(100);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		data = Ido2ProtocolData.createCloseRequest();
		boolean sendState = connector.send(data);
		try {
			if (sendState) {
				int sleep_ms = MSG_SLEEP_MS;
				while (sleep_ms > 0 && !bpListener.closed) {
					Thread.sleep(SLEEP_TICK);
					sleep_ms -= SLEEP_TICK;
				}
			}
			else {
				//执行断连
				disconnect(connector, dev);
			}
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		connector.setBleListener(prevListener);

		return;
	}

	/**
	 * Position and acknowledgement fields that BPUpgradeTransListener copies from the upgrade head
	 * and ack of a reply.
	 */
	public static class UpgradeRecvInfo {
		public byte flag;
		public byte page_num;
		public byte sub_page_num;
		public byte ack;
	}
	
	/**
	 * Same retry scheme, using the upgrade sync-time request. It returns the flag and page numbers
	 * from the reply, or null when every attempt failed.
	 */
	public static UpgradeRecvInfo upgrade_trans_connect(BleConnector connector, BleDevice dev, int max_try_connect, int timeout_ms) throws BleClosedException {
		
		assertBluetooth();
		
		BleListener prevListener = connector.bleListener;
		BPUpgradeTransListener bpListener = new BPUpgradeTransListener();
		connector.setBleListener(bpListener);

		UpgradeRecvInfo rv = new UpgradeRecvInfo();
		bpListener.rv = rv;
		int countWaitConnCnt = max_try_connect;//重试次数
		int timeoutSleepSeconds = 1;//重试间隔时间
		while (countWaitConnCnt > 0) {
			countWaitConnCnt--;
			try {
				bpListener.closed = false;
				bpListener.isConnOn = false;
				bpListener.isConnRecved = false;
				connector.connect(dev, timeout_ms);// 等待连接结果
				int sleep_ms = timeout_ms + 10000;
				while (sleep_ms > 0 && !bpListener.isConnRecved && !bpListener.closed) {
					Thread.sleep(10);
					sleep_ms -= 10;
				}

				if (!bpListener.isConnOn) { // 连接失败
					Thread.sleep(timeoutSleepSeconds * 1000);
					continue;
				}
				// 连接成功
				bpListener.isRecved = false;
				byte[] data = Ido2ProtocolData.createUpgradeSyncTimeRequest();
				connector.send(data);

				sleep_ms = MSG_SLEEP_MS;
				while (sleep_ms > 0 && !bpListener.isRecved) {
					Thread.sleep(SLEEP_TICK);
					sleep_ms -= SLEEP_TICK;
				}

				if (!bpListener.isRecved) {
					if (bpListener.closed) {
						Thread.sleep(timeoutSleepSeconds * 1000);
						continue;
					}
					// 执行断连
					connector.disconnect(dev);
					sleep_ms = MSG_SLEEP_MS;
					while (sleep_ms > 0 && !bpListener.closed) {
						Thread.sleep(SLEEP_TICK);
						sleep_ms -= SLEEP_TICK;
					}

					continue;
				}

				countWaitConnCnt++;
				break;

			} catch (InterruptedException e) {
				e.printStackTrace();
				break;
			}
		}
		connector.setBleListener(prevListener);

		// Same counter convention as connect: 0 here means all attempts were used up without
		// success.
		if (0 == countWaitConnCnt) {
			rv = null;
		}
		return rv;
	}

	/**
	 * Sends one upgrade packet and waits up to 2 s for a cmd 4 reply. With waitDisconnect set, it
	 * then waits up to a further 2 s for the device to drop the link. It returns null when no
	 * reply arrived.
	 */
	public static UpgradeRecvInfo upgrade_send_pack(BleConnector connector, BleDevice dev, byte[] packData, boolean waitDisconnect)
			throws BleClosedException, BleDisconnectedException, BleSendErrorException {
		
		assertBluetooth();
		
		BleListener prevListener = connector.bleListener;
		BPUpgradeTransListener bpListener = new BPUpgradeTransListener();
		connector.setBleListener(bpListener);

		UpgradeRecvInfo rv = new UpgradeRecvInfo();
		bpListener.rv = rv;

		bpListener.isRecved = false;
		boolean sendState = connector.send(packData);
		if (sendState) {
			try {
				int sleep_ms = MSG_SLEEP_MS;
				while (sleep_ms > 0 && !bpListener.closed && !bpListener.isRecved) {
					Thread.sleep(SLEEP_TICK);
					sleep_ms -= SLEEP_TICK;
				}

				if (waitDisconnect) {
					sleep_ms = MSG_SLEEP_MS;
					while (sleep_ms > 0 && !bpListener.closed) {
						Thread.sleep(SLEEP_TICK);
						sleep_ms -= SLEEP_TICK;
					}
				}
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		connector.setBleListener(prevListener);

		// When waitDisconnect is set, the disconnection is expected, so it is not turned into an
		// exception.
		if (bpListener.closed && !waitDisconnect) {
			throw new BleDisconnectedException();
		}
		if (!sendState) {
			//执行断连
			disconnect(connector, dev);
			throw new BleSendErrorException();
		}

		if (!bpListener.isRecved) {
			rv = null;
		}

		return rv;
	}

	
	/**
	 * Holds one received/result flag pair per request type. Each operation polls only its own
	 * pair. recv dispatches on head.cmd and subCmd, and the connection callbacks feed the connect
	 * waits.
	 */
	static class BPSyncListener extends BleSimpleListener {

		boolean syncInfoRecved = false;
		DataSyncInfo syncInfo = null;
		ArrayList<byte[]> phdDataList = null;
		boolean cfgOK = false;
		boolean cfgRecved = false;
		boolean tipCfgOK = false;
		boolean tipCfgRecved = false;
		boolean goalCfgOK = false;
		boolean goalCfgRecved = false;
		boolean inited = false;
		String usrDevName = null;
		BleDevice usrDev = null;
		boolean found = false;
		boolean foundFinished = false;
		boolean isConnOn = false;
		boolean isConnRecved = false;
		boolean isRecved = false;
		boolean closed = false;
		boolean bindOK = false;
		boolean bindRecved = false;

		/**
		 * Time of the latest PHD packet in milliseconds. The value 0 marks a finished transfer.
		 */
		long phdTick = 0;

		@Override
		public void initFinished() {
			inited = true;
		}

		@Override
		public void scanFinished() {
			foundFinished = true;
		}

		@Override
		public void foundDevice(BleDevice device) {
			// Devices reported after scanFinished are ignored. A name match sets found, which ends
			// scan's wait.
			if (!foundFinished) {
				BleDevice dev = device;
				
				if (null != dev.name && dev.name.equals(this.usrDevName)) {
					usrDev = dev;
					found = true;
				}
			}
		}

		@Override
		public void onDeviceConnected(boolean connected) {
			isConnOn = connected;
			isConnRecved = true;
		}
		
		@Override
		public void onDeviceDisconnected() {
			closed = true;
		}
		
		@Override
		public void recv(byte[] data) {
			// Frames shorter than 3 bytes are dropped before any head parsing.
			if (null == data || data.length < 3) {
				return;
			}

			DataHead head = Ido2ProtocolData.createDataHead(data);

			switch (head.cmd) {
			case 2:
				if (head.subCmd == 0) {
					//cfg
					if(head.bodyLength == 1 && data.length >= 7 && data[6] == 0){
						this.cfgOK  = true;
					}
					else{
						this.cfgOK  = false;
					}
					
					cfgRecved = true;
				}
				else if(head.subCmd == 1){
					//cfg tip
					if(head.bodyLength == 1 && data.length >= 7 && data[6] == 0){
						this.tipCfgOK = true;
					}
					else{
						this.tipCfgOK = false;
					}
					
					tipCfgRecved = true;
				}
				else if(head.subCmd == 2){
					//cfg goal
					if(head.bodyLength == 1 && data.length >= 7 && data[6] == 0){
						this.goalCfgOK = true;
					}
					else{
						this.goalCfgOK = false;
					}
					
					goalCfgRecved = true;
				}
				else {
					Log.error("unknown protocol cmd:" + head.subCmd);
				}
				break;

			// subCmd 1 is the reply that the connect waits accept. subCmd 0 carries the bind
			// result for manual_bind.
			case 1:
				if(head.subCmd == 1){
					isRecved = true;
				}
				if (head.subCmd == 0) {
					if(head.bodyLength == 1 && data.length >= 7 && data[6] == 0){
						this.bindOK  = true;
					}
					else{
						this.bindOK  = false;
					}
					
					bindRecved = true;
				}
				break;

			// This is the second reply form accepted by the connect waits. It sets the same
			// isRecved flag.
			case -56:
				if (head.subCmd == 0) {
					isRecved = true;
				}
				break;
			case 3:
				if (head.subCmd == 0) {
					syncInfo = Ido2ProtocolData.createDataSyncInfo(data);
					syncInfoRecved = true;
				}
				else {
					Log.error("unknown protocol cmd:" + head.subCmd);
				}
				break;

			case 0:
				if (head.subCmd == 0) {
					phdTick = System.currentTimeMillis();
					
					// A packet with the last-packet flag ends the transfer, and its body is not
					// stored.
					if 	(Ido2Protocol.isLastPacket(head.flag)){
						phdTick = 0;
						break;
					}
					
					// Strips the 6-byte head. A packet of exactly 6 bytes refreshes the tick but
					// adds nothing to the list.
					if (data.length > 6) {
						byte[] body = new byte[data.length - 6];
						System.arraycopy(data, 6, body, 0, body.length);
						phdDataList.add(body);
					}

				}
				else {
					Log.error("unknown protocol subCmd:" + head.subCmd);
				}
				break;
			default:
				Log.error("unknown protocol cmd:" + head.subCmd + " cmd:" + head.cmd);
				break;
			}
		}
	}

	
	/**
	 * Scan listener for scanAll. It keeps every device named with the "DAMAI" prefix until
	 * scanFinished.
	 */
	static class BPScanListener extends BleSimpleListener {
		ArrayList<BleDevice> list = new ArrayList<BleDevice>();
		boolean foundFinished = false;

		@Override
		public void scanFinished() {
			foundFinished = true;
		}

		@Override
		public void foundDevice(BleDevice device) {
			if (!foundFinished) {
				BleDevice dev = device;
				if (null != dev.name && dev.name.startsWith("DAMAI")) { // 返回以DAMAI开头的名称
					list.add(dev);
				}
			}
		}
	}

	/**
	 * Classifies the reply to upgrade_connect. A cmd 3 / subCmd 0 reply marks a normal upgrade. A
	 * cmd 4 / subCmd 1 reply with a 5-byte body and byte 10 equal to 0xa2 marks a connection that
	 * is not a normal upgrade. Either records head.softwareVersion. rv must be assigned before any
	 * reply arrives.
	 */
	static class BPUpgradeSyncListener extends BleSimpleListener {
		UpgradeResult rv;

		boolean isConnOn = false;
		boolean isConnRecved = false;
		boolean isRecved = false;
		boolean closed = false;

		@Override
		public void onDeviceConnected(boolean connected) {
			isConnOn = connected;
			isConnRecved = true;
		}

		@Override
		public void onDeviceDisconnected() {
			closed = true;
		}

		@Override
		public void recv(byte[] data) {
			if (null == data || data.length < 3) {
				return;
			}

			DataHead head = Ido2ProtocolData.createDataHead(data);

			switch (head.cmd) {
			
			case 4:
				if (head.subCmd == 1) {
					// Requiring a 5-byte body keeps index 10, the last body byte after the 6-byte
					// head, in range.
					if(5 != head.bodyLength){
						return;
					}
					
					int key = (data[10]&0xff);
					if(key == 0xa2){
						isRecved = true;
	
						rv.connected = true;
						rv.normalUpgraded = false;
						rv.version = head.softwareVersion;
					}
				}
				break;
			
			case 3:
				if (head.subCmd == 0) {
					isRecved = true;

					rv.connected = true;
					rv.normalUpgraded = true;
					rv.version = head.softwareVersion;
				}
				else {
					Log.error("unknown protocol cmd:" + head.subCmd);
				}
				break;
				
			default:
				Log.error("unknown protocol cmd:" + head.subCmd + " cmd:" + head.cmd);
				break;
			}
		}
	}

	
	/**
	 * Listener for the upgrade transfer. subCmd 1 copies the flag and page position into rv, and
	 * subCmd 2 also copies the parsed ack. Since each call creates a new rv, ack stays 0 after a
	 * subCmd 1 reply.
	 */
	static class BPUpgradeTransListener extends BleSimpleListener {
		UpgradeRecvInfo rv;

		boolean isConnOn = false;
		boolean isConnRecved = false;
		boolean isRecved = false;
		boolean closed = false;

		@Override
		public void onDeviceConnected(boolean connected) {
			isConnOn = connected;
			isConnRecved = true;
		}

		@Override
		public void onDeviceDisconnected() {
			closed = true;
		}

		@Override
		public void recv(byte[] data) {
			if (null == data || data.length < 3) {
				return;
			}

			UpgradeHead head = Ido2ProtocolData.createUpgradeHead(data);

			switch (head.cmd) {
			case 4:
				if (head.subCmd == 1) {
					//sync time
					isRecved = true;

					rv.flag = head.flag;
					rv.page_num = head.page_num;
					rv.sub_page_num = head.sub_page_num;
				}
				else if (head.subCmd == 2) {
					isRecved = true;

					UpgradeAck ack = Ido2ProtocolData.createUpgradeAck(data);
					rv.flag = head.flag;
					rv.page_num = head.page_num;
					rv.sub_page_num = head.sub_page_num;
					rv.ack = ack.ack;
				}
				break;
			default:
				Log.error("unknown protocol cmd:" + head.subCmd + " cmd:" + head.cmd);
				break;
			}
		}
	}

}
