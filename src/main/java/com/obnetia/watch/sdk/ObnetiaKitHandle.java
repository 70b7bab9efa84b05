/*
 * Links a phone app to an app on a watch by exchanging broadcasts with a separate app and by
 * querying that app's content provider. The constructor first loads a process-wide map of
 * registered link ids from a private cache file. It then registers one receiver for four actions
 * and either asks for the link and watch id pair to be registered or reports success at once. The
 * receiver passes registration results, Bluetooth state, send acknowledgements and incoming bytes
 * to the IObnetiaReceiver callback. sendData checks size, connection and registration before it
 * broadcasts bytes tagged with the watch app id stored at registration.
 */
package com.obnetia.watch.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OptionalDataException;
import java.io.Serializable;
import java.io.StreamCorruptedException;
import java.util.HashMap;
import java.util.Map;

public class ObnetiaKitHandle {
    private static final String TAG = ObnetiaKitHandle.class.getSimpleName();
    /**
     * The flag is static, so openDebug on any handle turns logging on or off for every handle in
     * the process.
     */
    private static boolean debug = true;
    /**
     * Static and keyed by linkId, so all handles share one entry per link id. A later successful
     * registration for the same link id replaces the earlier entry.
     */
    private static Map<String, UuidEntity> mapUuidWithAppId;
    private Context mContetx;
    private String linkId;
    private String watchId;
    private IObnetiaReceiver iObnetiaReceiver = null;
    /**
     * Each handle registers its own instance, so every live handle gets each broadcast and filters
     * by package name or link id.
     */
    private BroadcastReceiver mReciever = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (Constants.INTENT_APP_RECEIVE_UUID.equals(intent.getAction())) {
                handleUuid(intent);
            } else if (Constants.INTENT_APP_RECEIVE_BLE_CONN_STATE.equals(intent.getAction())) {
                handleBleStateChange(intent);
            } else if (Constants.INTENT_APP_RECEIVE_ACK.equals(intent.getAction())) {
                handleACK(intent);
            } else if (Constants.INTENT_APP_RECEIVE_DATA.equals(intent.getAction())) {
                handleData(intent);
            }
        }
    };


    public ObnetiaKitHandle(Context context, String linkId, String watchId, IObnetiaReceiver iObnetiaReceiver) {
        this.mContetx = context;
        this.linkId = linkId;
        this.watchId = watchId;
        this.iObnetiaReceiver = iObnetiaReceiver;
        // The cache must be loaded before isUuidValid, which dereferences the static map.
        initUuidFromCache(context);
        // The receiver is registered before the registration broadcast goes out, so the reply
        // cannot arrive before anything is listening.
        registerReceiver();
        if (!isUuidValid()) {
            if (debug) Log.i(TAG, "registerAppUUid: begin registe uuid linkId=" + linkId + " watchId=" + watchId);
            registerUuid();
        } else {
            if (debug) Log.i(TAG, "registerAppUUid: linkId and watchId has Already registe");
            if (iObnetiaReceiver != null) {
                // This callback fires synchronously, before the constructor returns, with a handle
                // that is still being built.
                iObnetiaReceiver.onResultUuid(this, Constants.REGISTE_UUID_SUCCESS);
            }
        }
    }

    public void openDebug(boolean debug) {
        ObnetiaKitHandle.debug = debug;
    }

    /**
     * @return Constants.CONN_STATE enum CS; CS_NO_INSTALL if the content provider query returns no row
     */
    public static Constants.CONN_STATE getObnetiaConnState(Context context) {
        // Only the first row's first column is read. valueOf throws for a null or unknown name, so
        // the provider must return a CONN_STATE constant name.
        Cursor cursor = context.getContentResolver().query(Uri.parse("content://com.getmaibu.android.provider/state"), null, null, null, null);
        try {
            if (cursor != null && cursor.moveToNext()) {
                String state = cursor.getString(0);
                return Constants.CONN_STATE.valueOf(state);
            }
            //query content provider fail
            return Constants.CONN_STATE.CS_NO_INSTALL;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }


    /**
     * @return 返回当前连接手表的固件版本
     */
    public static String getWatchFirmwareVersion(Context mContetx) {
        Cursor cursor = mContetx.getContentResolver().query(Uri.parse("content://com.getmaibu.android.provider/firmware_version"), null, null, null, null);
        try {
            if (cursor != null && cursor.moveToNext()) {
                return cursor.getString(0);
            }
            // An empty string means the provider returned no cursor or no row.
            return "";
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * 引导安装手机客户端
     */
    public void installObnetiaApp(Context context) {
        Uri uri = Uri.parse("http://watch-vendor.example/");
        Intent it = new Intent(Intent.ACTION_VIEW, uri);
        // Starting an activity from a non-activity context without FLAG_ACTIVITY_NEW_TASK fails on
        // Android, so callers pass an activity context.
        context.startActivity(it);
    }

    /**
     * @param data byte[] 转 hex string
     * @return hex string
     */
    public static String printHexString(byte[] data) {
        StringBuffer s = new StringBuffer();
        for (int i = 0; i < data.length; i++) {
            // Masking with 0xFF undoes sign extension, so byte -1 becomes "ff" instead of
            // "ffffffff".
            String hex = Integer.toHexString(data[i] & 0xFF);
            if (hex.length() == 1) {
                // Pads single digits so each byte is exactly two characters; byte 10 gives "a" and
                // becomes "0a".
                hex = '0' + hex;
            }
            s.append(hex);
        }
        return s.toString();
    }

    private void initUuidFromCache(Context mContetx) {
        // The file is read only once per process; later handles reuse the map already in memory.
        if (mapUuidWithAppId == null) {
            try {
                FileInputStream fis = mContetx.openFileInput(Constants.NAME_OBNETIA_CACHE);
                ObjectInputStream ois = new ObjectInputStream(fis);
                mapUuidWithAppId = (Map<String, UuidEntity>) ois.readObject();
                ois.close();
                fis.close();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            } catch (OptionalDataException e) {
                e.printStackTrace();
            } catch (StreamCorruptedException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                // Any read failure, including a missing file on first run, leaves an empty map, so
                // no handle ever sees null.
                if (mapUuidWithAppId == null) {
                    mapUuidWithAppId = new HashMap<String, UuidEntity>();
                }
            }
        }
    }

    private void registerUuid() {
        Intent intent = new Intent(Constants.INTENT_APP_REGISTE_UUID);
        // The package name travels with the request so handleUuid can ignore replies meant for
        // other apps.
        intent.putExtra(Constants.PACKETNAME_FORM, mContetx.getPackageName());
        intent.putExtra(Constants.UUID_LINKID, linkId);
        intent.putExtra(Constants.UUID_WATCHID, watchId);
        //广播也发给处于停止状态的应用
        intent.setFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
        mContetx.getApplicationContext().sendBroadcast(intent);
    }

    private void registerReceiver() {
        IntentFilter intentFilter = new IntentFilter(Constants.INTENT_APP_RECEIVE_ACK);
        intentFilter.addAction(Constants.INTENT_APP_RECEIVE_DATA);
        intentFilter.addAction(Constants.INTENT_APP_RECEIVE_UUID);
        intentFilter.addAction(Constants.INTENT_APP_RECEIVE_BLE_CONN_STATE);
        //这些广播来自手表助手应用；Android 13起须声明接收器可被其他应用访问，否则Android 14会抛出异常
        if (Build.VERSION.SDK_INT >= 33) {
            // The application context is used so the receiver stays registered after the caller's
            // activity goes away.
            mContetx.getApplicationContext().registerReceiver(mReciever, intentFilter, Context.RECEIVER_EXPORTED);
        } else {
            mContetx.getApplicationContext().registerReceiver(mReciever, intentFilter);
        }
    }

    /**
     * 处理UUID注册结果的广播,并通知回调
     */
    private void handleUuid(Intent intent) {
        if (debug)
            Log.i(TAG, " mUuidReciever onReceive: context pkgName=" + mContetx.getPackageName() + "  intent pkgNmae=" + intent.getStringExtra(Constants.PACKETNAME_FORM));
        // Replies for other packages are dropped. Every handle in this package still handles the
        // reply, whatever link id it carries.
        if (mContetx.getPackageName().equals(intent.getStringExtra(Constants.PACKETNAME_FORM))) {
            int status = intent.getIntExtra(Constants.APP_REGISTE_UUID_STATUS, 0);
            if (debug) Log.i(TAG, "mUuidReciever onReceive: status=" + status);
            // Status 0 is also the default when the extra is missing, so such broadcasts are
            // ignored without a callback.
            if (status == 0) return;
            String linkId = intent.getStringExtra(Constants.UUID_LINKID);
            String watchId = intent.getStringExtra(Constants.UUID_WATCHID);
            long watchAppid = intent.getLongExtra(Constants.APP_ID_WATCH, 0);
            if (debug) Log.d(TAG, "registe uuid onReceive: status=" + status + " linkId=" + linkId + "  watchId=" + watchId + "  watchAppid" + watchAppid);
            // Only a success status updates the cache. Any other nonzero status skips caching and
            // goes straight to the callback.
            if (status == Constants.REGISTE_UUID_SUCCESS) {
                //注册成功返回的数据必须合法
                if (TextUtils.isEmpty(linkId) || TextUtils.isEmpty(watchId) || watchAppid == 0) {
                    if (debug)
                        Log.e(TAG, "registe uuid has invalid values");
                    // Returning here skips the callback, so a success reply with bad values is
                    // never reported.
                    return;
                }
                if (debug)
                    Log.i(TAG, "registe uuid success");
                // The entry is keyed by the link id from the reply, not by this handle's linkId.
                mapUuidWithAppId.put(linkId, new UuidEntity(linkId, watchId, watchAppid));
                // The whole map is rewritten to the cache file. A write failure is only printed,
                // and the entry stays valid in memory until the process ends.
                cacheUUid(mContetx);
            }
            if (iObnetiaReceiver != null) {
                iObnetiaReceiver.onResultUuid(ObnetiaKitHandle.this, status);
            }
        }
    }

    private void handleBleStateChange(Intent intent) {
        if (iObnetiaReceiver != null) {
            iObnetiaReceiver.onBleConnStateChange(intent.getBooleanExtra(Constants.BLE_CONN_STATE, false));
        }
    }

    private void handleACK(Intent intent) {
        // The map is not empty once any link id has been registered, not necessarily this
        // handle's.
        if (!mapUuidWithAppId.isEmpty()) {
            String receivedLinkId = intent.getStringExtra(Constants.UUID_LINKID);
            if (linkId.equals(receivedLinkId)) {
                if (debug)
                    Log.d(TAG, "ObnetiaAckReceiver onReceive() ACK_ERROR_CODE=" + intent.getStringExtra(Constants.ACK_ERROR_CODE) + " detailErrorCode=" + intent.getIntExtra(Constants.DEBUG_STATUS_CODE, 0));
                if (iObnetiaReceiver != null)
                    iObnetiaReceiver.onReceivedSentAck(ObnetiaKitHandle.this, Constants.CODE_SEND_ACK.valueOf(intent.getStringExtra(Constants.ACK_ERROR_CODE)));
            }
        }
    }

    private void handleData(Intent intent) {
        if (!mapUuidWithAppId.isEmpty()) {
            String receivedLinkId = intent.getStringExtra(Constants.UUID_LINKID);
            Log.i(TAG, "onReceive: receivedLinkId=" + receivedLinkId + "  linkId=" + linkId);
            // Only payloads tagged with this handle's link id reach its callback.
            if (linkId.equals(receivedLinkId)) {
                if (Constants.INTENT_APP_RECEIVE_DATA.equals(intent.getAction())) {
                    if (iObnetiaReceiver != null) {
                        iObnetiaReceiver.onReceivedData(ObnetiaKitHandle.this, intent.getByteArrayExtra(Constants.MSG_DATA));
                    }
                }
            }
        }
    }

    /**
     * Returns true only when both ids are non-empty and the cached entry for linkId has the same
     * watchId. With L1 cached for W1, a handle built with L1 and W2 gets false, so its constructor
     * registers again.
     */
    public boolean isUuidValid() {
        if (TextUtils.isEmpty(linkId) || TextUtils.isEmpty(watchId)) {
            return false;
        }
        if (mapUuidWithAppId.containsKey(linkId)) {
            return watchId.equals(mapUuidWithAppId.get(linkId).watchId);
        } else {
            return false;
        }
    }

    public void release() {
        // Each handle must call this once. Android throws IllegalArgumentException when
        // unregistering a receiver that is not registered.
        mContetx.getApplicationContext().unregisterReceiver(mReciever);
    }


    private void cacheUUid(Context mContext) {
        try {
            // MODE_PRIVATE overwrites the file, so it always holds exactly the current map.
            FileOutputStream fos = mContext.openFileOutput(Constants.NAME_OBNETIA_CACHE, Context.MODE_PRIVATE);
            ObjectOutputStream oos = new ObjectOutputStream(fos);
            oos.writeObject(mapUuidWithAppId);
            oos.close();
            fos.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * @param data 准备发送给手表的数据,长度不能大于236个字节;空数据不发送
     */
    public void sendData(byte[] data) throws IllegalArgumentException, ConnStateException, UnregisterUuidException {
        //发送前检查数据长度、连接状态和UUID注册状态
        if (data != null) {
            // Empty data returns silently, before the connection and registration checks run.
            if (data.length == 0) {
                return;
            }
            // 0xEC is 236, the limit named in the doc comment, so 236 bytes are sent and 237 are
            // rejected.
            if (data.length > 0xEC) {
                throw new IllegalArgumentException("数据长度不能大于236个字节");
            } else {
                // The state is queried from the provider on every send rather than tracked from
                // the Bluetooth broadcasts.
                Constants.CONN_STATE CONN_state = getObnetiaConnState(mContetx);
                if (CONN_state != Constants.CONN_STATE.CS_CONNECTED) {
                    throw new ConnStateException(CONN_state);
                } else if (!isUuidValid()) {
                    throw new UnregisterUuidException("uuid unregistered");
                } else {
                    Intent send2WatchIntent = new Intent(Constants.INTENT_APP_SEND);
                    // isUuidValid has just confirmed the entry exists, so this lookup does not
                    // return null.
                    long watchAppid = mapUuidWithAppId.get(linkId).watchAppId;
                    send2WatchIntent.putExtra(Constants.UUID_LINKID, linkId);
                    send2WatchIntent.putExtra(Constants.APP_ID_WATCH, watchAppid);
                    send2WatchIntent.putExtra(Constants.MSG_DATA, data);
                    mContetx.getApplicationContext().sendBroadcast(send2WatchIntent);
                }
            }
        } else {
            throw new IllegalArgumentException("data cannot be null");
        }
    }

    /**
     * The receive methods are called on the thread that delivers this handle's broadcasts.
     * onResultUuid is also called from the constructor.
     */
    public interface IObnetiaReceiver {
        /**
         * @param resultCode request UUID resultcode; REGISTE_UUID_SUCCESS for sucess; REGISTE_UUID_FAILED for fail
         */
        void onResultUuid(ObnetiaKitHandle ObnetiaKitHandle, int resultCode);

        /**
         * 参考Constants.CODE_SEND_ACK枚举
         */
        void onReceivedSentAck(ObnetiaKitHandle ObnetiaKitHandle, Constants.CODE_SEND_ACK CODE_SEND_ACK);

        /**
         * Gets the raw bytes from the MSG_DATA extra, which is null if the broadcast carries no
         * such extra.
         */
        void onReceivedData(ObnetiaKitHandle ObnetiaKitHandle, byte[] data);

        /**
         * @param connState true is connected;false is disconnected;
         */
        void onBleConnStateChange(boolean connState);
    }

    /**
     * Written to and read from the cache file through the map, so its fields form the stored
     * format.
     */
    private static class UuidEntity implements Serializable {
        String linkId;
        String watchId;
        long watchAppId;

        public UuidEntity(String linkId, String watchId, long watchAppId) {
            this.linkId = linkId;
            this.watchId = watchId;
            this.watchAppId = watchAppId;
        }
    }
}
