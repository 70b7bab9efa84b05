/*
 * Drives one Bluetooth LE link through a bound GoogleBleService, using a small state machine
 * guarded by lock. Public calls such as scan, connect and send run on the caller's thread. Each
 * event the service reports arrives as a Message on BleHandler's own HandlerThread, which updates
 * the state and calls back into the base class. Scans and connect attempts each get a daemon
 * thread that polls every 50 ms and ends them on timeout. Packer splits outgoing messages into
 * framed writes, waiting for a write ack between frames, and reassembles incoming frames before
 * handing them to recv. Binding through initService must finish first, because scan and connect
 * use bleService without checking it.
 */
package com.ixtanix.ble.google;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;

import com.ixtanix.ble.BleConnector;
import com.ixtanix.ble.BleDevice;
import com.ixtanix.util.Log;

import java.util.ArrayList;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public class GoogleBleConnector extends BleConnector
{
	/**
	 * Message codes handled by BleHandler; INIT_FINISHED and DISABLE are posted from this class,
	 * and the handler is also handed to the service through setHandler.
	 */
	static final int GGBLE_INIT_FINISHED	= 0x01;
	static final int GGBLE_FOUND_DEVICE 	= 0x02;
	
	static final int GGBLE_CONNECTED		= 0x03;
	static final int GGBLE_DISCONNECTED		= 0x04;
	
	static final int GGBLE_ENABLE		= 0x05;
	static final int GGBLE_DISABLE		= 0x06;
	
	static final int GGBLE_RECV_DATA		= 0x07;
	static final int GGBLE_WRITE_ACK		= 0x08;
	
	/**
	 * Values for state; the code only compares them for equality, so the gaps between the numbers
	 * carry no meaning.
	 */
	private static int BLE_IDLE		 = 0;
	private static int BLE_SCANNING	 = 1;
	private static int BLE_CONNING	 = 3;

	private static int BLE_CONNECTED = 5;
	private static int BLE_SENDING	 = 6;
	private static int BLE_RECVING	 = 8;
	
	private static int BLE_CLOSE	= 10;

	
	/**
	 * Bundle keys for the BluetoothDevice parcelable and the received byte array carried in
	 * handler messages.
	 */
	static String KEY_DEVICE = "deviceKey";
	static String KEY_DATA = "dataKey";

	
	private ScanningRunnable scanRunnable = null;
	private ConnectingRunnable connRunnable = null;
	/**
	 * Single monitor guarding state, bleDevice, the runnable references and the Packer receive
	 * buffers across the caller, handler and polling threads.
	 */
	private byte[] lock = new byte[0];
	private int state = BLE_IDLE;
	/**
	 * Set when the service reports a connection and cleared when a new attempt starts, so
	 * GGBLE_DISCONNECTED can tell a dropped live link from a failed attempt.
	 */
	private boolean isConnOn = false;
	
	private BleHandler bleHandler = null;
	private HandlerThread bleThread = null;
	private GoogleBleService bleService = null;

	private GGBleDevice bleDevice = null;
	/**
	 * Addresses already reported in the current scan, so each device is announced once per scan.
	 */
	private ArrayList<String> addressList = new ArrayList<String>();
	
	private Packer packer = new Packer();

	
	public GoogleBleConnector(Context ctx) 
	{
		super(ctx);
		
		IntentFilter filter;
		
		
		filter = new IntentFilter(); 
		// Adapter power-off broadcasts are turned into GGBLE_DISABLE messages for the handler
		// thread.
		filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
		context.registerReceiver(bluetoothReceiver, filter);
	}

	@Override
	public void initService() 
	{
		super.initService();

		// On the first call the service is bound, and onServiceConnected posts INIT_FINISHED;
		// later calls reuse the bound service and post it at once.
		if(bleService == null)
		{
			Intent bindIntent = new Intent(context, GoogleBleService.class);
			context.startService(bindIntent);
			context.bindService(bindIntent, serviceConnection, Context.BIND_AUTO_CREATE); 
		}
		else
		{
			Message msg = Message.obtain(bleHandler, GGBLE_INIT_FINISHED);
			bleHandler.sendMessage(msg); 
		}
	}

	
	@Override
	public void scan(int milliSeconds) 
	{
		synchronized (lock) 
		{
			// Only one scan at a time, and only from idle; a repeated call while a scan is running
			// is ignored.
			if(state != BLE_IDLE || scanRunnable != null) 
			{
				return;
			}
			state = BLE_SCANNING;
		}
		
		addressList.clear();

		bleService.startScan();
		if(scanRunnable == null)
		{
			// For example, scan(3000) is ended on the first 50 ms poll after 3 s have passed.
			scanRunnable = new ScanningRunnable(milliSeconds);
			Thread scanningThread = new Thread(scanRunnable);
			scanningThread.setDaemon(true);
			scanningThread.start();
		}
	}
	
	/**
	 * Runs on the handler thread for each scan result; results outside a scan are dropped, and an
	 * address already seen in this scan is skipped.
	 */
	private void foundDevice(BluetoothDevice device)
	{
		if(device == null)
		{
			return;
		}
		synchronized(lock) 
		{
			if(state != BLE_SCANNING)
			{	//can't search device.
				return;
			}
			String name = device.getName();
			String address = device.getAddress();
			if(!addressList.contains(address))
			{
				addressList.add(address);
				GGBleDevice newDevice = new GGBleDevice(name, address);
				foundDevice(newDevice);
			}
		}
	}
	
	@Override
	public void connect(BleDevice device, int milliSeconds) 
	{
		GGBleDevice ggBleDevice = (GGBleDevice)device;
		synchronized(lock)
		{
			// Connecting is allowed only from idle or during a scan, and only when no device is
			// held or the same device is passed again.
			if(state != BLE_SCANNING && state != BLE_IDLE)
			{
				//can't connect  device .
				return;
			}
			if(ggBleDevice == null)
			{
				return;
			}
			if(bleDevice != null && bleDevice != ggBleDevice)
			{
				//already connected device .
				return;
			}
			// A running scan is stopped, cancelled in the service and reported finished before the
			// attempt starts, so later scan results fail the SCANNING check.
			if(scanRunnable != null)
			{
				scanRunnable.kill();
				scanRunnable = null;
				bleService.cancelScan();
				scanFinished();
				
				try {
					Thread.sleep(50);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			bleDevice = ggBleDevice;
			state = BLE_CONNING;
		}

		// The connect thread fails the attempt after milliSeconds unless GGBLE_CONNECTED kills it
		// first.
		connRunnable = new ConnectingRunnable(milliSeconds);
		Thread connectingThread = new Thread(connRunnable);
		connectingThread.setDaemon(true);
		connectingThread.start();
	}

	@Override
	public void disconnect(BleDevice device) 
	{
		GGBleDevice ggBleDevice = (GGBleDevice)device;
		synchronized (lock) 
		{
			// CLOSE is accepted so close() can tear the link down; other internal callers set
			// state to CONNECTED first so that this check passes.
			if( (state != BLE_CONNECTED && state != BLE_CLOSE)
					|| bleDevice == null 
					|| bleDevice != ggBleDevice )
			{
				return;
			}
			bleService.disconnect(ggBleDevice.getRemoteDevice());
			packer.clearRecvBuff();
			state = BLE_IDLE;
			bleDevice = null;
		}
	}
	
	/**
	 * Resets local link state without calling the service, for when the link is already gone.
	 */
	private void disconnectInner()
	{
		synchronized (lock) 
		{
			packer.clearRecvBuff();
			state = BLE_IDLE;
			bleDevice = null;
		}
	}

	@Override
	public boolean send(byte[] data) 
	{
		synchronized (lock) {
			if(state != BLE_CONNECTED)
			{
				return false;
			}
			if(bleDevice == null)
			{
				return false;
			}
			if(data == null || data.length == 0)
			{
				return false;
			}
			// SENDING marks the link busy while Packer writes without holding lock, so a second
			// send or a connect is refused meanwhile.
			state = BLE_SENDING;
		}

		// encode is called on the same array that Packer then splits, so the frames carry the
		// array's contents after encode.
		encode(data);
		boolean sendResult = packer.send(data);
		
		synchronized (lock) 
		{
			// If the state changed during the send, for example through a peer error frame or a
			// link loss, the result is false even when every write was acked.
			if(state == BLE_SENDING)
			{
				state = BLE_CONNECTED;
				return (sendResult && packer.packSendOK);
			}
		}
		return false;
	}

	/**
	 * Called by Packer.recv with a reassembled copy while lock is still held.
	 */
	private void recvData(byte[] data) 
	{
		decode(data);
		recv(data);
	}

	
	@Override
	public void close()
	{
		synchronized (lock) 
		{
			// CLOSE makes the following disconnect call pass its state check; the 200 ms pause
			// gives the 50 ms polling threads time to see killed.
			state = BLE_CLOSE;
			if(scanRunnable != null)
			{
				scanRunnable.kill();
				scanRunnable = null;
			}
			
			if(connRunnable != null)
			{
				connRunnable.kill();
				connRunnable = null;
			}
		}

		try 
		{
			Thread.sleep(200);
		} catch (InterruptedException e) {
			Log.info();
		}
		// Returns without effect when no device is held.
		disconnect(bleDevice);
		super.close();
		
		Log.info("close");
		
		context.unbindService(serviceConnection);
		context.stopService(new Intent(context, GoogleBleService.class));
	}

	private BroadcastReceiver bluetoothReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			if(intent.getAction().equals(BluetoothAdapter.ACTION_STATE_CHANGED)) 
			{
				int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1);
				switch(state) 
				{
				
				case BluetoothAdapter.STATE_OFF:
					if(bleHandler != null)
					{
						Log.error("BLE DISABLE ... ");
						Message msg = Message.obtain(bleHandler, GGBLE_DISABLE);
						bleHandler.sendMessage(msg);
					}
					break;
					
				default:
					break;
				}
			}
		}
	};
	
    private final ServiceConnection serviceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
        	Log.info("onServiceConnected");
            bleService = ((GoogleBleService.BleBinder) service).getService();
            
        	// Service events are handled on this dedicated thread rather than on the caller's
        	// thread.
        	bleThread = new HandlerThread( "bleThread" ); 
        	bleThread.start();
			bleHandler = new BleHandler(bleThread.getLooper(), GoogleBleConnector.this);
			bleService.setHandler(bleHandler);
			
			try 
			{
				Thread.sleep(100);
			} 
			catch (InterruptedException e) 
			{
				Log.info(e.getMessage());
			}
			
			
        	Message msg = Message.obtain(bleHandler, GGBLE_INIT_FINISHED);
        	bleHandler.sendMessage(msg); 
        }
        

        @Override
        public void onServiceDisconnected(ComponentName className)
        {
        	Log.info("onServiceDisconnected");
            // Quitting the looper stops further BleHandler messages; a new bind creates a fresh
            // thread and handler.
            bleService = null;
            
    		
			if(bleThread != null)
			{
				bleThread.quit(); 
			}
        }
    };

    /**
     * Device wrapper keyed by address; the BluetoothDevice is looked up from the adapter on first
     * use and then cached.
     */
    public class GGBleDevice extends BleDevice
    {
    	public String address = null;

    	BluetoothDevice remoteDevice = null;
    	private GGBleDevice(String name)
    	{ 
    		super(name);
    	}
    	public GGBleDevice(String _name, String _address)
    	{
    		super(_name);
    		address = _address;
    	}
    	public BluetoothDevice getRemoteDevice()
    	{
    		if(remoteDevice == null)
    		{
    			remoteDevice = adapter.getRemoteDevice(address);
    		}
    		return remoteDevice;
    	}
    }
    
    
    /**
     * Each BLE write is at most 20 bytes: a 3-byte header of PACK_TYPE_USER, the total message
     * length and a 1-based frame index, then up to 17 payload bytes. Messages over 250 bytes are
     * refused, and error replies are two bytes: PACK_TYPE_BLE and an error code.
     */
    class Packer
    {
	    final static byte PACK_TYPE_USER = (byte) 0xF0;
	    final static byte PACK_TYPE_BLE  = (byte) 0xF1;
		final static byte PACK_BLE_SELF_DEF_LEN = 3;

		final static byte BLE_ERROR_PACK_INDEX = 0x01;
		final static byte BLE_ERROR_PACK_SIZE = 0x02;
		
		final static short MAX_IDO_PACK_LEN = 250;
		final static byte MAX_BLE_IDO_PACK_LEN = (20-PACK_BLE_SELF_DEF_LEN);
		
		/**
		 * Upper bound on the 1 ms waits for a write ack per frame, so roughly five seconds or
		 * more, since each wait can run longer.
		 */
		final static int BI_SEND_QUERY_TIMEOUT = 5000;
		
		
		private byte[] onWriteLock = new byte []{};		
		private boolean onWrite = false;
		
		private boolean packSendOK = true;	
		
		private byte[] buff250 = new byte [MAX_IDO_PACK_LEN];
		/**
		 * Reassembly state: declared total length, expected frame count, last accepted index and
		 * bytes copied; all are zero between messages.
		 */
		private int recvPackSize, recvPackNum, recvPackIdx, recvLen;
		
		
		
		Packer()
		{
		}
		
		public boolean send(byte [] data)
		{
			int sendPackSize = 0, sendPackNum = 0, sendPackIdx = 0, sendFinLen = 0;
			int unsendLen = 0, sendLen = 0;
			if( data.length <= MAX_IDO_PACK_LEN)
			{
				sendPackSize = data.length;
				// Rounds up by 17: a 40-byte message needs 39/17+1 = 3 frames of 17, 17 and 6
				// bytes.
				sendPackNum = (sendPackSize - 1)/MAX_BLE_IDO_PACK_LEN +1; // 一共要发送几包
				sendPackIdx = 1; // 当前包序号
				sendFinLen = 0; // 当前包已发送数据长度
				packSendOK = true;
				
				for(;;)
				{
					unsendLen = sendPackSize - sendFinLen; // 当前包未发送数据长度
					if( unsendLen > (MAX_BLE_IDO_PACK_LEN)) // 当前数据要大于一包可发送数据长度时
					{
						sendLen = MAX_BLE_IDO_PACK_LEN; // 当前包要发送数据长度为一包可以发送的最大数据长度
					}
					else
					{
						sendLen = unsendLen;
					}
					
					byte [] packData = new byte [sendLen+PACK_BLE_SELF_DEF_LEN];
					packData[0] = PACK_TYPE_USER;
					// At most 250 here, so the value fits an unsigned byte, which the receiver
					// reads back with & 0xff.
					packData[1] = (byte) sendPackSize; // 总数据长度
					packData[2] = (byte) sendPackIdx; // 当前包序号
					System.arraycopy (data, sendFinLen, packData,PACK_BLE_SELF_DEF_LEN, sendLen); // 当前包要发送的数据

					// Cleared before the write so that only an ack arriving after it ends the wait
					// below.
					onWrite = false;
					// lock is held only around each write, so acks and incoming frames can be
					// handled between frames; if the service or device is gone, the whole message
					// is abandoned.
					synchronized (lock) 
					{
						if(bleService == null || bleDevice == null)
						{
							return false;
						}
						
						if( !bleService.send(bleDevice.getRemoteDevice(), packData) )
						{
							Log.error("send error");
							return false;
						} 
					}
					

					synchronized(onWriteLock)
					{
						try {
							// Waits for ack() from the handler thread; without an ack inside the
							// limit the message fails, with no retry.
							for(int i = 0; i < BI_SEND_QUERY_TIMEOUT && !onWrite; i++)
								onWriteLock.wait(1);
						} catch (InterruptedException e) 
						{
							Log.info(e.getMessage());
						};
					}
					if (!onWrite)
					{
						Log.info(" onWrite false");
						return false;
					}
					sendFinLen += sendLen;
					if(sendFinLen == sendPackSize && sendPackIdx == sendPackNum)
					{
							break;					
					}
					
					sendPackIdx ++;
				
				}
				
				return true;
			}
			
			return false;
		}

		
		/**
		 * Called for GGBLE_WRITE_ACK to release the frame wait in send.
		 */
		private void ack()
		{
			synchronized(onWriteLock)
			{
				onWrite = true;
				onWriteLock.notify();
			}
		}
		
		/**
		 * Reports a framing error to the peer; the result of the write is ignored.
		 */
		private void send_ble_def_error(byte error)
		{
			Log.error("error:"+error);
			byte[] errorDef = {PACK_TYPE_BLE, error};
			bleService.send(bleDevice.getRemoteDevice(), errorDef);
		}
		
		private void clearRecvBuff()
		{
			recvPackSize = recvPackNum = recvPackIdx = recvLen = 0;
		}
		
		/**
		 * Formats bytes as two-digit lowercase hex, so {0x0A, 0x03} gives 0a03; Formatter prints a
		 * negative byte as its unsigned value.
		 */
		public String getStringData(byte [] _data)
		{
			String buff="";
				
			for(byte b: _data)
			{
				int io = b;
				if(io <=0)
					io += 256;
			
				buff+=String.format("%1$02x", b);
			}
			return buff;
		}
		
		/**
		 * Runs on the handler thread under lock for each non-empty packet; data[0] chooses between
		 * a user frame, a peer error frame and anything else.
		 */
		private void recv(byte [] data)
		{
			boolean doRecv = false;
			synchronized (lock) 
			{
				int packLen, packIdx;
				
				switch( data[0] ) //pack-type
				{
					case Packer.PACK_TYPE_USER:
				
						// User frames are also taken while sending, so a reply can arrive
						// mid-send; from CONNECTED the link moves to RECVING until the message
						// ends. In other states the frame is ignored.
						if(state == BLE_SENDING || state == BLE_RECVING)
						{
							doRecv = true;
						}
						else if(state == BLE_CONNECTED)
						{
							state = BLE_RECVING;
							doRecv = true;
						}
						
						if(doRecv)
						{
							// A frame needs at least one payload byte and a declared total of at
							// most 250.
							if ((data.length > 3) && ((data[1] &0xff) <= Packer.MAX_IDO_PACK_LEN)) //正常数据接收
							{
								packIdx = data[2] & 0xff;
								packLen = data.length - 3;
								
								// Frames must arrive in order from 1, since recvPackIdx is 0 after
								// a reset; a gap or repeat drops the partial message.
								if(packIdx != recvPackIdx+1)
								{
									Log.info("idx:" + packIdx + " recIdx" + recvPackIdx);
									send_ble_def_error(Packer.BLE_ERROR_PACK_INDEX);	
									clearRecvBuff();

									// SENDING is left as it is, so the interrupted send still
									// restores CONNECTED itself.
									if(state == BLE_RECVING)
									{
										state = BLE_CONNECTED;
									}
									
									return ;
								}
														
								// Only the first frame sets the expected size and frame count.
								if(1 == packIdx) 
								{
									recvPackSize = data[1] & 0xff;
									recvPackNum = (recvPackSize - 1)/MAX_BLE_IDO_PACK_LEN +1; 
								}
								
								// Keeps buff250 from overflowing when frames carry more payload
								// than declared.
								if(packLen > buff250.length - recvLen)
								{
									send_ble_def_error(Packer.BLE_ERROR_PACK_SIZE);
									clearRecvBuff();

									if(state == BLE_RECVING)
									{
										state = BLE_CONNECTED;
									}
									
									return ;
								}
								
								System.arraycopy(data, 3, buff250, recvLen, packLen);
								recvLen += packLen;
								recvPackIdx++;
								
								// On the last expected frame the byte count must equal the
								// declared size: a declared 40 needs 17+17+6, and a short final
								// frame gives BLE_ERROR_PACK_SIZE instead of delivery.
								if(recvPackNum == recvPackIdx)
								{
									if(recvLen == recvPackSize)
									{
										// A copy is delivered so buff250 can be reused for the
										// next message.
										byte []packData =  new byte[recvLen];
										System.arraycopy(buff250, 0, packData, 0, recvLen);
										recvData(packData);
									}
									else
									{
										send_ble_def_error(Packer.BLE_ERROR_PACK_SIZE);
									}
									clearRecvBuff();	
									
									if(state == BLE_RECVING)
									{
										state = BLE_CONNECTED;
									}
								}
							}
							else //数据长度超过
							{
								send_ble_def_error(Packer.BLE_ERROR_PACK_SIZE);
								clearRecvBuff();	

								if(state == BLE_RECVING)
								{
									state = BLE_CONNECTED;
								}
								
							}
						}
						break;

						
					case Packer.PACK_TYPE_BLE:

						// A peer error fails any send in progress and drops the link; CONNECTED is
						// set so disconnect accepts the call.
						if(state == BLE_SENDING)
						{
							packSendOK = false;
						}
						Log.error("recv data[1]:"+data[1]);
						state = BLE_CONNECTED;
						disconnect(bleDevice);
						break;
						
					default:
						Log.error("recv data[0]:"+data[0]);
						state = BLE_CONNECTED;
						disconnect(bleDevice);
						break;
				}
				
			}
		}  
    }
    
    
    /**
     * Static handler that holds its connector explicitly; every service event is serialized on
     * bleThread's looper.
     */
    static class BleHandler extends Handler
    {
    	GoogleBleConnector connector = null;
    	
        public BleHandler(Looper looper, GoogleBleConnector connector)
        {
            super(looper);
            this.connector = connector;
        }

        @Override
        public void handleMessage(Message msg)
        {
            switch (msg.what)
            {
            	 case GGBLE_INIT_FINISHED:
            		 connector.initFinished();
            		 break;
            		 
            	case GGBLE_CONNECTED: 
					synchronized (connector.lock) 
					{
						// A connect event counts only while an attempt is pending; it is ignored
						// after a timeout or disconnect.
						if(connector.state == connector.BLE_CONNING)
						{
							if(connector.connRunnable != null)
							{
								connector.connRunnable.kill();
								connector.connRunnable = null;
							}
							connector.state = connector.BLE_CONNECTED;
							connector.isConnOn = true;
							connector.onDeviceConnected(true);
						}
					}
            		break;
            		
            	case GGBLE_DISCONNECTED:
					try {
						Thread.sleep(50);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					synchronized (connector.lock) 
					{
						// After a completed connection, a drop while connected, sending or
						// receiving resets the state and is reported; if disconnect() already set
						// IDLE, the drop is only reported.
						if(connector.isConnOn)
						{
							if(connector.state == connector.BLE_CONNECTED 
								|| connector.state == connector.BLE_SENDING 
								|| connector.state == connector.BLE_RECVING)
							{
								connector.state = connector.BLE_CONNECTED;
								connector.disconnectInner();
								connector.onDeviceDisconnected();
							}
							else if(connector.state == connector.BLE_IDLE)
							{
								connector.onDeviceDisconnected();
							}
						}
						else
						{	
							// Before the link came up, zeroing the timeout makes the connect
							// thread fail the attempt on its next poll and report
							// onDeviceConnected(false).
							if(connector.state == connector.BLE_CONNING && connector.connRunnable != null)
							{
								connector.connRunnable.timeout = 0;
							}	
						}
					}
            		break;
            		
            	case GGBLE_FOUND_DEVICE: 
            	{ 
           		 	Bundle bundle = msg.getData();
           		 	if(bundle != null)
           		 	{
           		 		BluetoothDevice device = (BluetoothDevice) bundle.getParcelable(KEY_DEVICE);
        				connector.foundDevice(device);
           		 	}
           		 	break;
            	}
            		
            	case GGBLE_RECV_DATA: 
            	{
            		Bundle bundle = msg.getData();
            		byte[] data = bundle.getByteArray(KEY_DATA);
            		if(data != null && data.length != 0)
            		{
            			connector.packer.recv(data);
            		}
            		break;
            	}
            		
           	 	case GGBLE_WRITE_ACK: connector.packer.ack();break;
           	 	case GGBLE_DISABLE:
					// On adapter power-off, the link state is reset, any scan or connect attempt
					// is ended, and btClosed is reported.
					connector.disconnectInner();
					
					synchronized(connector.lock) 
					{
						if(connector.scanRunnable != null)
						{
							connector.scanRunnable.kill();
							connector.scanRunnable = null;
							connector.scanFinished();
						}
						
						if(connector.connRunnable != null)
						{
							connector.connRunnable.kill();
							connector.connRunnable = null;
							connector.disconnect(connector.bleDevice);
						}
					}
					connector.btClosed();
           		 	break;
       		 
            }
        }
    }


	/**
	 * Polls every 50 ms; kill ends it silently, while a timeout returns a still-scanning connector
	 * to IDLE, cancels the service scan and reports scanFinished.
	 */
	class ScanningRunnable implements Runnable
	{
		private int timeout = 0;
		/**
		 * Each caller of kill shown holds lock, and run reads the flag under lock, so this thread
		 * sees the change.
		 */
		private boolean killed = false;
		
		ScanningRunnable(int timeout)
		{
			this.timeout = timeout;
		}
		
		public void kill()
		{
			killed = true;
		}

		@Override
		public void run() 
		{
			boolean breaked = false;
			long startTime = System.currentTimeMillis();
			for(;;)
			{
				try 
				{
					Thread.sleep(50);
				} 
				catch (InterruptedException e) 
				{
					Log.info(e.getMessage());
					break;
				}
	
				long currTime = System.currentTimeMillis();
				
				synchronized (lock) 
				{
					if(killed)
					{
						breaked = true;
						break;
					}
					if(currTime > startTime + timeout)
					{
						breaked = true;
						if(state == BLE_SCANNING)
						{
							state = BLE_IDLE;
							scanRunnable = null;
							bleService.cancelScan();
							scanFinished();
						}
						break;
					}
				}
			}
		}
	}
	
	
	/**
	 * Starts the service connect on its own thread, then polls every 50 ms; on a timeout while
	 * still connecting it sets CONNECTED so that disconnect goes through, then reports
	 * onDeviceConnected(false).
	 */
	class ConnectingRunnable implements Runnable
	{
		/**
		 * Not final: the handler sets it to zero to end the attempt early.
		 */
		private int timeout = 0;
		private boolean killed = false;
		
		ConnectingRunnable(int timeout)
		{
			this.timeout = timeout;
		}
		
		public void kill()
		{
			killed = true;
		}

		public void run() 
		{
			boolean breaked = false;
			long startTime = System.currentTimeMillis();
			try 
			{
				
				// Cleared so that a disconnect event during this attempt is treated as a failed
				// connect, not as a dropped link.
				isConnOn = false;
				
				bleService.connect(bleDevice.getRemoteDevice());
				
				for(;;)
				{
					
					Thread.sleep(50);
		
					long currTime = System.currentTimeMillis();
					
					synchronized (lock) 
					{
						if(killed)
						{
							breaked = true;
							break;
						}
						if(currTime > startTime + timeout)
						{
							breaked = true;
							if(state == BLE_CONNING)
							{
								state = BLE_CONNECTED;
								connRunnable = null;
								disconnect(bleDevice);
								onDeviceConnected(false);
							}
							break;
						}
					}
				}
			} 
			catch (InterruptedException e) 
			{
				Log.info(e.getMessage());
			}
		}
	}
	
    

}
