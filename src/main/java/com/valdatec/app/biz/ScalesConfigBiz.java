/*
 * Reads and updates a weighing scale's configuration over short TCP connections to the address in
 * Urls.ScalesServer. Each public call opens its own socket and sends a 12-byte header encrypted by
 * crypt. It reads the encrypted reply, checks the reply header, and closes everything in finally.
 * readFile rebuilds a file that arrives as framed packets and decodes it as UTF-8, and the analyse
 * methods split it into lines of space-separated fields. writeFile cuts a string into 250-byte
 * packets, and closeSetup sends a single close command. Socket and I/O failures are logged and
 * turn into a null string or false rather than an exception.
 */
package com.valdatec.app.biz;

import android.content.Context;

import com.valdatec.app.biz.support.ScalesNetConfig;
import com.valdatec.app.biz.support.ScalesUserConfig;
import com.valdatec.app.biz.support.ScalesWifiHotspot;
import com.valdatec.app.constant.Urls;
import com.valdatec.app.util.ByteUtils;
import com.valdatec.app.util.LogUtils;
import com.valdatec.app.util.StringUtils;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.List;

/**
 * 体重秤套接字Biz
 */
public class ScalesConfigBiz extends BaseBiz {
	/** 消息头长度 */
	public static final int HEAD_LENGTH = 12;

	/** 传输的文件数据长度 */
	public static final int TRANSFER_FILE_DATA_LENGTH = 250;
	/** 传输的文件头数据长度 */
	public static final int TRANSFER_FILE_HEAD_LENGTH = 6;

	/** 设备类型__APP */
	public static final short DEVICE_TYPE_APP = (short) 0xEEFF;
	/** 设备类型__体重秤 */
	public static final short DEVICE_TYPE_SCALES = (short) 0xCCDD;

	/** 主命令__关闭配置 */
	public static final byte MCMD_CLOSE = 0x01;
	/** 主命令__获取设备信息 */
	public static final byte MCMD_GET_DEVICE_INFO = 0x02;
	/** 主命令__获取WiFi热点连表 */
	public static final byte MCMD_GET_WIFI_HOTSPOT_LIST = 0x29;
	/** 主命令__读取网络配置文件 */
	public static final byte MCMD_GET_NET_CONFIG = 0x2A;
	/** 主命令__读取用户配置文件 */
	public static final byte MCMD_GET_USER_CONFIG = 0x2B;
	/** 主命令__更新网络配置文件 */
	public static final byte MCMD_SET_NET_CONFIG = 0x2C;
	/** 主命令__更新用户配置文件 */
	public static final byte MCMD_SET_USER_CONFIG = 0x2D;

	/** 子命令__关闭配置 */
	public static final byte SCMD_CLOSE = 0x01;
	/** 子命令__文件传输—开始 */
	public static final byte SCMD_FILE_TRANSFER_START = 0x01;
	/** 子命令__文件传输—传输中 */
	public static final byte SCMD_FILE_TRANSFER_IN_PROGRESS = 0x02;
	/** 子命令__文件传输—结束 */
	public static final byte SCMD_FILE_TRANSFER_END = 0x03;

	/**
	 * mContext, used by every LogUtils call in this class, comes from BaseBiz and is not declared
	 * here.
	 */
	public ScalesConfigBiz(Context context) {
		super(context);
	}

	/**
	 * 关闭设置功能
	 * 
	 * @return
	 */
	public boolean closeSetup() {
		// Returns true only when the reply header comes from DEVICE_TYPE_SCALES, echoes both
		// MCMD_CLOSE and SCMD_CLOSE, and declares an empty body.
		boolean bResult = false;
		DataInputStream dataInputStream = null;
		DataOutputStream dataOutputStream = null;
		Socket socket = null;

		try {
			socket = new Socket();
			setupSocket(socket);
			// The 7000 ms here limits only the connect; the read timeout is set separately in
			// setupSocket.
			socket.connect(new InetSocketAddress(Urls.ScalesServer.IP, Urls.ScalesServer.PORT), 7000);

			byte[] btArrInData = null;
			MsgHead msgHead = new MsgHead();
			// The do/while(false) lets every failed check leave with break and skip bResult = true
			// while still reaching the shared cleanup and return.
			do {
				// 组装消息头
				msgHead.setDevType(DEVICE_TYPE_APP);
				// Version and id are always sent as zero, and replies are never checked against
				// them.
				msgHead.setDevVersion((short) 0x0000);
				msgHead.setDevId(0x00000000);
				msgHead.setMcmd(MCMD_CLOSE);
				msgHead.setScmd(SCMD_CLOSE);
				msgHead.setBodyLenght((short) 0x0000);

				// 发送数据
				byte[] btArrOutData = new byte[HEAD_LENGTH];
				// setMsgHead fails only for a null head or an array shorter than HEAD_LENGTH, so
				// with this fresh 12-byte array the else branch is only a guard.
				if (setMsgHead(btArrOutData, msgHead, 0)) {
					dataOutputStream = new DataOutputStream(socket.getOutputStream());
					// crypt maps each byte on its own, so the encrypted copy has exactly the input
					// length.
					byte[] btArrEncryptData = new byte[btArrOutData.length];
					encrypt(btArrOutData, btArrEncryptData, btArrOutData.length);
					dataOutputStream.write(btArrEncryptData);
				} else {
					break;
				}

				// 读取数据
				dataInputStream = new DataInputStream(socket.getInputStream());
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				byte[] buffer = new byte[256];
				int readLength;
				// Only one read of at most 256 bytes is made, and the length check below needs at
				// least HEAD_LENGTH bytes from it.
				if ((readLength = dataInputStream.read(buffer)) != -1) {
					baos.write(buffer, 0, readLength);
				}
				btArrInData = baos.toByteArray();

				if (btArrInData.length >= HEAD_LENGTH) {
					byte[] btArrDecryptData = new byte[btArrInData.length];
					decrypt(btArrInData, btArrDecryptData, btArrInData.length);
					msgHead = getMsgHead(btArrDecryptData, 0);
					// 判断接收到消息头的正确性
					if (msgHead == null || msgHead.getDevType() != DEVICE_TYPE_SCALES || msgHead.getMcmd() != MCMD_CLOSE
							|| msgHead.getScmd() != SCMD_CLOSE || msgHead.getBodyLenght() != 0x0000) {
						LogUtils.e(mContext, "接收到的体重秤通讯协议消息头错误", null);
						LogUtils.e(mContext, "【设备类型】：" + msgHead.getDevType(), null);
						LogUtils.e(mContext, "【设备版本】：" + msgHead.getDevVersion(), null);
						LogUtils.e(mContext, "【设备标识】：" + msgHead.getDevId(), null);
						LogUtils.e(mContext, "【主命令】：" + msgHead.getMcmd(), null);
						LogUtils.e(mContext, "【子命令】：" + msgHead.getScmd(), null);
						LogUtils.e(mContext, "【包体长度】：" + msgHead.getBodyLenght(), null);
						break;
					}
				} else {
					LogUtils.e(mContext, "接收到的体重秤通讯协议消息头长度错误，长度为\"" + btArrInData.length + "\"", null);
					break;
				}

				// Reached only after the reply header passed every check above.
				bResult = true;
			} while (false);
		} catch (SocketException e) {
			LogUtils.e(mContext, "体重秤套接字配置错误", e);
		} catch (IOException e) {
			LogUtils.e(mContext, "体重秤套接字读写错误", e);
		} finally {
			// Closing a stream obtained from a socket also closes that socket, so after these
			// closes isClosed is true and the socket.close call is skipped.
			try {
				if (dataInputStream != null) {
					dataInputStream.close();
				}
				if (dataOutputStream != null) {
					dataOutputStream.close();
				}
				if (socket != null && socket.isConnected() && !socket.isClosed()) {
					socket.close();
				}
			} catch (IOException e) {
				LogUtils.e(mContext, "关闭体重秤套接字错误", e);
			}
		}

		return bResult;
	}

	/**
	 * 获取Wifi热点列表
	 * 
	 * @return
	 */
	public List<ScalesWifiHotspot> getWifiHotspotList() {
		// Downloads the file selected by MCMD_GET_WIFI_HOTSPOT_LIST and turns each suitable line
		// into a ScalesWifiHotspot; a NumberFormatException from parsing is not caught here.
		String strProperties = readFile(MCMD_GET_WIFI_HOTSPOT_LIST);

		return analyseWifiHotspot(strProperties);
	}

	/**
	 * 获取用户配置列表
	 * 
	 * @return
	 */
	public List<ScalesUserConfig> getUserConfigList() {
		// Same path as the hotspot list, but for the user file; a non-numeric weight throws out of
		// this method.
		String strProperties = readFile(MCMD_GET_USER_CONFIG);

		return analyseUserConfig(strProperties);
	}

	/**
	 * 获取体重秤网络配置列表
	 * 
	 * @return
	 */
	public List<ScalesNetConfig> getNetConfigList() {
		// Same path for the network file, where only two-field lines become entries.
		String strProperties = readFile(MCMD_GET_NET_CONFIG);

		return analyseNetConfig(strProperties);
	}

	/**
	 * 设置用户配置文件
	 * 
	 * @param strUserConfig
	 * @return
	 */
	public boolean setUserConfig(String strUserConfig) {
		// True only when the scale answers the upload with an END header whose one-byte body is
		// 0x00.
		return writeFile(MCMD_SET_USER_CONFIG, strUserConfig);
	}

	/**
	 * 设置体重秤网络配置
	 * 
	 * @param strNetConfig
	 * @return
	 */
	public boolean setNetConfig(String strNetConfig) {
		// Uses the same upload path as setUserConfig, with the network-file command.
		return writeFile(MCMD_SET_NET_CONFIG, strNetConfig);
	}

	/**
	 * 读取文件
	 * 
	 * @param btMcmd
	 * @return
	 */
	private String readFile(byte btMcmd) {
		// Sends START with an empty body, then collects IN_PROGRESS packets until one is flagged
		// last. Each packet's body is a 4-byte total file size, a 1-byte last flag, a 1-byte data
		// size, then the data. After success it sends END with status 0x00 and returns the file as
		// UTF-8, otherwise null.
		String strResult = null;
		DataInputStream dataInputStream = null;
		DataOutputStream dataOutputStream = null;
		Socket socket = null;

		try {
			socket = new Socket();
			setupSocket(socket);
			socket.connect(new InetSocketAddress(Urls.ScalesServer.IP, Urls.ScalesServer.PORT), 7000);

			// iAnalysisIndex is the offset in all received bytes of the first packet not yet
			// consumed; iFileDataIndex counts file bytes taken so far.
			boolean bIsFirstAnalysis = true;
			boolean bIsLastPackage = false;
			boolean bIsReceiveSuccess = false;
			boolean bIsDataError = false;
			int iAnalysisIndex = 0;
			int iAnalysisSubIndex;
			int iFileSize = 0;
			int iFileDataIndex = 0;
			int iCurDataSize = 0;
			byte[] btArrFileData = null;
			// Collects the data parts of all packets in order; the result is only taken once the
			// last flag is seen.
			ByteArrayOutputStream fileDataStream = new ByteArrayOutputStream();

			byte[] btArrInData;
			ByteArrayOutputStream baos = null;
			MsgHead msgHead = new MsgHead();
			do {
				// 组装消息头
				msgHead.setDevType(DEVICE_TYPE_APP);
				msgHead.setDevVersion((short) 0x0000);
				msgHead.setDevId(0x00000000);
				msgHead.setMcmd(btMcmd);
				msgHead.setScmd(SCMD_FILE_TRANSFER_START);
				msgHead.setBodyLenght((short) 0x0000);

				// 发送数据
				byte[] btArrOutData = new byte[HEAD_LENGTH];
				if (setMsgHead(btArrOutData, msgHead, 0)) {
					dataOutputStream = new DataOutputStream(socket.getOutputStream());
					byte[] btArrEncryptData = new byte[btArrOutData.length];
					encrypt(btArrOutData, btArrEncryptData, btArrOutData.length);
					dataOutputStream.write(btArrEncryptData);
				} else {
					break;
				}

				// 读取数据
				dataInputStream = new DataInputStream(socket.getInputStream());
				// baos keeps every byte received during this transfer and is never reset, so a
				// packet split across two reads is completed on the next pass.
				baos = new ByteArrayOutputStream();
				byte[] btArrTemp;
				// The buffer is sized for one full packet: 12 + 6 + 250 = 268 bytes.
				byte[] btArrBuffer = new byte[HEAD_LENGTH + TRANSFER_FILE_HEAD_LENGTH + TRANSFER_FILE_DATA_LENGTH];
				int iTempLength;
				int readLength;
				// 从设备读取多包数据，分包进行处理
				while (!bIsReceiveSuccess && !bIsDataError) {
					if ((readLength = dataInputStream.read(btArrBuffer)) != -1) {
						baos.write(btArrBuffer, 0, readLength);
						LogUtils.i(mContext, "【体重秤读文件】读取：" + readLength + "字节");
					} else {
						break;
					}

					btArrInData = baos.toByteArray();
					// Copies only the unconsumed tail. Example: if 268 bytes were consumed
					// (iAnalysisIndex 268) and the buffer now holds 368, btArrTemp gets the last
					// 100.
					iTempLength = btArrInData.length - iAnalysisIndex;
					btArrTemp = new byte[iTempLength];
					System.arraycopy(btArrInData, iAnalysisIndex, btArrTemp, 0, iTempLength);
					// 每包数据进行拆解，不足一个消息头时继续读取
					if (btArrTemp.length >= HEAD_LENGTH) {
						byte[] btArrDecryptData = new byte[btArrTemp.length];
						// Decrypting only the tail is valid because crypt transforms every byte
						// independently, giving the same bytes as decrypting the whole stream.
						decrypt(btArrTemp, btArrDecryptData, btArrTemp.length);
						iAnalysisSubIndex = 0;
						while (iAnalysisSubIndex < btArrDecryptData.length) {
							// A partial header stays unconsumed and is parsed again once more
							// bytes arrive.
							if (btArrDecryptData.length - iAnalysisSubIndex < HEAD_LENGTH) {
								break;
							}
							// 解析当前包的消息头
							msgHead = getMsgHead(btArrDecryptData, iAnalysisSubIndex);
							iAnalysisSubIndex += HEAD_LENGTH;
							// 判断接收到消息头的正确性
							if (msgHead == null || msgHead.getDevType() != DEVICE_TYPE_SCALES || msgHead.getMcmd() != btMcmd
									|| msgHead.getScmd() != SCMD_FILE_TRANSFER_IN_PROGRESS) {
								LogUtils.e(mContext, "接收到的体重秤通讯协议消息头错误", null);
								LogUtils.e(mContext, "【设备类型】：" + msgHead.getDevType(), null);
								LogUtils.e(mContext, "【设备版本】：" + msgHead.getDevVersion(), null);
								LogUtils.e(mContext, "【设备标识】：" + msgHead.getDevId(), null);
								LogUtils.e(mContext, "【主命令】：" + msgHead.getMcmd(), null);
								LogUtils.e(mContext, "【子命令】：" + msgHead.getScmd(), null);
								LogUtils.e(mContext, "【包体长度】：" + msgHead.getBodyLenght(), null);
								// The flag stops the outer read loop as well, so the method
								// returns null.
								bIsDataError = true;
								break;
							}
							// 判断剩余数据的长度是否足够
							if (msgHead.getBodyLenght() <= btArrTemp.length - iAnalysisSubIndex) {
								int iBodyLength = msgHead.getBodyLenght();
								// The body must at least hold the 6-byte file header (size, last
								// flag, data size).
								if (iBodyLength < TRANSFER_FILE_HEAD_LENGTH) {
									LogUtils.e(mContext, "【包体长度】：" + iBodyLength, null);
									bIsDataError = true;
									break;
								}
								// The total size is read only from the first packet; in later
								// packets the size field is skipped by the += 4 below.
								if (bIsFirstAnalysis) {
									bIsFirstAnalysis = false;
									// 解析文件大小
									iFileSize = ByteUtils.getIntFromByteArray(btArrDecryptData, iAnalysisSubIndex);
									// 增加信息打印
									LogUtils.i(mContext, "【体重秤读文件】文件大小：" + iFileSize);
									// A size with its top bit set reads as negative and is
									// rejected.
									if (iFileSize < 0) {
										bIsDataError = true;
										break;
									}
								}
								iAnalysisSubIndex += 4;

								// 解析是否为最后一个数据包
								bIsLastPackage = (btArrDecryptData[iAnalysisSubIndex++] == 0x01);
								// 解析当前数据部分的大小
								iCurDataSize = btArrDecryptData[iAnalysisSubIndex++] & 0xFF;
								// 增加信息打印
								LogUtils.i(mContext, "【体重秤读文件】当前数据大小：" + iCurDataSize);
								// Rejects a data part longer than the body after its 6-byte file
								// header, or longer than the bytes still due. Example: iFileSize
								// 300 with 250 received allows at most 50, so a packet declaring
								// 60 fails.
								if (iCurDataSize > iBodyLength - TRANSFER_FILE_HEAD_LENGTH || iCurDataSize > iFileSize - iFileDataIndex) {
									bIsDataError = true;
									break;
								}
								// 解析数据
								fileDataStream.write(btArrDecryptData, iAnalysisSubIndex, iCurDataSize);
								iAnalysisSubIndex += iCurDataSize;
								iFileDataIndex += iCurDataSize;
								// 判断是否为最后一个数据包
								if (bIsLastPackage) {
									btArrFileData = fileDataStream.toByteArray();
									bIsReceiveSuccess = true;
									LogUtils.i(mContext, "【体重秤读文件】最后一个包解析完成");
									break;
								}
								// Converts the sub-index back to an absolute offset, since
								// btArrInData.length - btArrTemp.length is the old iAnalysisIndex.
								// Example: 268 + 60 consumed = 328.
								iAnalysisIndex = btArrInData.length - btArrTemp.length + iAnalysisSubIndex;
							} else {
								break;
							}
						}
					}
				}

				// No END acknowledgement is sent when the stream ended early or the data was
				// rejected.
				if (!bIsReceiveSuccess || btArrFileData == null) {
					break;
				}

				// strResult is set before the acknowledgement, so a failure while sending END is
				// logged but the file text is still returned.
				strResult = new String(btArrFileData, "UTF-8");

				// 组装消息头
				msgHead.setDevType(DEVICE_TYPE_APP);
				msgHead.setDevVersion((short) 0x0000);
				msgHead.setDevId(0x00000000);
				msgHead.setMcmd(btMcmd);
				msgHead.setScmd(SCMD_FILE_TRANSFER_END);
				// END carries a one-byte status body, and 0x00 reports success, the same value
				// writeFile expects back from the scale.
				msgHead.setBodyLenght((short) 0x0001);
				// 消息包体
				// 读取成功
				byte btArrBody = 0x00;

				// 发送数据
				btArrOutData = new byte[HEAD_LENGTH + 1];
				// The 13-byte array passes the length check, and the stream opened for the START
				// header is reused.
				if (setMsgHead(btArrOutData, msgHead, 0)) {
					int iMsgHeadLength = HEAD_LENGTH;
					// 组装消息包体
					btArrOutData[iMsgHeadLength++] = btArrBody;
					// 发送数据
					byte[] btArrEncryptData = new byte[btArrOutData.length];
					encrypt(btArrOutData, btArrEncryptData, btArrOutData.length);
					dataOutputStream.write(btArrEncryptData);
				}
			} while (false);
		} catch (SocketException e) {
			LogUtils.e(mContext, "体重秤套接字配置错误", e);
		} catch (IOException e) {
			LogUtils.e(mContext, "体重秤套接字读写错误", e);
		} finally {
			try {
				if (dataInputStream != null) {
					dataInputStream.close();
				}
				if (dataOutputStream != null) {
					dataOutputStream.close();
				}
				if (socket != null && socket.isConnected() && !socket.isClosed()) {
					socket.close();
				}
			} catch (IOException e) {
				LogUtils.e(mContext, "关闭体重秤套接字错误", e);
			}
		}

		return strResult;
	}

	/**
	 * 写文件（更新配置文件内容）
	 * 
	 * @param btMcmd
	 *            消息头主命令（根据要写的文件内容而定）
	 * @param strUserConfig
	 * @return
	 */
	private boolean writeFile(byte btMcmd, String strUserConfig) {
		// Sends START without waiting for an answer, then writes every IN_PROGRESS packet in one
		// write. It then expects a single END reply whose one-byte body is the status.
		boolean bResult = false;
		DataInputStream dataInputStream = null;
		DataOutputStream dataOutputStream = null;
		Socket socket = null;

		try {
			socket = new Socket();
			setupSocket(socket);
			socket.connect(new InetSocketAddress(Urls.ScalesServer.IP, Urls.ScalesServer.PORT), 7000);

			byte[] btArrInData;
			MsgHead msgHead = new MsgHead();
			do {
				// 组装消息头
				msgHead.setDevType(DEVICE_TYPE_APP);
				msgHead.setDevVersion((short) 0x0000);
				msgHead.setDevId(0x00000000);
				msgHead.setMcmd(btMcmd);
				msgHead.setScmd(SCMD_FILE_TRANSFER_START);
				msgHead.setBodyLenght((short) 0x0000);

				// 发送数据
				byte[] btArrOutData = new byte[HEAD_LENGTH];
				if (setMsgHead(btArrOutData, msgHead, 0)) {
					dataOutputStream = new DataOutputStream(socket.getOutputStream());
					byte[] btArrEncryptData = new byte[btArrOutData.length];
					encrypt(btArrOutData, btArrEncryptData, btArrOutData.length);
					dataOutputStream.write(btArrEncryptData);
				} else {
					break;
				}

				// 写数据
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				// Rounds up to whole packets. Example: 600 bytes gives 600 % 250 = 100, so 600 /
				// 250 + 1 = 3 packets of 250, 250 and 100. An empty string gives 0 packets, so
				// only START is sent before the reply is read.
				byte[] btArrFileData = strUserConfig.getBytes("UTF-8");
				int iTransferFileSize = btArrFileData.length;
				int iTransferCount = iTransferFileSize % TRANSFER_FILE_DATA_LENGTH == 0 ? iTransferFileSize / TRANSFER_FILE_DATA_LENGTH : iTransferFileSize
						/ TRANSFER_FILE_DATA_LENGTH + 1;
				int iMsgBodyLength;
				boolean bIsLastPackage;
				int iCurDataSize;
				int iPackageIndex = 0;
				// 分包发送文件内容
				for (int i = 0; i < iTransferCount; i++) {
					// 组装消息头
					msgHead.setDevType(DEVICE_TYPE_APP);
					msgHead.setDevVersion((short) 0x0000);
					msgHead.setDevId(0x00000000);
					msgHead.setMcmd(btMcmd);
					msgHead.setScmd(SCMD_FILE_TRANSFER_IN_PROGRESS);
					// Every packet but the last carries exactly 250 bytes; the last carries the
					// remainder, 1 to 250.
					if (i != iTransferCount - 1) {
						bIsLastPackage = false;
						iCurDataSize = TRANSFER_FILE_DATA_LENGTH;
					} else {
						bIsLastPackage = true;
						iCurDataSize = iTransferFileSize - iPackageIndex;
					}
					// Body length is 6 + data, at most 256, so the short cast below keeps it
					// intact.
					iMsgBodyLength = TRANSFER_FILE_HEAD_LENGTH + iCurDataSize;// 消息包体长度
					msgHead.setBodyLenght((short) iMsgBodyLength);

					// 消息包体（文件头+文件内容）
					byte[] btArrPackageData = new byte[HEAD_LENGTH + iMsgBodyLength];
					int iIndex = 0;
					// 组装消息头
					setMsgHead(btArrPackageData, msgHead, iIndex);
					iIndex += HEAD_LENGTH;
					// 组装消息包体
					ByteUtils.putIntToByteArray(btArrPackageData, iIndex, iTransferFileSize);
					iIndex += 4;
					btArrPackageData[iIndex++] = (byte) (bIsLastPackage ? 0x01 : 0x00);
					// The cast stores 250 as 0xFA; the reader masks with 0xFF to get 250 back.
					btArrPackageData[iIndex++] = (byte) iCurDataSize;
					System.arraycopy(btArrFileData, iPackageIndex, btArrPackageData, iIndex, iCurDataSize);
					iPackageIndex += iCurDataSize;

					// 发送数据
					byte[] btArrEncryptData = new byte[btArrPackageData.length];
					// Each packet is encrypted on its own; because crypt works per byte, this
					// equals encrypting the concatenated stream.
					encrypt(btArrPackageData, btArrEncryptData, btArrPackageData.length);
					baos.write(btArrEncryptData);
				}

				dataOutputStream.write(baos.toByteArray());

				// 读取数据
				dataInputStream = new DataInputStream(socket.getInputStream());
				byte[] buffer = new byte[256];
				int readLength;
				// reset reuses baos for the reply and drops the packets already written.
				baos.reset();
				if ((readLength = dataInputStream.read(buffer)) != -1) {
					baos.write(buffer, 0, readLength);
				}
				btArrInData = baos.toByteArray();

				if (btArrInData.length >= HEAD_LENGTH) {
					byte[] btArrDecryptData = new byte[btArrInData.length];
					decrypt(btArrInData, btArrDecryptData, btArrInData.length);
					msgHead = getMsgHead(btArrDecryptData, 0);
					// 判断接收到消息头的正确性
					if (msgHead == null || msgHead.getDevType() != DEVICE_TYPE_SCALES || msgHead.getMcmd() != btMcmd || msgHead.getScmd() != SCMD_FILE_TRANSFER_END
							|| msgHead.getBodyLenght() != 0x0001) {
						LogUtils.e(mContext, "接收到的体重秤通讯协议消息头错误", null);
						LogUtils.e(mContext, "【设备类型】：" + msgHead.getDevType(), null);
						LogUtils.e(mContext, "【设备版本】：" + msgHead.getDevVersion(), null);
						LogUtils.e(mContext, "【设备标识】：" + msgHead.getDevId(), null);
						LogUtils.e(mContext, "【主命令】：" + msgHead.getMcmd(), null);
						LogUtils.e(mContext, "【子命令】：" + msgHead.getScmd(), null);
						LogUtils.e(mContext, "【包体长度】：" + msgHead.getBodyLenght(), null);
						break;
					}
					// Success needs the status byte right after the header to be present and equal
					// to 0x00.
					bResult = (btArrDecryptData.length > HEAD_LENGTH && btArrDecryptData[HEAD_LENGTH] == 0x00);
				} else {
					LogUtils.e(mContext, "接收到的体重秤通讯协议消息头长度错误，长度为\"" + btArrInData.length + "\"", null);
					break;
				}
			} while (false);
		} catch (SocketException e) {
			LogUtils.e(mContext, "体重秤套接字配置错误", e);
		} catch (IOException e) {
			LogUtils.e(mContext, "体重秤套接字读写错误", e);
		} finally {
			try {
				if (dataInputStream != null) {
					dataInputStream.close();
				}
				if (dataOutputStream != null) {
					dataOutputStream.close();
				}
				if (socket != null && socket.isConnected() && !socket.isClosed()) {
					socket.close();
				}
			} catch (IOException e) {
				LogUtils.e(mContext, "关闭体重秤套接字错误", e);
			}
		}
		return bResult;
	}

	/**
	 * 解析WiFi热点列表
	 * 
	 * @param strProperties
	 * @return
	 */
	private List<ScalesWifiHotspot> analyseWifiHotspot(String strProperties) {
		// Every line must split on single spaces into 8 fields: field 0 is ignored, and fields 1
		// to 7 hold key=value pairs for SSID, MAC, RSSI, channel, encryption, auth and network
		// type. Lines with other counts are skipped, except that more than 8 fields go through
		// joinSsidFields first.
		List<ScalesWifiHotspot> list = new ArrayList<ScalesWifiHotspot>();
		if (!StringUtils.isNull(strProperties)) {
			String[] strArrContents = strProperties.split("\n");
			String strContent;
			String[] strArrProperties;
			ScalesWifiHotspot wifiHotspot;
			String strProperty;
			String strSsid;
			String strMac;
			int iRssi;
			int iChannel;
			String strEncrpyt;
			String strAuth;
			String strNetworkType;
			for (String strArrContent : strArrContents) {
				strContent = strArrContent.split("\n")[0];
				strArrProperties = strContent.split(" ");
				// More than 8 fields means the SSID held spaces; they are joined back into field
				// 1.
				if (strArrProperties.length > 8) {
					strArrProperties = joinSsidFields(strArrProperties);
				}
				if (strArrProperties.length == 8) {
					wifiHotspot = new ScalesWifiHotspot();
					strProperty = strArrProperties[1];
					// split("=")[1] keeps only the text between the first and second '=' of the
					// field.
					strProperty = strProperty.split("=")[1];
					// Drops one character from each end of the SSID value before it is used.
					strSsid = strProperty.substring(1, strProperty.length() - 1);
					// Entries with SSID "(Unknown)", auth "(Unknown)" or network type "Ad-Hoc" are
					// dropped by continue before list.add is reached.
					if (!"(Unknown)".equals(strSsid)) {
						wifiHotspot.setSsid(strSsid);
					} else {
						continue;
					}
					strProperty = strArrProperties[2];
					strProperty = strProperty.split("=")[1];
					strMac = strProperty;
					wifiHotspot.setMac(strMac);
					strProperty = strArrProperties[3];
					strProperty = strProperty.split("=")[1];
					// The last character is dropped before parsing, so the value must be an
					// integer followed by exactly one other character; otherwise
					// NumberFormatException leaves this method.
					iRssi = Integer.parseInt(strProperty.substring(0, strProperty.length() - 1));
					wifiHotspot.setRssi(iRssi);
					strProperty = strArrProperties[4];
					iChannel = Integer.parseInt(strProperty.split("=")[1]);
					wifiHotspot.setChannel(iChannel);
					strProperty = strArrProperties[5];
					strProperty = strProperty.split("=")[1];
					strEncrpyt = strProperty;
					wifiHotspot.setEncrpyt(strEncrpyt);
					strProperty = strArrProperties[6];
					strProperty = strProperty.split("=")[1];
					strAuth = strProperty;
					if (!"(Unknown)".equals(strAuth)) {
						wifiHotspot.setAuth(strAuth);
					} else {
						continue;
					}
					strProperty = strArrProperties[7];
					strProperty = strProperty.split("=")[1];
					strNetworkType = strProperty;
					if (!"Ad-Hoc".equals(strNetworkType)) {
						wifiHotspot.setNetworkType(strNetworkType);
					} else {
						continue;
					}
					list.add(wifiHotspot);
				}
			}
		}
		return list;
	}

	/**
	 * 合并热点名称中因空格被拆开的字段
	 * 
	 * @param strArrFields
	 * @return
	 */
	private String[] joinSsidFields(String[] strArrFields) {
		// Merges the surplus fields into the SSID. Example: 10 fields give iExtra 2, so result[1]
		// is fields 1 to 3 joined by spaces, and fields 4 to 9 become result[2] to result[7]. A
		// doubled space in the SSID yields an empty field that the join restores, so the spacing
		// is kept.
		String[] strArrResult = new String[8];
		int iExtra = strArrFields.length - 8;
		strArrResult[0] = strArrFields[0];
		StringBuilder sb = new StringBuilder(strArrFields[1]);
		for (int i = 2; i <= 1 + iExtra; i++) {
			sb.append(' ').append(strArrFields[i]);
		}
		strArrResult[1] = sb.toString();
		System.arraycopy(strArrFields, 2 + iExtra, strArrResult, 2, 6);
		return strArrResult;
	}

	/**
	 * 解析网络配置文件
	 * 
	 * @param strProperties
	 * @return
	 */
	private List<ScalesNetConfig> analyseNetConfig(String strProperties) {
		// Each line must split into exactly two fields, SSID then password; a line whose SSID or
		// password contains a space is skipped.
		List<ScalesNetConfig> list = new ArrayList<ScalesNetConfig>();
		if (!StringUtils.isNull(strProperties)) {
			String[] strArrContents = strProperties.split("\n");
			String strContent;
			String[] strArrProperties;
			ScalesNetConfig netConfig;
			String strProperty;
			String strSsid;
			String strPassword;
			for (String strArrContent : strArrContents) {
				strContent = strArrContent.split("\n")[0];
				strArrProperties = strContent.split(" ");
				if (strArrProperties.length == 2) {
					netConfig = new ScalesNetConfig();
					strProperty = strArrProperties[0];
					strSsid = strProperty;
					netConfig.setSsid(strSsid);
					strProperty = strArrProperties[1];
					strPassword = strProperty;
					netConfig.setPassword(strPassword);
					list.add(netConfig);
				}
			}
		}

		return list;
	}

	/**
	 * 解析用户配置文件
	 * 
	 * @param strProperties
	 * @return
	 */
	private List<ScalesUserConfig> analyseUserConfig(String strProperties) {
		// Each line must split into exactly two fields, an id and an integer weight. Example: "3
		// 65" gives user id "U3" with weight 65. A non-integer weight throws NumberFormatException
		// to the caller.
		List<ScalesUserConfig> list = new ArrayList<ScalesUserConfig>();
		if (!StringUtils.isNull(strProperties)) {
			String[] strArrContents = strProperties.split("\n");
			String strContent;
			String[] strArrProperties;
			ScalesUserConfig userConfig;
			String strProperty;
			String strUserId;
			int iWeight;
			for (String strArrContent : strArrContents) {
				strContent = strArrContent.split("\n")[0];
				strArrProperties = strContent.split(" ");
				if (strArrProperties.length == 2) {
					userConfig = new ScalesUserConfig();
					strProperty = strArrProperties[0];
					strUserId = strProperty;
					userConfig.setUserId("U" + strUserId);
					iWeight = Integer.parseInt(strArrProperties[1]);
					userConfig.setWeight(iWeight);
					list.add(userConfig);
				}
			}
		}

		return list;
	}

	/**
	 * 设置消息头
	 * 
	 * @param btArr
	 * @param msgHead
	 * @return
	 */
	private boolean setMsgHead(byte[] btArr, MsgHead msgHead, int iIndex) {
		// Layout from iIndex: device type at 0 (2 bytes), version at 2 (2), id at 4 (4), main
		// command at 8, sub command at 9, body length at 10 (2), 12 bytes in total. Only
		// btArr.length is checked, not iIndex + HEAD_LENGTH; every call here passes offset 0.
		boolean bResult = false;
		if (btArr != null && btArr.length >= HEAD_LENGTH) {
			if (msgHead != null) {
				bResult = true;
				ByteUtils.putShortToByteArray(btArr, iIndex, msgHead.getDevType());
				iIndex += 2;
				ByteUtils.putShortToByteArray(btArr, iIndex, msgHead.getDevVersion());
				iIndex += 2;
				ByteUtils.putIntToByteArray(btArr, iIndex, msgHead.getDevId());
				iIndex += 4;
				btArr[iIndex++] = msgHead.getMcmd();
				btArr[iIndex++] = msgHead.getScmd();
				ByteUtils.putShortToByteArray(btArr, iIndex, msgHead.getBodyLenght());
			}
		}
		return bResult;
	}

	/**
	 * 获取消息头
	 * 
	 * @param btArr
	 * @param iIndex
	 * @return
	 */
	private MsgHead getMsgHead(byte[] btArr, int iIndex) {
		MsgHead msgHead = null;
		// Reads the same layout as setMsgHead and returns null when fewer than HEAD_LENGTH bytes
		// remain after iIndex.
		if (btArr != null && iIndex >= 0 && btArr.length - iIndex >= HEAD_LENGTH) {
			msgHead = new MsgHead();
			msgHead.setDevType(ByteUtils.getShortFromByteArray(btArr, iIndex));
			iIndex += 2;
			msgHead.setDevVersion(ByteUtils.getShortFromByteArray(btArr, iIndex));
			iIndex += 2;
			msgHead.setDevId(ByteUtils.getIntFromByteArray(btArr, iIndex));
			iIndex += 4;
			msgHead.setMcmd(btArr[iIndex++]);
			msgHead.setScmd(btArr[iIndex++]);
			msgHead.setBodyLenght(ByteUtils.getShortFromByteArray(btArr, iIndex));
		}
		return msgHead;
	}

	/**
	 * 加密
	 * 
	 * @param btInArray
	 * @param btOutArray
	 * @param iSize
	 */
	private void encrypt(byte[] btInArray, byte[] btOutArray, int iSize) {
		crypt(btInArray, btOutArray, iSize, true);
	}

	/**
	 * 解密
	 * 
	 * @param btInArray
	 * @param btOutArray
	 * @param iSize
	 */
	private void decrypt(byte[] btInArray, byte[] btOutArray, int iSize) {
		crypt(btInArray, btOutArray, iSize, false);
	}

	/**
	 * 加解密
	 * 
	 * @param btInArray
	 * @param btOutArray
	 * @param iSize
	 * @param bIsEncrypt
	 */
	private void crypt(byte[] btInArray, byte[] btOutArray, int iSize, boolean bIsEncrypt) {
		// 密钥占位符
		byte[] btKeys = { 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
				0x00, 0x00, 0x00 };
		// Splits each byte into a high and low nibble, then runs one round per key byte. Each
		// round turns (h, l) into (l, (~key ^ l ^ h) & 0x0F). Encryption takes the keys in reverse
		// order and decryption in forward order, and the halves are swapped on output, so decrypt
		// undoes encrypt. Output length always equals iSize.
		byte btHknInArray;
		byte btLknInArray;
		byte btTmp;
		for (int i = 0; i < iSize; i++) {
			// Masking before the shift keeps the nibble in 0 to 15 even for negative bytes.
			btHknInArray = (byte) ((btInArray[i] & 0xF0) >> 4);
			btLknInArray = (byte) ((btInArray[i]) & 0x0F);
			for (int j = 0; j < btKeys.length; j++) {
				btTmp = btHknInArray;
				btHknInArray = btLknInArray;
				if (bIsEncrypt) {
					// The & 0x0F drops the high bits that ~ and sign extension leave, keeping the
					// round value a nibble.
					btLknInArray = (byte) (((~btKeys[btKeys.length - 1 - j] & 0xFF) ^ btLknInArray ^ btTmp) & 0x0F);
				} else {
					btLknInArray = (byte) (((~btKeys[j] & 0xFF) ^ btLknInArray ^ btTmp) & 0x0F);
				}
			}
			// Writing the low nibble high and the high nibble low swaps the halves, which is what
			// lets the reversed key order invert the rounds.
			btOutArray[i] = (byte) ((btLknInArray << 4) | btHknInArray);
		}
	}

	/**
	 * 设置Socket属性
	 * 
	 * @param socket
	 * @throws SocketException
	 */
	private void setupSocket(Socket socket) throws SocketException {

		// 参看有关TCP/IP，套接字，特别是TCP_NODELAY 和 SO_LINGER
		// 这允许你确信写入套接字的数据已经发送，而相反的选择（linger）则
		// 或许保持那些（数据）在内部开放作写缓冲。
		socket.setTcpNoDelay(true);
		// A scale that stops answering ends a read after 7 s instead of holding the thread.
		socket.setSoTimeout(7000);
	}

	/**
	 * Holds the decoded fields of one 12-byte header; readFile and the other methods reuse one
	 * instance and overwrite it for each header they build or parse.
	 */
	class MsgHead {
		/**
		 * Counts the body bytes after the header; as a short, values above 32767 read back as
		 * negative.
		 */
		private short mBodyLenght;
		private int mDevId;
		private short mDevType;
		private short mDevVersion;
		private byte mMcmd;
		private byte mScmd;

		public short getDevType() {
			return mDevType;
		}

		public void setDevType(short sDevType) {
			mDevType = sDevType;
		}

		public short getDevVersion() {
			return mDevVersion;
		}

		public void setDevVersion(short sDevVersion) {
			mDevVersion = sDevVersion;
		}

		public int getDevId() {
			return mDevId;
		}

		public void setDevId(int iDevId) {
			mDevId = iDevId;
		}

		public byte getMcmd() {
			return mMcmd;
		}

		public void setMcmd(byte btMcmd) {
			mMcmd = btMcmd;
		}

		public byte getScmd() {
			return mScmd;
		}

		public void setScmd(byte btScmd) {
			mScmd = btScmd;
		}

		public short getBodyLenght() {
			return mBodyLenght;
		}

		public void setBodyLenght(short sBodyLenght) {
			mBodyLenght = sBodyLenght;
		}
	}

}
