/*
 * Defines the byte codes of a framed command protocol: commands, sub-commands per command, bind
 * and config-update result codes, and flag bits tested by the four is* helpers. Each helper ANDs
 * one mask with a packet's flag byte, so flags combine; for example, a flag byte of 0xA0
 * (0x80|0x20) counts as both a response and a last packet.
 */
package com.ixtanix.peripheral.protocol;

public final class Ido2Protocol {
	
	public static final byte IDO2_CMD_PHD = 0x00;
	public static final byte IDO2_CMD_BIND = 0x01;
	public static final byte IDO2_CMD_CFG = 0x02;
	public static final byte IDO2_CMD_SYNC = 0x03;
	public static final byte IDO2_CMD_UPGRADE = 0x04;
	public static final byte IDO2_CMD_CLOSE = 0x05;
	
	/**
	 * Many codes share 0x00, so each code has meaning only alongside its command byte.
	 */
	public static final byte IDO2_CMD_CLOSE_BLE = 0x00;
	
	public static final byte IDO2_SUB_CMD_PHD_TRANS = 0x00;
	public static final byte IDO2_SUB_CMD_PHD_FEEDBACK = 0x01;
	public static final byte IDO2_SUB_CMD_PHD_END = 0x02;
	
	public static final byte IDO2_SUB_CMD_BIND = 0x00;
	public static final byte IDO2_SUB_CMD_AUTO_BIND = 0x01;
	
	//绑定结果
	public static final byte IDO2_BIND_CONFIRM = 0x00;
	public static final byte IDO2_BIND_TIMEOUT = 0x01;
	
	public static final byte IDO2_SUB_CMD_CFG_UPDATE = 0x00;
	public static final byte IDO2_SUB_CMD_CFG_CLUES_UPDATE = 0x01;
	public static final byte IDO2_SUB_CMD_CFG_GOAL_UPDATE = 0x02;
	
	public static final byte IDO2_ERROR_CFG_UPDATE_SIZE = 0x01;
	public static final byte IDO2_ERROR_CFG_UPDATE_VER = 0x02;
	public static final byte IDO2_ERROR_CFG_UPDATE_CHECKSUM = 0x03;
	
	public static final byte V3_CMD_CONN = (byte)0xC8;
	public static final byte V3_SUB_CMD_CONN = 0x00;
	 
	/**
	 * Unlike the other constants, these masks are not final, so assigning one changes what the
	 * matching helper tests.
	 */
	public static byte IDO2_FLAG_REQUEST = 0x00;
	/**
	 * As a Java byte 0x80 is negative, but both operands widen alike: (byte)0x80 AND (byte)0x80 is
	 * non-zero, while 0x20 AND 0x80 is 0.
	 */
	public static byte IDO2_FLAG_RESPONSE = (byte)0x80;
	public static byte IDO2_FLAG_ACQACK = 0x40;
	public static byte IDO2_FLAG_LAST_PACKET = 0x20;
	public static byte IDO2_FLAG_UPGRADE = 0x01;
	
	public static final byte IDO2_SUB_CMD_SYNC = 0x00;
	public static final byte IDO2_SUB_CMD_UPGRADE_NOTICE = 0x00;
	public static final byte IDO2_SUB_CMD_UPGRADE_SYNC = 0x01;
	public static final byte IDO2_SUB_CMD_UPGRADE_TRANS = 0x02;
	
	public static final byte IDO2_SUCCESS = 0x00;
	
	public static boolean isResponse(byte flag){
		return (IDO2_FLAG_RESPONSE & flag) != 0x00;
	}
	
	public static boolean isLastPacket(byte flag){
		return (IDO2_FLAG_LAST_PACKET & flag) != 0x00;
	}
	
	public static boolean isAcqack(byte flag){
		return (IDO2_FLAG_ACQACK & flag) != 0x00;
	}	
	
	/**
	 * Bit 0 is the mask, so any odd flag byte counts as upgrade.
	 */
	public static boolean isUpgrade(byte flag){
		return (IDO2_FLAG_UPGRADE & flag) != 0x00;
	}
}
