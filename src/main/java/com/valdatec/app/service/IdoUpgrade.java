/*
 * Runs a firmware upgrade over BLE for a device found by its advertised name, and reports progress
 * text through an optional UINotifier. upgrade first checks for network, then scans and makes an
 * upgrade connection. When the device reports a normal upgrade state, uploadPhd downloads the
 * device's stored data, uploads it to the server and ends the link with upgrade_close. The image
 * from the ido.bin asset is then streamed by upgradeTrans, which answers each device
 * acknowledgement with the 240-byte pack it asks for and reconnects after every segment. After a
 * successful transfer, syncNewTime reconnects, uploads the data again and writes any returned
 * configuration back.
 */
package com.valdatec.app.service;

import android.content.Context;
import android.util.Log;

import com.ixtanix.ble.BleConnector;
import com.ixtanix.ble.BleDevice;
import com.ixtanix.ble.BleProtocolHelper;
import com.ixtanix.peripheral.protocol.Ido2ProtocolData;
import com.valdatec.app.biz.SportDataBiz;
import com.valdatec.app.biz.UserDeviceRelationBiz;
import com.valdatec.app.db.model.UserDeviceRelationModel;
import com.valdatec.app.exception.BusinessException;
import com.valdatec.app.exception.NetworkException;
import com.valdatec.app.exception.NetworkTimeoutException;
import com.valdatec.app.exception.ReLoginException;
import com.valdatec.app.exception.ServerNotResponseException;
import com.valdatec.app.util.AppPreferencesUtils;
import com.valdatec.app.util.HttpUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

/**
 *<Description>
 *固件升级
 *
 */
public class IdoUpgrade {
    /**
     * Last sub-page index of the 1024-byte head: 240-byte packs cover it in 5 packs, numbered 0 to
     * 4.
     */
    private static byte IMG_HEAD_LAST_SPN = 4;
    /**
     * Last sub-page index of a body segment: (3072 + 239) / 240 = 13 packs, numbered 0 to 12.
     */
    private static byte IMG_BODY_LAST_SPN = 12;
    private static int PACK_LEN = 240;
    private static int MAX_SEG_LEN = 3 * 1024;
    /**
     * Ack byte that parseAck maps to ACK_FINISH; it is checked before page or sub-page numbers.
     */
    private static byte IMG_OK = (byte)0xB2;
    /**
     * Ack byte that marks a pack as received; any other ack with a nonzero sub-page gives
     * ACK_ERROR.
     */
    private static byte PACK_OK = (byte)0xA0;
    /**
     * Result codes of parseAck; they drive the loop in upgradeTrans.
     */
    public static int ACK_SYN = 0;
    public static int ACK_PACK = 1;
    public static int ACK_LAST_PACK = 2;
    public static int ACK_FINISH = 3;
    public static int ACK_ERROR = 4;

    public interface UINotifier {	//UI更新接口
        public void updateUI(String info);
    }

    private Context context;
    private BleConnector connector;
    private String advsName;
    private UINotifier uiNotifier;
    
	/**
	 * Taken from the last login. The relation model looked up for it supplies the device id for
	 * uploads, and when the model is null no upload is made.
	 */
	private String mUserId;
	private SportDataBiz mSportDataBiz;
	private UserDeviceRelationBiz mUserDeviceRelationBiz;
	private UserDeviceRelationModel mUserDeviceRelationModel;
    

    public IdoUpgrade(Context context, BleConnector connector, String advsName, UINotifier uiNotifier) {
        this.context = context;
        this.connector = connector;
        this.advsName = advsName;
        this.uiNotifier = uiNotifier;
        mUserId = AppPreferencesUtils.getLastLoginUserId(context);
        // On ReLoginException the fields assigned after the failing call stay null, and the error
        // is only printed.
        try {
			mSportDataBiz = new SportDataBiz(context);
			mUserDeviceRelationBiz = new UserDeviceRelationBiz(context);
			mUserDeviceRelationModel = mUserDeviceRelationBiz.queryUserPedometerRelationDB(mUserId);
		} catch (ReLoginException e) {
			e.printStackTrace();
		}
    }

    /**
     * Splits the ido.bin asset into a 1024-byte head and the remaining body. It returns null on
     * IOException, or when the length is both not a multiple of 1024 and below 2048 bytes. For
     * example, an 8192-byte file gives a 7168-byte body.
     */
    private Bin getBin(boolean isNormalUpgraded, int version) {
        InputStream in;
        Bin bin;
        try {
            in = context.getResources().getAssets().open("ido.bin");
            int fileLen = in.available();
            if (fileLen % 1024 != 0 && fileLen / 1024 < 2) {
                bin = null;
            }
            else {
                bin = new Bin();
                bin.head = new byte[1024];
                in.read(bin.head, 0, 1024);
                bin.data = new byte[fileLen - 1024];
                in.read(bin.data, 0, bin.data.length);
            }
        }
        catch (IOException e) {
            e.printStackTrace();
            bin = null;
        }

        return bin;
    }

    /**
     * The head is sent as page 0, and the data as pages 1 and up in 3072-byte segments.
     */
    public class Bin {
        byte[] head;
        byte[] data;
    }

    /**
     * Returns true only when the transfer reached ACK_FINISH. No network, no device within the 10
     * s scan, a failed connect or a missing image all give false. A BLE exception before
     * upgradeTrans returns leaves the result false; one thrown from syncNewTime does not change
     * it.
     */
    public boolean upgrade() {
        boolean success = false;
        
        BleDevice usrDev;
        try {
        	if (HttpUtils.isNetworkAvailable(context)) {
        		usrDev = BleProtocolHelper.scan(connector, advsName, 10000);
        		
        		if (usrDev != null) {
        			BleProtocolHelper.UpgradeResult connRv = BleProtocolHelper.upgrade_connect(connector, usrDev, 5, 10000);
        			if (connRv.isConnected()) {
        				//先下载产品设备上的数据
        				if (connRv.isNormalUpgraded()) {
        					// uploadPhd ends the link, so upgradeTrans starts from a fresh scan.
        					uploadPhd(usrDev);
        				}

        				Bin bin = getBin(connRv.isNormalUpgraded(), connRv.getVersion());
        				if (bin != null) {
        					success = upgradeTrans(bin);
        					if (success) {		// 固件升级成功后，重新连接并同步数据
        						syncNewTime();
        					}
        				}
        			}
        		}
        	}
        } catch (BleProtocolHelper.BleClosedException e) {
            e.printStackTrace();
        } catch (BleProtocolHelper.BleDisconnectedException e) {
            e.printStackTrace();
        } catch (BleProtocolHelper.BleSendErrorException e) {
            e.printStackTrace();
        }

        return success;
    }

    /**
     * Pauses between BLE steps. An interruption ends the pause early and is only printed.
     */
    private void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }
    
    /**
     *<Description> 处理强制同步过程：扫描，连接，上传数据到服务器，下发配置
     *
     */
    private void syncNewTime() throws BleProtocolHelper.BleClosedException, BleProtocolHelper.BleDisconnectedException,
            BleProtocolHelper.BleSendErrorException {
    	if (BleConnector.getPhoneType(context) == BleConnector.ANDROID_4_3) {
			
		}
    	// Makes a fresh scan and a normal connect. If the device is not found or the connect
    	// fails, nothing is synced.
    	BleDevice usrDev;
		usrDev = BleProtocolHelper.scan(connector, advsName, 10000);
		if (usrDev != null && BleProtocolHelper.connect(connector, usrDev, 5, 10000)) {
			Ido2ProtocolData.DataSyncInfo syncInfo
			= BleProtocolHelper.sync(connector, usrDev);
			mSportDataBiz.cacheSyncInfo(syncInfo);	// 缓存同步信息
			boolean isLastPhdUploadSuccess = false;	//上次phd的上传情况
			// These three holders start empty and are passed to the force-config upload. The
			// write-back below runs only if cfg and clues are non-empty afterwards.
			Ido2ProtocolData.DataCfgBytes dataCfgBytes = new Ido2ProtocolData.DataCfgBytes();
			Ido2ProtocolData.DataCluesBytes dataCluesBytes = new Ido2ProtocolData.DataCluesBytes();
			Ido2ProtocolData.DataGoalBytes dataGoalBytes = new Ido2ProtocolData.DataGoalBytes();
			// 下载并上传数据
			ArrayList<byte[]> phdDataList = BleProtocolHelper.phd_start(connector, usrDev);
			byte[] totalPhdData = BleProtocolHelper.merge(phdDataList, syncInfo);
			try {
				if (null != mUserDeviceRelationModel) {
					Log.i(this.getClass().getSimpleName(),
							"==syncNewTime==上传数据到服务");
					int iBizCode;
					// Repeats the upload as long as it returns 717. Any other code ends the loop,
					// and only 0 counts as success.
					do {
						iBizCode = mSportDataBiz
								.uploadPedometerWithForceIssuedConfigDS(null,
										mUserDeviceRelationModel.getDeviceId(),
										syncInfo.power,
										syncInfo.head.softwareVersion,
										totalPhdData, dataCfgBytes,
										dataCluesBytes, dataGoalBytes);
					} while (iBizCode == 717);
					if (iBizCode == 0) {
						isLastPhdUploadSuccess = true;
						// 如果成功，设置需要重新同步的标志
						AppPreferencesUtils.putBoolean(context, "day_sport_data_cache_sync", true);
						// 设置好友排行榜需要同步的标志
						AppPreferencesUtils.putBoolean(context, "firend_ranking_force_sync", true);
					}
				}
			} catch (NetworkException | NetworkTimeoutException
					| ServerNotResponseException | BusinessException
					| ReLoginException e) {
			}
			// Gets the upload outcome. A server exception or a null relation model leaves it
			// false.
			BleProtocolHelper.phd_end(connector, usrDev, isLastPhdUploadSuccess);
			// 上传完成后，同步需要强制获取的配置信息
			if (isLastPhdUploadSuccess
					&& !dataCfgBytes.isEmpty()
					&& !dataCluesBytes.isEmpty()) {
				// Goals are written along with cfg and clues, although only cfg and clues are
				// checked for content.
				BleProtocolHelper.cfg(connector, usrDev, dataCfgBytes);
				BleProtocolHelper.clues(connector, usrDev, dataCluesBytes);
				BleProtocolHelper.goals(connector, usrDev, dataGoalBytes);
			}
			BleProtocolHelper.close(connector, usrDev);			
		}
    }


    /**
     * Does the same download and upload as syncNewTime on an already connected device, but uses
     * the need-config upload. The config holders are not written back here, and the link is ended
     * with upgrade_close instead of close.
     */
    private void uploadPhd(BleDevice usrDev) throws BleProtocolHelper.BleClosedException,
            BleProtocolHelper.BleDisconnectedException, BleProtocolHelper.BleSendErrorException {
        Ido2ProtocolData.DataSyncInfo syncInfo
                = BleProtocolHelper.sync(connector, usrDev);
        mSportDataBiz.cacheSyncInfo(syncInfo);	// 缓存同步信息
        boolean isLastPhdUploadSuccess = false;	//上次phd的上传情况
        
        Ido2ProtocolData.DataCfgBytes dataCfgBytes = new Ido2ProtocolData.DataCfgBytes();
		Ido2ProtocolData.DataCluesBytes dataCluesBytes = new Ido2ProtocolData.DataCluesBytes();
		Ido2ProtocolData.DataGoalBytes dataGoalBytes = new Ido2ProtocolData.DataGoalBytes();
		// 下载并上传数据
		ArrayList<byte[]> phdDataList = BleProtocolHelper.phd_start(connector, usrDev);
		byte[] totalPhdData = BleProtocolHelper.merge(phdDataList, syncInfo);
		try {
			if (null != mUserDeviceRelationModel) {
				Log.i(this.getClass().getSimpleName(),
						"==uploadPhd==上传数据到服务");
				int iBizCode;
				do {
					iBizCode = mSportDataBiz
							.uploadPedometerWithNeedIssuedConfigDS(null,
									mUserDeviceRelationModel.getDeviceId(),
									syncInfo.power,
									syncInfo.head.softwareVersion,
									totalPhdData, dataCfgBytes,
									dataCluesBytes, dataGoalBytes);
				} while (iBizCode == 717);
				if (iBizCode == 0) {
					isLastPhdUploadSuccess = true;
					// 如果成功，设置需要重新同步的标志
					AppPreferencesUtils.putBoolean(context, "day_sport_data_cache_sync", true);
					// 设置好友排行榜需要同步的标志
					AppPreferencesUtils.putBoolean(context, "firend_ranking_force_sync", true);
				}
			}
		} catch (NetworkException | NetworkTimeoutException
				| ServerNotResponseException | BusinessException
				| ReLoginException e) {
		}
		BleProtocolHelper.phd_end(connector, usrDev, isLastPhdUploadSuccess);
		// 调用close，关闭连接，跳入升级
		BleProtocolHelper.upgrade_close(connector, usrDev);
    }

    /**
     * Drives the transfer as a loop over acks. Each ack names the page and sub-page to send next,
     * and the reply is that pack. After the last pack of a segment, the device is scanned for
     * again, with up to two 10 s scans 500 ms apart. Not finding it ends the transfer with false.
     */
    private boolean upgradeTrans(Bin bin) throws BleProtocolHelper.BleClosedException,
            BleProtocolHelper.BleDisconnectedException, BleProtocolHelper.BleSendErrorException {
        boolean upgraded = false;

        // Gives the device 2 s before the first scan.
        sleep(2000);
        scanLoop:
        while(true) {
            // Adds a 100 ms pause before each scan on ANDROID_4_3 phones.
            if (BleConnector.getPhoneType(context) == BleConnector.ANDROID_4_3) {
                sleep(100);
            }

            int scanCount = 2;
            BleDevice usrDev = null;
            while (scanCount > 0) {
                --scanCount;
                com.ixtanix.util.Log.info("upgradeTrans scan");
                usrDev = BleProtocolHelper.scan(connector, advsName, 10000);
                com.ixtanix.util.Log.info("upgradeTrans scan fin");
                if (usrDev != null) {
                    break;
                }
                sleep(500);
            }
            if (usrDev == null) {
                break;
            }

            com.ixtanix.util.Log.info("upgradeTrans found");
            // A null ack, here or from a send, ends the transfer with false.
            BleProtocolHelper.UpgradeRecvInfo recv = BleProtocolHelper.upgrade_trans_connect(connector, usrDev, 5, 10000);
            while (true) {
                if (recv == null) {
                    break;
                }

                com.ixtanix.util.Log.info((int)recv.page_num + " " + (int)recv.sub_page_num);
                int ackStatus = parseAck(recv);
                if (ackStatus == ACK_SYN || ackStatus == ACK_PACK) {
                    // Progress comes from the requested position before sending, so it reflects
                    // the pack about to go out.
                    int per = calcPercentage(recv.page_num, recv.sub_page_num, bin);
                    byte[] packStream = createUpgradePack(recv, bin);
                    // The reply to each pack is the next ack, which the loop inspects in turn.
                    recv = BleProtocolHelper.upgrade_send_pack(connector, usrDev, packStream, false);
                    updateUI(per);
                }
                else if (ackStatus == ACK_LAST_PACK) {
                    int per = calcPercentage(recv.page_num, recv.sub_page_num, bin);
                    byte[] packStream = createUpgradePack(recv, bin);
                    recv = BleProtocolHelper.upgrade_send_pack(connector, usrDev, packStream, true);
                    sleep(1000);
                    // calcPercentage always gives 0 for the head, so finishing the head also leads
                    // to a rescan. Only when the last body segment reaches 100 does the loop keep
                    // the returned ack and wait for ACK_FINISH.
                    if (per < 100) {
                        updateUI(per);
                        // 一段发送完毕后重新扫描并连接
                        continue scanLoop;
                    }
                }
                else if (ackStatus == ACK_FINISH) {
                    updateUI(100);
                    sleep(2000);
                    upgraded = true;
                    break;
                }
                else {
                    break;
                }
            }

            // Any exit from the ack loop ends the whole transfer.
            break;
        }
        return upgraded;
    }

    /**
     * Counts 13 packs per full 3072-byte segment, plus ceil(rest / 240) for the last segment, and
     * takes the requested pack's position as a share. For a 7168-byte body, sum = 2 * 13 + (1024 +
     * 239) / 240 = 31. Page 1 sub-page 0 gives 1 * 100 / 31 = 3, and page 3 sub-page 4 gives 31 *
     * 100 / 31 = 100.
     */
    private int calcPercentage(byte pageNum, byte subPageNum, Bin bin) {
        int percentage;
        if (pageNum > 0) {
            int seg_pack_cnt = (MAX_SEG_LEN + PACK_LEN - 1) / PACK_LEN;
            int sum = bin.data.length / MAX_SEG_LEN * seg_pack_cnt
                + (bin.data.length % MAX_SEG_LEN + PACK_LEN - 1) / PACK_LEN;
            int cur = (pageNum - 1) * seg_pack_cnt + subPageNum + 1;
            // Integer division rounds down.
            percentage = (cur * 100 / sum);
        }
        else{
            percentage = 0;
        }

        return percentage;
    }

    private void updateUI(int percentage) {
        updateUI("升级中" + percentage + "%");
    }

    /**
     * With no notifier, progress is dropped silently.
     */
    private void updateUI(String info) {
        if (uiNotifier != null) {
            uiNotifier.updateUI(info);
        }
    }

    /**
     * The order of checks matters. IMG_OK wins first. Next, any ack with sub-page 0 is a sync
     * request, whatever its ack byte. After that only PACK_OK is accepted, and the sub-page is
     * compared with the last index of the head (page 0) or of a body segment. For example,
     * PACK_OK, page 0, sub-page 4 gives ACK_LAST_PACK, and sub-page 5 gives ACK_ERROR.
     */
    private int parseAck(BleProtocolHelper.UpgradeRecvInfo recv) {
        int result;
        if (recv.ack == IMG_OK) {
            result = ACK_FINISH;
        }
        else if (recv.sub_page_num == 0) {
            result = ACK_SYN;
        }
        else if (recv.ack == PACK_OK) {
            if (recv.page_num == 0) {
                if ((recv.sub_page_num) < IMG_HEAD_LAST_SPN) {
                    result = ACK_PACK;
                }
                else if ((recv.sub_page_num) == IMG_HEAD_LAST_SPN) {
                    result = ACK_LAST_PACK;
                }
                else {
                    result = ACK_ERROR;
                }
            }
            else {
                if ((recv.sub_page_num) < IMG_BODY_LAST_SPN) {
                    result = ACK_PACK;
                }
                else if ((recv.sub_page_num) == IMG_BODY_LAST_SPN) {
                    result = ACK_LAST_PACK;
                }
                else {
                    result = ACK_ERROR;
                }
            }
        }
        else {
            result = ACK_ERROR;
        }
        return result;
    }

    /**
     * Copies the requested slice into a zero-filled 240-byte pack, cut short at the end of the
     * head or of the segment. Page 0 sub-page 4 copies head bytes 960 to 1023, which is 64 bytes.
     * For a 7168-byte body, page 3 sub-page 4 starts at 2 * 3072 + 4 * 240 = 7104 and copies
     * min(9216, 7168) - 7104 = 64 bytes. The rest of the pack stays zero.
     */
    private byte[] createUpgradePack(BleProtocolHelper.UpgradeRecvInfo recv, Bin bin) {
        byte[] pack = new byte[PACK_LEN];
        if (recv.page_num == 0) {
            int copyPos = recv.sub_page_num * PACK_LEN;
            int copyLen = bin.head.length - copyPos;
            if (copyLen > PACK_LEN) {
                copyLen = PACK_LEN;
            }
            System.arraycopy(bin.head, copyPos, pack, 0, copyLen);
        }
        else {
            int copyPos = (recv.page_num - 1) * MAX_SEG_LEN;
            copyPos += recv.sub_page_num * PACK_LEN;
            int copyLen = Math.min(recv.page_num * MAX_SEG_LEN, bin.data.length) - copyPos;
            if (copyLen > PACK_LEN) {
                copyLen = PACK_LEN;
            }
            System.arraycopy(bin.data, copyPos, pack, 0, copyLen);
        }
        // The ack's page, sub-page and flag go with the data to Ido2ProtocolData for framing.
        return Ido2ProtocolData.createUpgradePack(recv.page_num, recv.sub_page_num, recv.flag, pack);
    }

}
