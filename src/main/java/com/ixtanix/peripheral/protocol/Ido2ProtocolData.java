/*
 * Builds and parses the little-endian byte frames of a request/response protocol in which every
 * frame starts with a 6-byte head: version, cmd, subCmd, flag and a 2-byte body length. Upgrade
 * frames widen that head to 10 bytes by adding page numbers and a CRC. Outgoing structures
 * implement IdoStream and write their fields with a running cursor through the shared bytesSetInt
 * and bytesSetShort helpers. Config, goal and clue frames also store a 16-bit CRC of their body in
 * the two bytes that follow the head. Incoming bytes go the other way through the public create*
 * parsers, which return null for a null stream or one of the wrong length, while add2PHDList walks
 * an upload of type-tagged, fixed-length flash records into a list. The create*Request methods
 * fill a head with a fixed cmd/subCmd pair and return its bytes, and the *Bytes wrappers put
 * caller-supplied bodies behind a freshly built head.
 */
package com.ixtanix.peripheral.protocol;

import android.util.Log;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.TimeZone;

/**
 * Every member is static, so the nested frame types and the create* methods all share the size
 * constants and the private byte helpers below.
 */
public class Ido2ProtocolData 
{

	//====================================================================================================
	/*
	 * Define
	 */
	//====================================================================================================
	public static byte APP_SOFTWARE_VERSION = 0x08;
	public static byte DEVICE_TYPE_IDO2_BLE_T = 0x08;
	public static byte DEVICE_TYPE_IDO2_BLE_X = 0x09;
	/**
	 * The clue frame's full length; DataClues takes this total minus 6 head bytes, 2 checksum
	 * bytes and 2 bytes of flag and padding, leaving a 192-byte clue array.
	 */
	public static short PROTOCOL_BUF_LEN = 202;
	
	//====================================================================================================
	/*
	 * SET MENU
	 */
	//====================================================================================================
	public static int MENU_SET_STEP        = 1<<0;
	/**
	 * Each MENU_SET flag is a single bit, so the flags can be ORed into DataCfg.menuSet;
	 * STEP|DISTANCE gives 3, and all twelve together give 0xFFF.
	 */
	public static int MENU_SET_DISTANCE    = 1<<1;
	public static int MENU_SET_FLOOR       = 1<<2;
	public static int MENU_SET_CALS        = 1<<3;
	public static int MENU_SET_TEMPERATURE = 1<<4;
	public static int MENU_SET_HEIGHT      = 1<<5;
	public static int MENU_SET_SN_CODE     = 1<<6;
	public static int MENU_SET_DATE        = 1<<7;
	public static int MENU_SET_TIME        = 1<<8;
	public static int MENU_SET_STOPWATCH   = 1<<9;
	public static int MENU_SET_CLUES       = 1<<10;
	public static int MENU_SET_SPEED       = 1<<11;
	

	//====================================================================================================
	/*
	 * CRC
	 */
	//====================================================================================================
	private static short CRCSEED = (short)0xffff;
	
	//====================================================================================================
	/*
	 * Data Body Bytes Reference
	 */
	//====================================================================================================
	private static final int DATA_HEAD_SIZE = 6;
	/**
	 * Each *_SIZE is a full frame length in bytes with its head included; the toBytes methods
	 * compare their final cursor against these values, and the parsers compare stream lengths
	 * against them.
	 */
	private static final int DATA_SYNC_INFO_SIZE = 57;
	private static final int DATA_CFG_SIZE = 94;
	private static final int DATA_CFG_GOAL_SIZE = 42;
	private static final int DATA_CLUES_SIZE = 202;
	private static final int DATA_TIME_SIZE = 14;
	private static final int UPGRADE_ACK_SIZE = 11;
	private static final int UPGRADE_HEAD_SIZE = 10;
	private static final int UPGRADE_TIME_SIZE = 18;
	
	
	//====================================================================================================
	/*
	 * Flash Data Type
	 */
	//====================================================================================================
	public static final byte FLASH_DATA_FREE    = (byte)(0xFF);
	/**
	 * A type tag is the first byte of each flash record, and add2PHDList switches on it; any other
	 * value, FLASH_DATA_FREE included, ends that walk.
	 */
	public static final byte FLASH_ITEM_PIECE   = (byte)(0xF1);
	public static final byte FLASH_ITEM_ONEDAY  = (byte)(0xF2);
	public static final byte FLASH_ITEM_SW      = (byte)(0xF3);
	public static final byte FLASH_ITEM_UPLOAD  = (byte)(0xF4);
	
	/**
	 * Record lengths include the tag byte: a piece is 1 tag + 4 packed time + 4 packed step word +
	 * 2 packed activity/floor = 11, oneday and upload are 1 + 4 + 12 = 17, and SW adds a 4-byte
	 * elapse for 21.
	 */
	public static final byte FI_PIECE_LEN = (byte)(7 + 4);
	public static final byte FI_ONEDAY_LEN = (byte)(1 + 4 + 12);
	public static final byte FI_SW_LEN = (byte)(1 + 4 + 4 + 12);
	public static final byte FI_UPLOAD_LEN = (byte)(1 + 4 + 12);
	
	//====================================================================================================
	/*
	 * Data Interface
	 */
	//====================================================================================================
	public interface IdoStream
	{
		/**
		 * Returns the complete wire form of the object; implementations that verify their length
		 * return null when the bytes written differ from the expected frame size.
		 */
		public byte[] toBytes();
	}
	
	
	//====================================================================================================
	/*
	 * Data Head
	 */
	//====================================================================================================
	public static class DataHead implements IdoStream
	{
		public byte softwareVersion;
		public byte cmd;
		public byte subCmd;
		public byte flag;
		/**
		 * Number of bytes that follow the first six bytes of the frame; it is written
		 * little-endian at offsets 4-5.
		 */
		public short bodyLength;
		
		@Override
		public byte[] toBytes()
		{
			// Layout: offsets 0-3 hold version, cmd, subCmd and flag, and offsets 4-5 hold
			// bodyLength, so a DataCfg head with bodyLength 88 ends in bytes 0x58, 0x00.
			byte[] stream = new byte[DATA_HEAD_SIZE];
			
			int cursor = 0;
			stream[cursor++] = softwareVersion;
			stream[cursor++] = cmd;
			stream[cursor++] = subCmd;
			stream[cursor++] = flag;
			bytesSetShort(stream, cursor, bodyLength);
			cursor += 2;
			
			return stream;
		}
	}
	
	//====================================================================================================
	/*
	 * Data SyncInfo
	 */
	//====================================================================================================
	static public class DataSyncInfo implements IdoStream
	{
		public DataHead head;
		public byte deviceType;
		public byte hasOnset;
		public int  idUser;
		public int  idIdo2;
		/**
		 * The loop in toBytes and the parser both use this array's length, so eight shorts fill
		 * exactly 16 bytes; any other length shifts every later field and makes toBytes return
		 * null.
		 */
		public short szIdo2[] = new short[8];
		public int   sdVersion;
		public byte needUpgrade;
		public byte needCfg;
		public byte power;
		public byte zeroFilling = 0x00;
		/**
		 * Serialized last, as the 17-byte upload record at offsets 40-56.
		 */
		public FlashItemUpload upload;
		
		public DataSyncInfo()
		{
			// Both nested objects are created here so that toBytes can run right away; head fields
			// other than bodyLength stay zero until the caller sets them.
			head = new DataHead();
			upload = new FlashItemUpload();
		}
		
		@Override
		public byte[] toBytes()
		{
			byte[] stream = new byte[DATA_SYNC_INFO_SIZE];
			// Always forced to 57 - 6 = 51 before the head is written, whatever value the caller
			// put in it.
			head.bodyLength = 57 - DATA_HEAD_SIZE;
			
			int cursor = 0;
			System.arraycopy(head.toBytes(), 0, stream, cursor, DATA_HEAD_SIZE);
			cursor += 6;
			stream[cursor++] = deviceType;
			stream[cursor++] = hasOnset;
			bytesSetInt(stream, cursor, idUser);
			cursor += 4;
			bytesSetInt(stream, cursor, idIdo2);
			cursor += 4;
			for(int i = 0; i < szIdo2.length; i++)
			{
				bytesSetShort(stream, cursor, szIdo2[i]);
				cursor += 2;
			}
			bytesSetInt(stream, cursor, sdVersion);
			cursor += 4;
			stream[cursor++] = needUpgrade;
			stream[cursor++] = needCfg;
			stream[cursor++] = power;
			stream[cursor++] = zeroFilling;
			// Upload record bytes occupy offsets 40-56: 6 head + 2 + 4 + 4 + 16 + 4 + 4 single
			// bytes = 40.
			byte[] uploadStream = upload.toBytes();
			System.arraycopy(uploadStream, 0, stream, cursor, uploadStream.length);
			cursor += uploadStream.length;
			
			// A length mismatch yields null instead of a partial frame, so callers must check the
			// result.
			if(cursor != DATA_SYNC_INFO_SIZE)
			{
				stream = null;
			}
			
			return stream;
		}
		
	}
	
	//====================================================================================================
	/*
	 * Data Body Cfg
	 */
	//====================================================================================================
	public static class DataCfg implements IdoStream
	{
		//Head
		public DataHead head;
		
		//Body
		public short checkSum;
		
		/**
		 * Offset 8, the first byte inside the CRC-covered range.
		 */
		public short cfgVersion;
		public int idUser;
		public byte nickName[] = new byte[16];
		public short height;
		public short weight;
		
		/**
		 * Written as a little-endian year short followed by month and day bytes, 4 bytes in all,
		 * at offsets 34-37.
		 */
		public DataDate birthday = new DataDate();
		/**
		 * An OR of MENU_SET bits, written as a little-endian int at offsets 38-41.
		 */
		public int menuSet;
		public byte sex;
		public byte timeModeSet;
		public short timeZoneSet;
		public byte walkStepSize;
		public byte runStepSize;
		public byte handMode;
		
		public byte free_space[] = new byte[32];
		public byte zeroFilling = 0x00;
		
		/**
		 * These five values fill offsets 82-93 in the same order and widths as FlashCommData: an
		 * int followed by four shorts.
		 */
		public int steps;
		public short distance;
		public short calories;
		public short floors;
		public short activity;
		
		/**
		 * Presets cmd 2, subCmd 0 and bodyLength 94 - 6 = 88, so a freshly built object can be
		 * serialized after only its body fields are filled.
		 */
		public DataCfg()
		{
			head = new DataHead();
			
			head.softwareVersion = APP_SOFTWARE_VERSION;
			head.cmd = 2;
			head.subCmd = 0;
			head.flag = (byte)(Ido2Protocol.IDO2_FLAG_REQUEST|Ido2Protocol.IDO2_FLAG_ACQACK);
			head.bodyLength = (short) (DATA_CFG_SIZE - DATA_HEAD_SIZE);
		}
		
		@Override
		public byte[] toBytes()
		{
			//byte buffer
			byte[] stream = new byte[DATA_CFG_SIZE];
			short cursor = 0;
			short crcBeginCursor = 0;
			short crcEndCursor = 0;
			
			//write head
			System.arraycopy(head.toBytes(), 0, stream, cursor, DATA_HEAD_SIZE);
			cursor += DATA_HEAD_SIZE;
			
			//write checkSum, overwritten by the crc below
			bytesSetShort(stream, cursor, checkSum);
			// Offsets 6-7 hold the checksum slot, and every byte from offset 8 to the end of the
			// frame is covered by the CRC.
			cursor += 2;
			
			//write body
			{
				//CRC
				crcBeginCursor = cursor;
				
				//data body
				bytesSetShort(stream, cursor, cfgVersion);
				cursor += 2;
				bytesSetInt(stream, cursor, idUser);
				cursor += 4;
				// Always copies exactly 16 bytes: a longer nickName is cut to its first 16 bytes,
				// and a shorter one makes System.arraycopy throw IndexOutOfBoundsException.
				System.arraycopy(nickName, 0, stream, cursor, 16);
				cursor += 16;
				bytesSetShort(stream, cursor, height);
				cursor += 2;
				bytesSetShort(stream, cursor, weight);
				cursor += 2;
				bytesSetShort(stream, cursor, birthday.year);
				cursor += 2;
				stream[cursor++] = birthday.mon;
				stream[cursor++] = birthday.day;
				bytesSetInt(stream, cursor, menuSet);
				cursor += 4;
				stream[cursor++] = sex;
				stream[cursor++] = timeModeSet;
				bytesSetShort(stream, cursor, timeZoneSet);
				cursor += 2;
				stream[cursor++] = walkStepSize;
				stream[cursor++] = runStepSize;
				
				//skip the reserved free space
				cursor += 32;
				
				//write right hand or left hand
				stream[cursor++] = handMode;
				
				//write zeroFilling
				stream[cursor++] = zeroFilling;
				
				//write uploadInfo
				bytesSetInt(stream, cursor, steps);
				cursor += 4;
				bytesSetShort(stream, cursor, distance);
				cursor += 2;
				bytesSetShort(stream, cursor, calories);
				cursor += 2;
				bytesSetShort(stream, cursor, floors);
				cursor += 2;
				bytesSetShort(stream, cursor, activity);
				cursor += 2;

				// Here cursor equals 94, so the CRC covers offsets 8 to 93, which is 86 bytes.
				crcEndCursor = cursor;
				
				//get crc
				short crc = crc(stream, crcBeginCursor, crcEndCursor);
				// The CRC goes into the two bytes just before the body (offsets 6-7),
				// little-endian; it must be computed after every body byte is in place, so this
				// step has to stay last.
				bytesSetShort(stream, crcBeginCursor - 2, crc);
			}
			
			// Counting the writes gives 6 + 2 + 2 + 4 + 16 + 2 + 2 + 4 + 4 + 1 + 1 + 2 + 1 + 1 +
			// 32 + 1 + 1 + 12 = 94, matching DATA_CFG_SIZE.
			if(cursor != DATA_CFG_SIZE)
			{
				stream = null;
			}
			
			return stream;
		}
	}
	
	/**
	 * Carries no serialization of its own; DataCfg writes it as a year short followed by month and
	 * day bytes.
	 */
	public static class DataDate 
	{
		public short year;
		public byte mon;    //1 - 12
		public byte day;    //1 - 31
	}
	
	//====================================================================================================
	/*
	 * Data Body Goal
	 */
	//====================================================================================================
	public static class DataGoal implements IdoStream
	{
		//Head
		public DataHead head;
		
		//Body
		short checkSum;
		
		/**
		 * The constructor fills all three slots, and toBytes writes every entry as 10 bytes: 8 +
		 * 3×10 + 4 = 42. Fewer clocks make toBytes return null, more run past the buffer, and a
		 * null entry throws NullPointerException.
		 */
		public DataClock clockSet[] = new DataClock[3];
		
		public int goal;
		
		/**
		 * Presets cmd 2, subCmd 2 and bodyLength 42 - 6 = 36; toBytes resets bodyLength to the
		 * same value on every call.
		 */
		public DataGoal()
		{
			for(int i = 0; i < 3; i++)
			{
				clockSet[i] = new DataClock();
			}
			head = new DataHead();
			
			head.softwareVersion = APP_SOFTWARE_VERSION;
			head.cmd = 2;
			head.subCmd = 2;
			head.flag = (byte)(Ido2Protocol.IDO2_FLAG_REQUEST|Ido2Protocol.IDO2_FLAG_ACQACK);
			head.bodyLength = (short) (DATA_CFG_GOAL_SIZE - DATA_HEAD_SIZE);
		}
		
		@Override
		public byte[] toBytes()
		{
			//byte buffer
			byte[] stream = new byte[DATA_CFG_GOAL_SIZE];
			short cursor = 0;
			short crcBeginCursor = 0;
			short crcEndCursor = 0;
			
			//write head
			head.bodyLength = DATA_CFG_GOAL_SIZE - DATA_HEAD_SIZE;
			System.arraycopy(head.toBytes(), 0, stream, cursor, DATA_HEAD_SIZE);
			cursor += DATA_HEAD_SIZE;
			
			//write checkSum
			bytesSetShort(stream, cursor, checkSum);
			cursor += 2;
			
			//write body
			{
				//CRC
				crcBeginCursor = cursor;
				
				//data body
				for(DataClock dc : clockSet)
				{
					// Each clock is 8 single bytes followed by the little-endian extra short; the
					// first clock starts at offset 8.
					stream[cursor++] = dc.status;
					stream[cursor++] = dc.flag;
					stream[cursor++] = dc.range;
					stream[cursor++] = dc.year;
					stream[cursor++] = dc.mon;
					stream[cursor++] = dc.day;
					stream[cursor++] = dc.hour;
					stream[cursor++] = dc.min;
					bytesSetShort(stream, cursor, dc.extra);
					cursor += 2;
				}
				// The goal int sits at offsets 38-41, the last bytes of the frame.
				bytesSetInt(stream, cursor, goal);
				cursor += 4;
				
				crcEndCursor = cursor;
				
				//get crc
				short crc = crc(stream, crcBeginCursor, crcEndCursor);
				// The CRC covers offsets 8 to 41 (34 bytes) and is stored at offsets 6-7,
				// replacing whatever checkSum held.
				bytesSetShort(stream, crcBeginCursor - 2, crc);
			}
			
			if(cursor != DATA_CFG_GOAL_SIZE)
			{
				stream = null;
			}
			
			return stream;
		}
	}

	/**
	 * Serialized by DataGoal as 10 bytes: eight single bytes in field order, then extra as a
	 * little-endian short.
	 */
	public static class DataClock 
	{
		public byte status;
		public byte flag;
		public byte range;
		
		public byte year;
		public byte mon;
		public byte day;
		
		public byte hour;
		public byte min;
		public short extra;
	}
	
	//====================================================================================================
	/*
	 * Data Body Clues
	 */
	//====================================================================================================
	public static class DataClues implements IdoStream
	{
		//Head
		public DataHead head;
		
		//Body
		public short checkSum;
		/**
		 * Offset 8, followed by a zero padding byte at offset 9 and the clue bytes from offset 10.
		 */
		public byte flag;
		public byte zeroFilling = 0x00;
		
		/**
		 * Sized 202 - 6 - 2 - 2 = 192, so the loop in toBytes ends at exactly 202. A longer array
		 * runs past the buffer, and a shorter one makes toBytes return null.
		 */
		public byte clues[] = new byte[PROTOCOL_BUF_LEN - 6 - 2 - 2];
		
		/**
		 * Presets cmd 2, subCmd 1 and bodyLength 202 - 6 = 196.
		 */
		public DataClues()
		{
			head = new DataHead();
			
			head.softwareVersion = APP_SOFTWARE_VERSION;
			head.cmd = 2;
			head.subCmd = 1;
			head.flag = (byte)(Ido2Protocol.IDO2_FLAG_REQUEST|Ido2Protocol.IDO2_FLAG_ACQACK);
			head.bodyLength = (short) (DATA_CLUES_SIZE - DATA_HEAD_SIZE);
		}
		
		@Override
		public byte[] toBytes()
		{
			//byte buffer
			byte[] stream = new byte[DATA_CLUES_SIZE];
			short cursor = 0;
			short crcBeginCursor = 0;
			short crcEndCursor = 0;
			
			//write head
			head.bodyLength = DATA_CLUES_SIZE - DATA_HEAD_SIZE;
			System.arraycopy(head.toBytes(), 0, stream, cursor, DATA_HEAD_SIZE);
			cursor += DATA_HEAD_SIZE;
			
			//write checkSum
			bytesSetShort(stream, cursor, checkSum);
			cursor += 2;
			
			//write body
			{
				//CRC
				crcBeginCursor = cursor;
				
				//data body
				stream[cursor++] = flag;
				stream[cursor++] = zeroFilling;
				
				for(int i = 0; i < this.clues.length; i++)
				{
					stream[cursor++] = clues[i];
				}
				
				crcEndCursor = cursor;
				
				//get crc
				short crc = crc(stream, crcBeginCursor, crcEndCursor);
				// The CRC covers offsets 8 to 201 (194 bytes) and is stored at offsets 6-7.
				bytesSetShort(stream, crcBeginCursor - 2, crc);
			}
			
			if(cursor != DATA_CLUES_SIZE)
			{
				stream = null;
			}
			
			return stream;
		}
	}
	
	/*
	 * Flash Data
	 */
	public static abstract class FlashStream implements IdoStream
	{
		/**
		 * Set only through the constructor by each subclass; every record's toBytes writes it as
		 * byte 0.
		 */
		public byte type;
		
		FlashStream(byte _type)
		{
			type = _type;
		}
	}
	
	/**
	 * Serialized by the record types as 12 little-endian bytes: the steps int, then distance,
	 * calories, floors and activity shorts.
	 */
	public static class FlashCommData
	{
		public int   steps;
		public short distance;
		public short calories;
		public short floors;
		public short activity;
	}
	
	/**
	 * Packs a timestamp into one 32-bit word; year is kept as an offset, as toString adds 2012 to
	 * it, and the 6-bit field limits it to 0-63.
	 */
	static public class FlashCommTime implements IdoStream
	{
		public short year;
		public short mon;
		public short mday;
		
		public short hour;
		public short min;
		public short sec;

		@Override
		public byte[] toBytes()
		{
			byte[] stream = new byte[4];
			
			// Bit layout from low to high: year bits 0-5, mon 6-9, mday 10-14, hour 15-19, min
			// 20-25, sec 26-31. Each value is masked to its width first, so year 1 with mon 3
			// gives low bits 1 + (3 << 6) = 193.
			int dat = 0;
			
			//sec
			dat |= (sec & 0x3F) << 26;
			
			//minute
			dat |= (min & 0x3F) << 20;
			
			//hour
			dat |= (hour & 0x1F) << 15;
			
			//mday
			dat |= (mday & 0x1F) << 10;
			
			//mon
			dat |= (mon & 0x0F) << 6;
			
			//year
			dat |= year & 0x3F;
			
			// The packed word is stored little-endian; creatFlashCommTime reads it back with the
			// same masks.
			bytesSetInt(stream, 0, dat);
			
			return stream;
		}
		
		@Override
		public String toString()
		{
			StringBuffer sb = new StringBuffer();
			// Fields print without zero padding, so month 3 shows as 3, not 03.
			sb.append(year + 2012);
			sb.append("-");
			sb.append(mon);
			sb.append("-");
			sb.append(mday);
			sb.append(" ");
			
			sb.append(hour);
			sb.append(":");
			sb.append(min);
			sb.append(":");
			sb.append(sec);
			
			return sb.toString();
		}
	}
	
	/**
	 * Its counters are shorts but are packed into narrower bit fields by toBytes, so larger values
	 * lose their high bits.
	 */
	public static class FlashItemPiece extends FlashStream
	{

		public FlashCommTime time = new FlashCommTime();
		public short steps;
		public short distance;
		public short calories;
		public short floors;
		public short activity;
		
		public FlashItemPiece()
		{
			super(FLASH_ITEM_PIECE);
		}

		@Override
		public byte[] toBytes()
		{
			byte[] stream = new byte[FI_PIECE_LEN];
			
			int cursor = 0;
			stream[cursor++] = type;
			byte[] timeBytes = time.toBytes();
			System.arraycopy(timeBytes, 0, stream, cursor, timeBytes.length);
			cursor += timeBytes.length;
			
			// Steps take bits 0-11 (max 4095), distance bits 12-22 (max 2047) and calories bits
			// 23-31 (max 511). For steps 100, distance 70 and calories 5 the word is 41943040 +
			// 286720 + 100 = 42229860, while steps 5000 would wrap to 5000 & 0xFFF = 904.
			int stepDat = 0;
			stepDat |= (calories & 0x1FF) << 23;
			stepDat |= (distance & 0x7FF) << 12;
			stepDat |= steps & 0xFFF;
			bytesSetInt(stream, cursor, stepDat);
			cursor += 4;
			
			// Floors take bits 0-5 (max 63) and activity bits 6-15 (max 1023); activity 20 with
			// floors 3 gives 1280 | 3 = 1283.
			int actFloorDat = 0;
			actFloorDat |= (activity & 0x3FF) << 6;
			actFloorDat |= floors & 0x3F;
			bytesSetShort(stream, cursor, (short)actFloorDat);
			cursor += 2;
			
			// Ends at 1 + 4 + 4 + 2 = 11 bytes, matching FI_PIECE_LEN.
			return stream;
		}
		
		@Override
		public String toString()
		{
			StringBuffer sb = new StringBuffer();
			sb.append("[PIECE]: ");
			sb.append(time.toString());
			sb.append(" step:");
			sb.append(steps);
			sb.append(" distance(m):");
			sb.append(distance);
			sb.append(" calories:");
			sb.append(calories);
			sb.append(" floors:");
			sb.append(floors);
			
			return sb.toString();
		}
	}
	
	/**
	 * 17-byte record: tag at offset 0, packed time at 1-4, FlashCommData at 5-16.
	 */
	public static class FlashItemOneday extends FlashStream
	{
		public FlashCommTime time = new FlashCommTime();
		public FlashCommData data = new FlashCommData();
		
		public FlashItemOneday()
		{
			super(FLASH_ITEM_ONEDAY);
		}
		
		@Override
		public byte[] toBytes()
		{
			byte[] stream = new byte[FI_ONEDAY_LEN];
			
			int cursor = 0;
			stream[cursor++] = type;
			byte[] timeBytes = time.toBytes();
			System.arraycopy(timeBytes, 0, stream, cursor, timeBytes.length);
			cursor += timeBytes.length;
			
			bytesSetInt(stream, cursor, data.steps);
			cursor += 4;
			bytesSetShort(stream, cursor, data.distance);
			cursor += 2;
			bytesSetShort(stream, cursor, data.calories);
			cursor += 2;
			bytesSetShort(stream, cursor, data.floors);
			cursor += 2;
			bytesSetShort(stream, cursor, data.activity);
			cursor += 2;
			
			return stream;
		}
		
		@Override
		public String toString()
		{
			StringBuffer sb = new StringBuffer();
			sb.append("[ONEDAY]: ");
			sb.append(time.toString());
			sb.append(" step:");
			sb.append(data.steps);
			sb.append(" distance(10m):");
			sb.append(data.distance);
			sb.append(" calories:");
			sb.append(data.calories);
			sb.append(" floors:");
			sb.append(data.floors);
			
			return sb.toString();
		}
	}
	
	/**
	 * Unlike the other records, elapse comes before the time: tag 0, elapse 1-4, time 5-8, data
	 * 9-20, for 21 bytes.
	 */
	public static class FlashItemSW extends FlashStream
	{
		public int elapse;
		public FlashCommTime time = new FlashCommTime();
		public FlashCommData data = new FlashCommData();
		
		public FlashItemSW()
		{
			super(FLASH_ITEM_SW);
		}
		
		@Override
		public byte[] toBytes()
		{
			byte[] stream = new byte[FI_SW_LEN];
			
			int cursor = 0;
			stream[cursor++] = type;
			bytesSetInt(stream, cursor, elapse);
			cursor += 4;
			byte[] timeBytes = time.toBytes();
			System.arraycopy(timeBytes, 0, stream, cursor, timeBytes.length);
			cursor += timeBytes.length;
			
			bytesSetInt(stream, cursor, data.steps);
			cursor += 4;
			bytesSetShort(stream, cursor, data.distance);
			cursor += 2;
			bytesSetShort(stream, cursor, data.calories);
			cursor += 2;
			bytesSetShort(stream, cursor, data.floors);
			cursor += 2;
			bytesSetShort(stream, cursor, data.activity);
			cursor += 2;
			
			return stream;
		}
		
		@Override
		public String toString()
		{
			StringBuffer sb = new StringBuffer();
			sb.append("[SW]: ");
			sb.append(time.toString());
			sb.append(" elapse(0.1s):");
			sb.append(elapse);
			sb.append(" step:");
			sb.append(data.steps);
			sb.append(" distance(10m):");
			sb.append(data.distance);
			sb.append(" calories:");
			sb.append(data.calories);
			sb.append(" floors:");
			sb.append(data.floors);
			
			return sb.toString();
		}
	}
	
	/**
	 * Same 17-byte layout as FlashItemOneday under its own tag; it also forms the last 17 bytes of
	 * a sync-info frame.
	 */
	public static class FlashItemUpload extends FlashStream
	{
		public FlashCommTime time = new FlashCommTime();
		public FlashCommData data = new FlashCommData();
		
		public FlashItemUpload()
		{
			super(FLASH_ITEM_UPLOAD);
		}
		
		@Override
		public byte[] toBytes()
		{
			byte[] stream = new byte[FI_UPLOAD_LEN];
			
			int cursor = 0;
			stream[cursor++] = type;
			byte[] timeBytes = time.toBytes();
			System.arraycopy(timeBytes, 0, stream, cursor, timeBytes.length);
			cursor += timeBytes.length;
			
			bytesSetInt(stream, cursor, data.steps);
			cursor += 4;
			bytesSetShort(stream, cursor, data.distance);
			cursor += 2;
			bytesSetShort(stream, cursor, data.calories);
			cursor += 2;
			bytesSetShort(stream, cursor, data.floors);
			cursor += 2;
			bytesSetShort(stream, cursor, data.activity);
			cursor += 2;
			
			return stream;
		}
		
		@Override
		public String toString()
		{
			StringBuffer sb = new StringBuffer();
			sb.append("[UPLOAD]: ");
			sb.append(time.toString());
			sb.append(" step:");
			sb.append(data.steps);
			sb.append(" distance(10m):");
			sb.append(data.distance);
			sb.append(" calories:");
			sb.append(data.calories);
			sb.append(" floors:");
			sb.append(data.floors);
			
			return sb.toString();
		}
	}
	
	//====================================================================================================
	/*
	 * Data Body Time
	 */
	//====================================================================================================
	public static class DataTime implements IdoStream
	{
		//Head
		public DataHead head;
		
		//Body
		public short year;
		public byte mon;
		public byte mday;
		public byte wday;
		
		public byte hour;
		public byte min;
		public byte sec;
		
		/**
		 * Only the head object is created here; createSyncTimeRequest fills in version, cmd,
		 * subCmd and flag.
		 */
		public DataTime()
		{
			head = new DataHead();
		}
		
		@Override
		public byte[] toBytes()
		{
			//byte buffer
			byte[] stream = new byte[DATA_TIME_SIZE];
			short cursor = 0;
			
			//write head
			head.bodyLength = DATA_TIME_SIZE - DATA_HEAD_SIZE;
			// bodyLength is 14 - 6 = 8: a 2-byte year followed by six single bytes.
			System.arraycopy(head.toBytes(), 0, stream, cursor, DATA_HEAD_SIZE);
			cursor += DATA_HEAD_SIZE;
			
			//write body
			{
				// Year is written as its full value as a little-endian short, not as an offset.
				bytesSetShort(stream, cursor, year);
				cursor += 2;
				stream[cursor++] = mon;
				stream[cursor++] = mday;
				stream[cursor++] = wday;
				stream[cursor++] = hour;
				stream[cursor++] = min;
				stream[cursor++] = sec;
			}
			
			if(cursor != DATA_TIME_SIZE)
			{
				stream = null;
			}
			
			return stream;
		}
	}

	//====================================================================================================
	/*
	 * Upgrade Data Head
	 */
	//====================================================================================================
	public static class UpgradeHead implements IdoStream
	{
		public byte softwareVersion;
		public byte cmd;
		public byte subCmd;
		public byte flag;
		public short bodyLength;
		
		/**
		 * Upgrade heads add page_num and sub_page_num at offsets 6-7 and crc_num at offsets 8-9,
		 * which brings the head to 10 bytes.
		 */
		public byte page_num;
		public byte sub_page_num;
		public short crc_num;
		
		@Override
		public byte[] toBytes()
		{
			byte[] stream = new byte[UPGRADE_HEAD_SIZE];
			
			int cursor = 0;
			stream[cursor++] = softwareVersion;
			stream[cursor++] = cmd;
			stream[cursor++] = subCmd;
			stream[cursor++] = flag;
			bytesSetShort(stream, cursor, bodyLength);
			cursor += 2;
			stream[cursor++] = page_num;
			stream[cursor++] = sub_page_num;
			bytesSetShort(stream, cursor, crc_num);
			cursor += 2;
			
			return stream;
		}
	}
	
	public static class UpgradeTime implements IdoStream
	{
		//Head
		public UpgradeHead head;
		
		//Body
		public short year;
		public byte mon;
		public byte mday;
		public byte wday;
		
		public byte hour;
		public byte min;
		public byte sec;
		
		public UpgradeTime()
		{
			head = new UpgradeHead();
		}
		
		@Override
		public byte[] toBytes()
		{
			//byte buffer
			byte[] stream = new byte[UPGRADE_TIME_SIZE];
			short cursor = 0;
			
			//write head
			head.bodyLength = UPGRADE_TIME_SIZE - DATA_HEAD_SIZE;
			// bodyLength was set to 18 - 6 = 12, counting every byte after the first six, the four
			// extra head bytes included; createUpgradePack counts the same way.
			System.arraycopy(head.toBytes(), 0, stream, cursor, UPGRADE_HEAD_SIZE);
			cursor += UPGRADE_HEAD_SIZE;
			
			//write body
			{
				bytesSetShort(stream, cursor, year);
				cursor += 2;
				stream[cursor++] = mon;
				stream[cursor++] = mday;
				stream[cursor++] = wday;
				stream[cursor++] = hour;
				stream[cursor++] = min;
				stream[cursor++] = sec;
			}
			
			if(cursor != UPGRADE_TIME_SIZE)
			{
				stream = null;
			}
			
			return stream;
		}
	}
	
	
	//====================================================================================================
	/*
	 * Upgrade Data Ack
	 */
	//====================================================================================================
	static public class UpgradeAck
	{
		/**
		 * Parsed by createUpgradeAck from an 11-byte frame: the 10-byte upgrade head followed by
		 * one ack byte.
		 */
		public UpgradeHead head;
		public byte ack;
	}
	
	
	//====================================================================================================
	/*
	 * Method
	 */
	//====================================================================================================
	static public DataHead createDataHead(byte[] stream)
	{
		DataHead head = null;
		// Returns null for a null stream or one shorter than 6 bytes; longer streams are accepted
		// and only their first 6 bytes are read.
		if(stream != null && stream.length >= DATA_HEAD_SIZE)
		{
			head = new DataHead();
			
			int cursor = 0;
			head.softwareVersion = stream[cursor++];
			head.cmd = stream[cursor++];
			head.subCmd = stream[cursor++];
			head.flag = stream[cursor++];
			head.bodyLength = byte2Short(stream, cursor);
			cursor += 2;
		}
		
		return head;
	}
	
	static public DataSyncInfo createDataSyncInfo(byte[] stream)
	{
		DataSyncInfo syncInfo = null;
		// Accepts only an exact 57-byte frame; any other length returns null.
		if(stream != null && stream.length == DATA_SYNC_INFO_SIZE)
		{
			syncInfo = new DataSyncInfo();
			
			// Replaces the head and upload objects created by the DataSyncInfo constructor with
			// ones parsed from the stream.
			syncInfo.head = createDataHead(stream);
			int cursor = DATA_HEAD_SIZE;
			syncInfo.deviceType = stream[cursor++];
			syncInfo.hasOnset = stream[cursor++];
			syncInfo.idUser = byte2Int(stream, cursor);
			cursor += 4;
			syncInfo.idIdo2 = byte2Int(stream, cursor);
			cursor += 4;
			for(int i = 0; i < syncInfo.szIdo2.length; i++)
			{
				syncInfo.szIdo2[i] = byte2Short(stream, cursor);
				cursor += 2;
			}
			syncInfo.sdVersion = byte2Int(stream, cursor);
			cursor += 4;
			syncInfo.needUpgrade = stream[cursor++];
			syncInfo.needCfg = stream[cursor++];
			syncInfo.power = stream[cursor++];
			syncInfo.zeroFilling = stream[cursor++];
			// The upload record starts at offset 40; its tag byte is stepped over, and the
			// record's type field comes from its constructor.
			syncInfo.upload = createFlashItemUpload(stream, cursor);
		}
		
		return syncInfo;
	}
	
	/**
	 * Appends each complete flash record after the 6-byte head to list, in stream order. It
	 * returns true only when the records end exactly at the stream's end; records parsed before a
	 * stop stay in the list, and a null stream throws NullPointerException.
	 */
	static public boolean add2PHDList(ArrayList<FlashStream> list, byte[] stream)
	{
		boolean bComplete = false;
		// The head bytes are skipped without being read; parsing starts at the first record tag.
		int cursor = DATA_HEAD_SIZE;
		
		while(true)
		{
			// Reaching the end exactly means every byte was consumed, e.g. a 34-byte stream
			// holding a piece then a oneday moves cursor 6 → 17 → 34. A bare 6-byte head also
			// returns true with nothing added.
			if(cursor == stream.length)
			{
				bComplete = true;
				break;
			}
			
			// Cursor only moves past a length check, so this case arises only when the stream is
			// shorter than the 6-byte head.
			if(cursor >= stream.length)
			{
				break;
			}
			
			byte type = stream[cursor];
			switch(type)
			{
				case FLASH_ITEM_PIECE:
					// A record is parsed only if all of its bytes are present; a truncated record
					// at the tail falls to the loop's final break, so the method returns false.
					if((cursor + FI_PIECE_LEN) <= stream.length)
					{
						FlashItemPiece item = createFlashItemPiece(stream, cursor);
						cursor += FI_PIECE_LEN;
						list.add(item);
						// continue restarts the while loop; the break statements inside the switch
						// leave only the switch and reach the loop-ending break below.
						continue;
					}
					break;
				
				case FLASH_ITEM_ONEDAY:
					if((cursor + FI_ONEDAY_LEN) <= stream.length)
					{
						FlashItemOneday item = createFlashItemOneday(stream, cursor);
						cursor += FI_ONEDAY_LEN;
						list.add(item);
						continue;
					}
					break;
					
				case FLASH_ITEM_SW:
					if((cursor + FI_SW_LEN) <= stream.length)
					{
						FlashItemSW item = createFlashItemSW(stream, cursor);
						cursor += FI_SW_LEN;
						list.add(item);
						continue;
					}
					break;
				
				case FLASH_ITEM_UPLOAD:
					if((cursor + FI_UPLOAD_LEN) <= stream.length)
					{
						FlashItemUpload item = createFlashItemUpload(stream, cursor);
						cursor += FI_UPLOAD_LEN;
						list.add(item);
						continue;
					}
					break;
				
				// Any unknown tag stops the walk with false, because record lengths are known only
				// from the tag.
				default:
					break;
			}
			
			// Reached for an unknown tag or a truncated record; leaves the loop with bComplete
			// still false.
			break;
		}
		
		return bComplete;
	}
	
	static private FlashItemPiece createFlashItemPiece(byte[] stream, int cursor)
	{
		FlashItemPiece fi = new FlashItemPiece();
		
		// The cursor passed in points at the tag byte; this step skips the tag, and the type field
		// is set by the constructor.
		cursor++;
		fi.time = creatFlashCommTime(stream, cursor);
		cursor += 4;
		int stepDat = byte2Int(stream, cursor);
		cursor += 4;
		// Reverses the packing in FlashItemPiece.toBytes: 42229860 decodes to steps 100, distance
		// 70 and calories 5, and the unsigned shift keeps the sign bit from spreading into
		// calories.
		fi.steps = (short) (stepDat & 0xFFF);
		fi.distance = (short) ((stepDat >>> 12) & 0x7FF);
		fi.calories = (short) ((stepDat >>> 23) & 0x1FF);
		
		short actFloorDat = byte2Short(stream, cursor);
		cursor += 2;
		fi.floors = (short) (actFloorDat & 0x3F);
		// actFloorDat is sign-extended when shifted, but the 0x3FF mask keeps only original bits
		// 6-15, so activity stays within 0-1023.
		fi.activity = (short) ((actFloorDat >>> 6) & 0x3FF);
		
		return fi;
	}
	
	static private FlashItemOneday createFlashItemOneday(byte[] stream, int cursor)
	{
		FlashItemOneday fi = new FlashItemOneday();
		
		cursor++;
		// Time is read from offsets 1-4 of the record, and the 12 data bytes from offsets 5-16.
		fi.time = creatFlashCommTime(stream, cursor);
		cursor += 4;
		fi.data = createFlashCommData(stream, cursor);
		cursor += 12;
		
		return fi;
	}
	
	static private FlashItemSW createFlashItemSW(byte[] stream, int cursor)
	{
		FlashItemSW fi = new FlashItemSW();
		
		cursor++;
		// Elapse precedes the time in SW records, so time is read at offsets 5-8 and data at 9-20.
		fi.elapse = byte2Int(stream, cursor);
		cursor += 4;
		fi.time = creatFlashCommTime(stream, cursor);
		cursor += 4;
		fi.data = createFlashCommData(stream, cursor);
		cursor += 12;
		
		return fi;
	}
	
	static private FlashItemUpload createFlashItemUpload(byte[] stream, int cursor)
	{
		FlashItemUpload fi = new FlashItemUpload();
		
		cursor++;
		fi.time = creatFlashCommTime(stream, cursor);
		cursor += 4;
		fi.data = createFlashCommData(stream, cursor);
		cursor += 12;
		
		return fi;
	}
	
	static private FlashCommData createFlashCommData(byte[] stream, int cursor)
	{
		FlashCommData data = new FlashCommData();
		
		// Reads the 12 bytes in the order FlashCommData is written: an int at +0, then shorts at
		// +4, +6, +8 and +10.
		data.steps = byte2Int(stream, cursor);
		cursor += 4;
		data.distance = byte2Short(stream, cursor);
		cursor += 2;
		data.calories = byte2Short(stream, cursor);
		cursor += 2;
		data.floors = byte2Short(stream, cursor);
		cursor += 2;
		data.activity = byte2Short(stream, cursor);
		cursor += 2;
		
		return data;
	}
	
	static private FlashCommTime creatFlashCommTime(byte[] stream, int cursor)
	{
		FlashCommTime time = new FlashCommTime();
		
		int dat = byte2Int(stream, cursor);
		
		// Uses the same masks and shifts as FlashCommTime.toBytes, so a packed word round-trips
		// exactly.
		time.year  = (short) (dat & 0x3F);
		time.mon   = (short) ((dat >>> 6) & 0xF);
		time.mday  = (short) ((dat >>> 10) & 0x1F);
		time.hour  = (short) ((dat >>> 15) & 0x1F);
		time.min   = (short) ((dat >>> 20) & 0x3F);
		time.sec   = (short) ((dat >>> 26) & 0x3F);
		
		return time;
	}
	
	//====================================================================================================
	/*
	 * Method -> Private
	 */
	//====================================================================================================
	private static void bytesSetInt(byte[] stream, int cursor, int src)
	{
		// Writes least significant byte first: 0x12345678 becomes 78 56 34 12 at cursor through
		// cursor+3.
		stream[cursor++] = (byte) ((src >>> 0) & 0xFF);
		stream[cursor++] = (byte) ((src >>> 8) & 0xFF);
		stream[cursor++] = (byte) ((src >>> 16) & 0xFF);
		stream[cursor++] = (byte) ((src >>> 24) & 0xFF);
	}
	
	private static void bytesSetShort(byte[] stream, int cursor, short src)
	{
		// Little-endian, the same as bytesSetInt: 88 becomes 0x58, 0x00.
		stream[cursor++] = (byte) ((src >>> 0) & 0xFF);
		stream[cursor++] = (byte) ((src >>> 8) & 0xFF);
	}
	
	private static short byte2Short(byte[] stream, int cursor)
	{
		int offset = 0;
		// Masking with 0xFF stops each byte from sign-extending; bytes FF 7F give 0x7FFF = 32767,
		// while unmasked 0xFF would set every high bit. Bytes FF FF still give -1 through the
		// final cast.
		int Low = (stream[cursor + offset++] & 0xFF) << 0;
		int High = (stream[cursor + offset] & 0xFF) << 8;
		
		return (short) (Low | High);
	}
	
	private static int byte2Int(byte[] stream, int cursor)
	{
		int offset = 0;
		// Little-endian reverse of bytesSetInt; bytes 78 56 34 12 give 0x12345678.
		int First = (stream[cursor + offset++] & 0xFF) << 0;
		int Second = (stream[cursor + offset++] & 0xFF) << 8;
		int Third = (stream[cursor + offset++] & 0xFF) << 16;
		int Forth = (stream[cursor + offset] & 0xFF) << 24;
		
		return (First | Second | Third | Forth);
	}
	
	public static short crc(byte[] data, int begin, int end) 
	{
		// Seeded with 0xFFFF, so an empty range (begin == end) returns (short)0xFFFF, which is -1.
		short crc = CRCSEED;
	    for(int i = begin; i < end; i++)
	    {
	    	// Swaps the two bytes of crc; since crc >>> 8 sign-extends a negative short first, the
	    	// 0xFF mask is what keeps only the former high byte.
	    	crc = (short)(crc << 8 | (crc >>> 8) & (short)0xFF);
	    	// XORs in the data byte as an unsigned 0-255 value; precedence applies the mask before
	    	// the XOR.
	    	crc = (short)((crc ^ data[i] & (short)0xFF));
	    	// Each mixing step is cast back to short, so bits shifted above bit 15 are dropped
	    	// between steps.
	    	crc = (short)(crc ^ (crc & (short)0xFF) >> 4 & (short)0xFF);
	    	crc = (short)(crc ^ crc << 12);
	    	crc = (short)(crc ^ (crc & (short)0xFF) << 5);
	    }
	    
	    return crc;
	}
	
	
	//====================================================================================================
	/*
	 * Method -> Public -> Sync
	 */
	//====================================================================================================
	static public byte[] createSyncTimeRequest() 
	{
		// Builds a 14-byte frame with cmd 3, subCmd 0 and the current time.
		DataTime dataTime = new DataTime();
		dataTime.head.softwareVersion = APP_SOFTWARE_VERSION;
		dataTime.head.cmd = 3;
		dataTime.head.subCmd = 0;
		dataTime.head.flag = (byte)(Ido2Protocol.IDO2_FLAG_REQUEST | Ido2Protocol.IDO2_FLAG_ACQACK);
		
		Calendar c = Calendar.getInstance();
		// The Calendar is switched to UTC, so the fields read below are UTC values, not local
		// time.
		c.setTimeZone(TimeZone.getTimeZone("UTC"));
		dataTime.year = (short) c.get(Calendar.YEAR);
		// Calendar months are 0-based, so the +1 sends 1-12.
		dataTime.mon = (byte) (c.get(Calendar.MONTH) + 1);
		dataTime.mday = (byte) c.get(Calendar.DAY_OF_MONTH);
		// DAY_OF_WEEK runs from Sunday = 1 to Saturday = 7, so wday goes out as 0 for Sunday
		// through 6 for Saturday.
		dataTime.wday = (byte) (c.get(Calendar.DAY_OF_WEEK) - 1);
		dataTime.hour = (byte) c.get(Calendar.HOUR_OF_DAY);
		dataTime.min = (byte) c.get(Calendar.MINUTE);
		dataTime.sec = (byte) c.get(Calendar.SECOND);
		
		return dataTime.toBytes();
	}
	
	static public byte[] createPHDRequest()
	{
		// Sends a bare 6-byte head with cmd 0, subCmd 0 and no body.
		DataHead head = new DataHead();
		head.softwareVersion = APP_SOFTWARE_VERSION;
		head.cmd = 0;
		head.subCmd = 0;
		head.flag = (byte)(Ido2Protocol.IDO2_FLAG_REQUEST | Ido2Protocol.IDO2_FLAG_ACQACK);
		head.bodyLength = 0;
		
		return head.toBytes();
	}
	
	static public byte[] createUpgradeJumpRequest()
	{
		// Sends a bare 6-byte head with cmd 4, subCmd 0, the same cmd used by the upgrade time and
		// pack frames.
		DataHead head = new DataHead();
		head.softwareVersion = APP_SOFTWARE_VERSION;
		head.cmd = 4;
		head.subCmd = 0;
		head.flag = (byte)(Ido2Protocol.IDO2_FLAG_REQUEST | Ido2Protocol.IDO2_FLAG_ACQACK);
		head.bodyLength = 0;
		return head.toBytes();
	}
	
	static public byte[] createPHDFinishRequest(boolean recvOk)
	{
		Log.i(Ido2ProtocolData.class.getSimpleName(), "createPHDFinishRequest 回应计步器 上传recvOk="+recvOk);
		// Sends a 7-byte frame: a cmd 0, subCmd 1 head flagged only as a response, plus one status
		// byte.
		DataHead head = new DataHead();
		head.softwareVersion = APP_SOFTWARE_VERSION;
		head.cmd = 0;
		head.subCmd = 1;
		head.flag = Ido2Protocol.IDO2_FLAG_RESPONSE;
		head.bodyLength = 1;
		
		byte[] headStream = head.toBytes();
		byte[] stream = new byte[DATA_HEAD_SIZE + 1];
		System.arraycopy(headStream, 0, stream, 0, DATA_HEAD_SIZE);
		
		//0 when the upload was received, 1 otherwise
		stream[DATA_HEAD_SIZE] = (byte)(recvOk ? 0 : 1);
		System.out.println("=2=" + stream[DATA_HEAD_SIZE]);
		
		return stream;
	}
	
	static public byte[] createCloseRequest()
	{
		// Sends a bare head with cmd 5; unlike most requests its flag leaves out IDO2_FLAG_ACQACK.
		DataHead head = new DataHead();
		head.softwareVersion = APP_SOFTWARE_VERSION;
		head.cmd = 5;
		head.subCmd = 0;
		head.flag = (byte)Ido2Protocol.IDO2_FLAG_REQUEST;
		head.bodyLength = 0;
		
		return head.toBytes();
	}
	
	//====================================================================================================
	/*
	 * Method -> Public -> Bind
	 */
	//====================================================================================================
	static public byte[] createAutoBindRequest()
	{
		// Sends a bare head with cmd 1; this version uses subCmd 1, while createBindRequest uses
		// subCmd 0, and both carry only the request flag.
		DataHead head = new DataHead();
		head.softwareVersion = APP_SOFTWARE_VERSION;
		head.cmd = 1;
		head.subCmd = 1;
		head.flag = (byte)(Ido2Protocol.IDO2_FLAG_REQUEST);
		head.bodyLength = 0;
		
		return head.toBytes();
	}
	
	static public byte[] createConnRequest()
	{
		DataHead head = new DataHead();
		head.softwareVersion = APP_SOFTWARE_VERSION;
		// -56 goes out on the wire as the byte 0xC8.
		head.cmd = (byte)-56;
		head.subCmd = 0;
		head.flag = (byte)(Ido2Protocol.IDO2_FLAG_REQUEST);
		head.bodyLength = 0;
		
		return head.toBytes();
	}

	static public byte[] createBindRequest()
	{
		DataHead head = new DataHead();
		head.softwareVersion = APP_SOFTWARE_VERSION;
		head.cmd = 1;
		head.subCmd = 0;
		head.flag = (byte)Ido2Protocol.IDO2_FLAG_REQUEST;
		head.bodyLength = 0;
		
		return head.toBytes();
	}
	
	//====================================================================================================
	/*
	 * Method -> Public -> Upgrade
	 */
	//====================================================================================================
	static public byte[] createUpgradeSyncTimeRequest()
	{
		// Builds an 18-byte frame with cmd 4 and subCmd 1; page_num, sub_page_num and crc_num stay
		// zero.
		UpgradeTime upgradeTime = new UpgradeTime();
		upgradeTime.head.softwareVersion = APP_SOFTWARE_VERSION;
		upgradeTime.head.cmd = 4;
		upgradeTime.head.subCmd = 1;
		upgradeTime.head.flag = (byte)(Ido2Protocol.IDO2_FLAG_REQUEST | Ido2Protocol.IDO2_FLAG_ACQACK);
		
		Calendar c = Calendar.getInstance();
		c.setTimeZone(TimeZone.getTimeZone("UTC"));
		upgradeTime.year = (short) c.get(Calendar.YEAR);
		upgradeTime.mon = (byte) (c.get(Calendar.MONTH) + 1);
		upgradeTime.mday = (byte) c.get(Calendar.DAY_OF_MONTH);
		upgradeTime.wday = (byte) (c.get(Calendar.DAY_OF_WEEK) - 1);
		upgradeTime.hour = (byte) c.get(Calendar.HOUR_OF_DAY);
		upgradeTime.min = (byte) c.get(Calendar.MINUTE);
		upgradeTime.sec = (byte) c.get(Calendar.SECOND);
		
		return upgradeTime.toBytes();
	}
	
	static public UpgradeHead createUpgradeHead(byte[] stream)
	{
		UpgradeHead head = null;
		// Returns null for a null stream or one shorter than 10 bytes; longer streams are accepted
		// and their extra bytes ignored.
		if(stream != null && stream.length >= UPGRADE_HEAD_SIZE)
		{
			head = new UpgradeHead();
			
			int cursor = 0;
			head.softwareVersion = stream[cursor++];
			head.cmd = stream[cursor++];
			head.subCmd = stream[cursor++];
			head.flag = stream[cursor++];
			head.bodyLength = byte2Short(stream, cursor);
			cursor += 2;
			head.page_num = stream[cursor++];
			head.sub_page_num = stream[cursor++];
			head.crc_num = byte2Short(stream, cursor);
			cursor += 2;
		}
		
		return head;
	}
	
	static public UpgradeAck createUpgradeAck(byte[] stream)
	{
		UpgradeAck UpgradeInfo = null;
		// Accepts only an exact 11-byte frame: the head from offsets 0-9 and ack at offset 10.
		if(stream != null && stream.length == UPGRADE_ACK_SIZE)
		{
			UpgradeInfo = new UpgradeAck();
			UpgradeInfo.head = createUpgradeHead(stream);
			int cursor = UPGRADE_HEAD_SIZE;
			UpgradeInfo.ack = stream[cursor++];
		}
		
		return UpgradeInfo;
	}
	
	/**
	 * Wraps one chunk of upgrade data behind a 10-byte upgrade head; pack must not be null, since
	 * its length and CRC are read right away.
	 */
	static public byte[] createUpgradePack(byte page_num, byte sub_page_num, byte request_ack, byte[] pack)
	{
		UpgradeHead head = new UpgradeHead();
		head.softwareVersion = APP_SOFTWARE_VERSION;
		head.cmd = 4;
		head.subCmd = 2;
		// The flag byte is taken as given from the caller rather than built from the protocol flag
		// constants.
		head.flag = request_ack;
		// Counts every byte after the first six: for a 128-byte pack this is 10 + 128 - 6 = 132,
		// and the whole frame is 138 bytes.
		head.bodyLength = (short) (UPGRADE_HEAD_SIZE + pack.length - DATA_HEAD_SIZE);
		head.page_num = page_num;
		head.sub_page_num = sub_page_num;
		// The CRC covers only the pack bytes, not the head, and travels in the head at offsets
		// 8-9.
		head.crc_num = crc(pack, 0, pack.length);
		
		byte[] stream = new byte[UPGRADE_HEAD_SIZE + pack.length];
		byte[] headStream = head.toBytes();
		int cursor = 0;
		System.arraycopy(headStream, 0, stream, cursor, headStream.length);
		cursor += headStream.length;
		System.arraycopy(pack, 0, stream, cursor, pack.length);
		cursor += pack.length;
		
		return stream;
	}
	
	//====================================================================================================
	/*
	 * Goal / Cfg / Clues Override
	 */
	//====================================================================================================
	static public class DataCluesBytes implements IdoStream {
		/**
		 * The no-arg constructor leaves head and body null, so setBytes must run before toBytes or
		 * toBytes throws NullPointerException.
		 */
		public DataHead head;
		public byte[]  body;
		
		public DataCluesBytes() {
		}

		/**
		 * Copies the given bytes into a new array, so later changes to svrClues do not reach body;
		 * a null argument throws NullPointerException.
		 */
		public void setBytes( byte[] svrClues ) {

			body = new byte[svrClues.length];
			System.arraycopy(svrClues, 0, body, 0, svrClues.length);
			
			head = new DataHead();
			head.softwareVersion = APP_SOFTWARE_VERSION;
			head.cmd = 2;
			head.subCmd = 1;
			head.flag = (byte)(Ido2Protocol.IDO2_FLAG_REQUEST|Ido2Protocol.IDO2_FLAG_ACQACK);
			// Fixed at 196 whatever the body's length: toBytes always builds a 202-byte frame, a
			// shorter body leaves the tail zero, and a body over 196 bytes makes System.arraycopy
			// throw.
			head.bodyLength = (short) (DATA_CLUES_SIZE - DATA_HEAD_SIZE);
		}
		
		public DataCluesBytes(byte[] svrClues) {
			setBytes(svrClues);
		}
		
		/**
		 * Checks only body; after the no-arg constructor both fields are null, so this returns
		 * true.
		 */
		public boolean isEmpty() {
			return (null == body || body.length == 0);
		}

		@Override
		public byte[] toBytes() {
			byte[] stream = new byte[head.bodyLength + DATA_HEAD_SIZE];
			byte[] headBytes = head.toBytes();
			System.arraycopy(headBytes, 0, stream, 0, DATA_HEAD_SIZE);
			
			short offset = DATA_HEAD_SIZE;
			// The body is copied as is right after the head; no CRC is computed here, so the bytes
			// must already be in the form the frame expects.
			System.arraycopy(body, 0, stream, offset, body.length);
			
			return stream;
		}
	}
	
	/**
	 * Sends caller-supplied bytes as a cmd 2, subCmd 0 frame; the no-arg constructor leaves head
	 * null until setBytes runs.
	 */
	static public class DataCfgBytes implements IdoStream {
		public DataHead head;
		public byte[]  body;
		
		public DataCfgBytes() {
		}

		public void setBytes( byte[] svrCfg ) {
			body = new byte[svrCfg.length];
			System.arraycopy(svrCfg, 0, body, 0, svrCfg.length);
			
			head = new DataHead();
			head.softwareVersion = APP_SOFTWARE_VERSION;
			head.cmd = 2;
			head.subCmd = 0;
			head.flag = (byte)(Ido2Protocol.IDO2_FLAG_REQUEST|Ido2Protocol.IDO2_FLAG_ACQACK);
			// Unlike DataCluesBytes, the length follows the body: an 88-byte body gives bodyLength
			// 88 and a 94-byte frame, the same size as DataCfg.
			head.bodyLength = (short) body.length;
		}
		
		public DataCfgBytes(byte[] svrCfg) {
			setBytes(svrCfg);
		}
		
		public boolean isEmpty() {
			// Reports empty before setBytes has run and also for a zero-length body, so callers
			// can test before calling toBytes.
			return (null == head || null == body || body.length == 0);
		}

		@Override
		public byte[] toBytes() {
			byte[] stream = new byte[head.bodyLength + DATA_HEAD_SIZE];
			byte[] headBytes = head.toBytes();
			System.arraycopy(headBytes, 0, stream, 0, DATA_HEAD_SIZE);
			
			short offset = DATA_HEAD_SIZE;
			System.arraycopy(body, 0, stream, offset, body.length);
			
			return stream;
		}
	}
	
	/**
	 * Same as DataCfgBytes but with subCmd 2, so a 36-byte body matches the 42-byte size of a
	 * DataGoal frame.
	 */
	static public class DataGoalBytes implements IdoStream {
		public DataHead head;
		public byte[]  body;
		
		public DataGoalBytes() {
		}

		public void setBytes( byte[] svrGoal ) {
			body = new byte[svrGoal.length];
			System.arraycopy(svrGoal, 0, body, 0, svrGoal.length);
			
			head = new DataHead();
			head.softwareVersion = APP_SOFTWARE_VERSION;
			head.cmd = 2;
			head.subCmd = 2;
			head.flag = (byte)(Ido2Protocol.IDO2_FLAG_REQUEST|Ido2Protocol.IDO2_FLAG_ACQACK);
			// bodyLength tracks the copied body, so toBytes allocates exactly 6 + body.length
			// bytes.
			head.bodyLength = (short) body.length;
		}
		
		public DataGoalBytes(byte[] svrGoal) {
			setBytes(svrGoal);
		}
		
		public boolean isEmpty() {
			return (null == head || null == body || body.length == 0);
		}

		@Override
		public byte[] toBytes() {
			byte[] stream = new byte[head.bodyLength + DATA_HEAD_SIZE];
			byte[] headBytes = head.toBytes();
			System.arraycopy(headBytes, 0, stream, 0, DATA_HEAD_SIZE);
			
			short offset = DATA_HEAD_SIZE;
			System.arraycopy(body, 0, stream, offset, body.length);
			
			return stream;
		}
	}
	
	
	//====================================================================================================
	/*
	 * TEST
	 */
	//====================================================================================================
	static public byte[] str2Bytes(String str)
	{
		//LowerCase
		str = str.toLowerCase();
		
		//init container
		final int len = str.length() / 2;
		// Integer division drops an odd trailing character, so "abc" yields one byte and an empty
		// string yields an empty array.
		byte[] data = new byte[len];
		
		//change data
		for(int i = 0; i < len; i++)
		{
			// Each pair of characters is parsed as base-16 and cast to byte, so "0aFF" becomes
			// {0x0A, (byte)0xFF}; a non-hex pair throws NumberFormatException.
			data[i] = (byte) Integer.parseInt(str.substring(i*2, i*2 +2), 16);
		}
		
		return data;
	}
}
