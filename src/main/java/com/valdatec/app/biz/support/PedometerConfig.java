package com.valdatec.app.biz.support;

import java.util.Locale;

/**
 * Holds the hand mode and twelve display switches. Converts the switches to and from a single
 * integer menu bit mask.
 */
public class PedometerConfig {
    /*
     * 是否是左手模式
     */
    private boolean mIsLeftMode;
    /*
     * 是否显示步数
     */
    private boolean mIsDisplayStep;
    /*
     * 是否显示距离
     */
    private boolean mIsDisplayDistance;
    /*
     * 是否显示Goup
     */
    private boolean mIsDisplayGoup;
    /*
     * 是否显示热量
     */
    private boolean mIsDisplayCalorie;
    /*
     * 是否显示温度
     */
    private boolean mIsDisplayTemperature;
    /*
     * 是否显示高度
     */
    private boolean mIsDisplayHeight;
    /*
     * 是否显示SN号
     */
    private boolean mIsDisplaySN;
    /*
     * 是否显示日期
     */
    private boolean mIsDisplayDate;
    /*
     * 是否显示时间
     */
    private boolean mIsDisplayTime;
    /*
     * 是否显示秒表
     */
    private boolean mIsDisplayStopwatch;
    /*
     * 是否显示提示
     */
    private boolean mIsDisplayClue;
    /*
     * 是否显示速度
     */
    private boolean mIsDisplaySpeed;

    /**
     * @param iHandMode 1 为左手模式
     * @param iMenu 菜单位掩码
     */
    public PedometerConfig(int iHandMode, int iMenu) {
        // Any hand mode other than 1 leaves left mode false.
        if (iHandMode == 1) {
            mIsLeftMode = true;
        }

        initMenu(iMenu);
    }

    /**
     * 将菜单位掩码（低位为步数，高位为速度）解析为各显示开关
     * @param iMenu
     */
    public void initMenu(int iMenu) {
        // Math.abs drops the sign, so -5 is read as 5. A mask of 2^19 or more gives 20 or more
        // binary digits. Read as decimal, that exceeds the long range, and Long.parseLong throws
        // NumberFormatException.
        String strBinaryMenu = Integer.toBinaryString(Math.abs(iMenu));
        // The binary digits are reparsed as a decimal number only so %012d can left-pad them to
        // twelve characters. For example, 5 becomes "101" and then "000000000101". A mask of 4096
        // or more gives more than twelve characters, so the fixed indices below pick different
        // bits.
        char[] menu = String.format(Locale.US, "%012d", Long.parseLong(strBinaryMenu)).toCharArray();

        // Index 11 is the last character, the lowest bit, and index 0 is bit 11. With mask 5, only
        // step and goup are shown.
        mIsDisplayStep = isDisplay(menu[11]);
        mIsDisplayDistance = isDisplay(menu[10]);
        mIsDisplayGoup = isDisplay(menu[9]);
        mIsDisplayCalorie = isDisplay(menu[8]);
        mIsDisplayTemperature = isDisplay(menu[7]);
        mIsDisplayHeight = isDisplay(menu[6]);
        mIsDisplaySN = isDisplay(menu[5]);
        mIsDisplayDate = isDisplay(menu[4]);
        mIsDisplayTime = isDisplay(menu[3]);
        mIsDisplayStopwatch = isDisplay(menu[2]);
        mIsDisplayClue = isDisplay(menu[1]);
        mIsDisplaySpeed = isDisplay(menu[0]);
    }

    /**
     * Appends the switches in the reverse of initMenu's index order, highest bit first. Any mask
     * from 0 to 4095 read by initMenu therefore comes back unchanged. Step and goup alone give 5,
     * and all twelve give 4095, the largest possible result. A negative mask comes back as its
     * absolute value.
     */
    public int toMenu() {
        StringBuffer sbMemu = new StringBuffer();
        sbMemu.append(toChar(mIsDisplaySpeed));
        sbMemu.append(toChar(mIsDisplayClue));
        sbMemu.append(toChar(mIsDisplayStopwatch));
        sbMemu.append(toChar(mIsDisplayTime));
        sbMemu.append(toChar(mIsDisplayDate));
        sbMemu.append(toChar(mIsDisplaySN));
        sbMemu.append(toChar(mIsDisplayHeight));
        sbMemu.append(toChar(mIsDisplayTemperature));
        sbMemu.append(toChar(mIsDisplayCalorie));
        sbMemu.append(toChar(mIsDisplayGoup));
        sbMemu.append(toChar(mIsDisplayDistance));
        sbMemu.append(toChar(mIsDisplayStep));
        return Integer.valueOf(sbMemu.toString(), 2);
    }

    /**
     * @param isDisplay
     * @return
     */
    private char toChar(boolean isDisplay) {
        if (isDisplay) {
            return '1';
        } else {
            return '0';
        }
    }

    /**
     * @param cMenu
     * @return
     */
    public boolean isDisplay(char cMenu) {
        // Only the character '1' counts as shown; '0' or any other character means hidden.
        if (cMenu == '1') {
            return true;
        }

        return false;
    }

    /**
	 * @return the mIsLeftMode
	 */
    public boolean isLeftMode() {
        return mIsLeftMode;
    }

	/**
	 * @param bIsLeftMode the mIsLeftMode to set
	 */
    public void setLeftMode(boolean bIsLeftMode) {
        this.mIsLeftMode = bIsLeftMode;
    }

	/**
	 * @return the mIsDisplayStep
	 */
    public boolean isDisplayStep() {
        return mIsDisplayStep;
    }

	/**
	 * @param bIsDisplayStep the mIsDisplayStep to set
	 */
    public void setDisplayStep(boolean bIsDisplayStep) {
        this.mIsDisplayStep = bIsDisplayStep;
    }

	/**
	 * @return the mIsDisplayDistance
	 */
    public boolean isDisplayDistance() {
        return mIsDisplayDistance;
    }

	/**
	 * @param bIsDisplayDistance the mIsDisplayDistance to set
	 */
    public void setDisplayDistance(boolean bIsDisplayDistance) {
        this.mIsDisplayDistance = bIsDisplayDistance;
    }

	/**
	 * @return the mIsDisplayGoup
	 */
    public boolean isDisplayGoup() {
        return mIsDisplayGoup;
    }

	/**
	 * @param bIsDisplayGoup the mIsDisplayGoup to set
	 */
    public void setDisplayGoup(boolean bIsDisplayGoup) {
        this.mIsDisplayGoup = bIsDisplayGoup;
    }

	/**
	 * @return the mIsDisplayCalorie
	 */
    public boolean isDisplayCalorie() {
        return mIsDisplayCalorie;
    }

	/**
	 * @param bIsDisplayCalorie the mIsDisplayCalorie to set
	 */
    public void setDisplayCalorie(boolean bIsDisplayCalorie) {
        this.mIsDisplayCalorie = bIsDisplayCalorie;
    }

	/**
	 * @return the mIsDisplayTemperature
	 */
    public boolean isDisplayTemperature() {
        return mIsDisplayTemperature;
    }

	/**
	 * @param bIsDisplayTemperature the mIsDisplayTemperature to set
	 */
    public void setDisplayTemperature(boolean bIsDisplayTemperature) {
        this.mIsDisplayTemperature = bIsDisplayTemperature;
    }

	/**
	 * @return the mIsDisplayHeight
	 */
    public boolean isDisplayHeight() {
        return mIsDisplayHeight;
    }

	/**
	 * @param bIsDisplayHeight the mIsDisplayHeight to set
	 */
    public void setDisplayHeight(boolean bIsDisplayHeight) {
        this.mIsDisplayHeight = bIsDisplayHeight;
    }

	/**
	 * @return the mIsDisplaySN
	 */
    public boolean isDisplaySN() {
        return mIsDisplaySN;
    }

	/**
	 * @param bIsDisplaySN the mIsDisplaySN to set
	 */
    public void setDisplaySN(boolean bIsDisplaySN) {
        this.mIsDisplaySN = bIsDisplaySN;
    }

	/**
	 * @return the mIsDisplayDate
	 */
    public boolean isDisplayDate() {
        return mIsDisplayDate;
    }

	/**
	 * @param bIsDisplayDate the mIsDisplayDate to set
	 */
    public void setDisplayDate(boolean bIsDisplayDate) {
        this.mIsDisplayDate = bIsDisplayDate;
    }

	/**
	 * @return the mIsDisplayTime
	 */
    public boolean isDisplayTime() {
        return mIsDisplayTime;
    }

	/**
	 * @param bIsDisplayTime the mIsDisplayTime to set
	 */
    public void setDisplayTime(boolean bIsDisplayTime) {
        this.mIsDisplayTime = bIsDisplayTime;
    }

	/**
	 * @return the mIsDisplayStopwatch
	 */
    public boolean isDisplayStopwatch() {
        return mIsDisplayStopwatch;
    }

	/**
	 * @param bIsDisplayStopwatch the mIsDisplayStopwatch to set
	 */
    public void setDisplayStopwatch(boolean bIsDisplayStopwatch) {
        this.mIsDisplayStopwatch = bIsDisplayStopwatch;
    }

	/**
	 * @return the mIsDisplayClue
	 */
    public boolean isDisplayClue() {
        return mIsDisplayClue;
    }

	/**
	 * @param bIsDisplayClue the mIsDisplayClue to set
	 */
    public void setDisplayClue(boolean bIsDisplayClue) {
        this.mIsDisplayClue = bIsDisplayClue;
    }

	/**
	 * @return the mIsDisplaySpeed
	 */
    public boolean isDisplaySpeed() {
        return mIsDisplaySpeed;
    }

	/**
	 * @param bIsDisplaySpeed the mIsDisplaySpeed to set
	 */
    public void setDisplaySpeed(boolean bIsDisplaySpeed) {
        this.mIsDisplaySpeed = bIsDisplaySpeed;
    }

}
