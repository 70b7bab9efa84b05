/*
 * Abstract BleListener base whose callbacks only log, so subclasses override just the events they
 * need.
 */
package com.ixtanix.ble.samsung;

import com.ixtanix.ble.BleDevice;
import com.ixtanix.ble.BleListener;
import com.ixtanix.util.Log;

public abstract class BleSimpleListener  implements BleListener{
	 /**
	 * Ble接続完了
	 */
	 public void initFinished(){
	 	Log.info();
	 	
	 }
   
    /**
	 * Bleスキャン停止
	 */
	 public  void scanFinished(){
	 	Log.info();
	 }
	 
    /**
	 * 新しいBleデバイス検知
	 */
	 public void foundDevice( BleDevice bleDevice ){
	 	Log.info();
	 }
	 
   /**
	 * Bleデバイス接続した
	 */
	  public void onDeviceConnected( boolean result ){
	  	// The connection result is not used here; only the call is logged.
	  	Log.info();
	  }
	  
    /**
	 * Bleデバイス接続解除した
	 */
	  public  void onDeviceDisconnected(){
	  	 Log.info();
	  }
	  
    /**
	 * Bleデータ受信
	 */
	  public void recv( byte[] data){
	  	 Log.info();
	  }
	  
    /**
	 * BTONIFFの変わり
	 */
	  public  void btClosed(){
	  	  Log.info();
	  }
	  
}
