/*
 * Gives access to the locally stored pedometer record and classifies a device from its numeric
 * identifier alone. The identifier's range picks the device type, and its second decimal digit
 * picks the colour code.
 */
package com.valdatec.app.biz;

import android.content.Context;

import com.valdatec.app.dao.PedometerInfoDao;
import com.valdatec.app.db.model.PedometerInfoModel;
import com.valdatec.app.exception.ReLoginException;

public class PedometerInfoBiz extends BaseBiz{

	/**
	 * 计歩器类型由设备标识范围决定：
	 * <li>1代表WIFI手环
	 * <li>2代表V2手环
	 */
	public static final int PEDOMETER_WIFI_MAX_ID = 10000000;

	public static final int PEDOMETER_V2_MAX_ID = 30000000;

	/**
	 * 计歩器颜色：设备标识的第二位数字为颜色码
	 */

	public static final int COLOR_GREEN = 0;

	public static final int COLOR_ORANGE = 1;

	public static final int COLOR_BLUE = 2;

	public static final int COLOR_RED = 3;

	public static final int COLOR_WHITE = 4;

	public static final int COLOR_NONE = 5;

	/**
	 * 以下是手表特定的颜色
	 */
	public static final int WATCH_COLOR_GREEN = 0;
	public static final int WATCH_COLOR_ORANGE = 1;
	public static final int WATCH_COLOR_BLUE = 2;
	public static final int WATCH_COLOR_BLACK = 3;
	public static final int WATCH_COLOR_GOLDEN = 4;

	public static final int PEDOMETER_2A_MAX_ID = 40000000;

	public static final int PEDOMETER_WATCH_MAX_ID = 50000000;

	private PedometerInfoDao mPedometerInfoDao;




	public PedometerInfoBiz(Context context) throws ReLoginException {
		super(context);
		mPedometerInfoDao = new PedometerInfoDao(mContext);
	}

	public PedometerInfoModel queryDB(){
		return mPedometerInfoDao.get();
	}
	
	/**
	 * 根据设备标识判断设备类型
	 */
	public static int getType(int iPedometerId){
		// Ranges are half-open: [1, 10000000) gives 1, [10000000, 40000000) gives 2, and
		// [40000000, 50000000) gives 5. Zero, negative and ids of 50000000 or more fall back to 2;
		// for example, 45000000 gives 5.
		int type = 2;
		if (iPedometerId > 0) {
			if (iPedometerId < PEDOMETER_WIFI_MAX_ID) {
				type = 1;
			} else if (iPedometerId < PEDOMETER_V2_MAX_ID) {
				type = 2;
			} else if (iPedometerId < PEDOMETER_2A_MAX_ID) {
				// 2A手环与V2手环同类型
				type = 2;
			} else if (iPedometerId < PEDOMETER_WATCH_MAX_ID) {
				type = 5;
			}
		}
		return type;
	}
	/**
	 * 根据设备标识判断设备颜色
	 */
	public static int getColor(int iPedometerId){
		// Non-positive ids, ids below 10000000 and ids of 50000000 or more keep COLOR_BLUE. For
		// the rest the second digit is parsed; for example, 23000000 becomes "23000000", whose
		// index-1 character '3' gives 3.
		int color =COLOR_BLUE;
		if (iPedometerId > 0) {
			if (iPedometerId >= PEDOMETER_WIFI_MAX_ID) {
				if (iPedometerId < PEDOMETER_2A_MAX_ID) {
					String strId = String.valueOf(iPedometerId);
					color = Integer.parseInt(strId.substring(1, 2));
				} else if(iPedometerId < PEDOMETER_WATCH_MAX_ID){
					String strId = String.valueOf(iPedometerId);
					color = Integer.parseInt(strId.substring(1, 2));
				}
			}
		}
		return color;
	}

}
