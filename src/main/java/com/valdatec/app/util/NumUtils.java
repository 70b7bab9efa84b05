/*
 * Number helpers for display: BigDecimal division rounded half up to a fixed scale, thousands
 * grouping, in-place byte inversion, a battery-level-to-days table, and step-goal percentages
 * converted to circle degrees. All methods are static and stateless; divideThousand delegates to
 * divide.
 */
package com.valdatec.app.util;

import java.math.BigDecimal;
import java.text.DecimalFormat;

/**
 * 封装常用的数字转换工具.
 */
public final class NumUtils {

    private NumUtils() {

    }

    /**
     * 计算相除值，后iScale位数为小数.
     * 
     * @param lDividend 被除数
     * @param lDivider 除数
     * @param iScale 保留小数
     * @return 返回舍入模式为四舍五入
     */
    public static String divide(final long lDividend, final long lDivider,
        final int iScale) {
        // A zero divisor is rejected here, before BigDecimal division.
        if (lDivider == 0) {
            throw new IllegalArgumentException("被除数不能为0");
        }
        BigDecimal bdeDividend = new BigDecimal(lDividend);
        BigDecimal bdeDivider = new BigDecimal(lDivider);
        // Rounds half up at iScale decimals: divide(1235, 1000, 2) is 1.235, which becomes 1.24.
        String strReturn =
            bdeDividend.divide(bdeDivider, iScale, BigDecimal.ROUND_HALF_UP)
                .toString();
        // 结果为0时补齐小数位
        if (bdeDividend.divide(bdeDivider, iScale, BigDecimal.ROUND_HALF_UP)
            .equals(new BigDecimal(0))
            && iScale > 0) {
            StringBuffer sbValue = new StringBuffer();
            sbValue.append("0.");
            for (int i = 0; i < iScale; i++) {
                sbValue.append("0");
            }
            strReturn = sbValue.toString();
        }
        return strReturn;
    }

    /**
     * 计算相除值（千克值），后iScale位数为小数.
     * 
     * @param iNum 整型
     * @param iScale 保留小数
     * @return 返回舍入模式为四舍五入
     */
    public static String divideThousand(final int iNum, final int iScale) {
        // Divides by 1000 with the given scale: 2500 with scale 1 gives 2.5.
        return NumUtils.divide(iNum, 1000, iScale);
    }

    /**
     * 将int型数据转换为千位分隔符号.
     * 
     * @param iNum 数字
     * @return
     */
    public static String formatThousand(final int iNum) {
        // A grouping-only pattern with no decimals: 1234567 formats as 1,234,567, using the
        // default locale's separator.
        DecimalFormat decimalFormat = new DecimalFormat(",###");
        return decimalFormat.format(iNum);
    }

    /**
     * 将字节数组按位取反.
     * 
     * @param btCluesData 征兆数据
     */
    public static void reverseClues(byte[] btCluesData) {

        for (int i = 0; i < btCluesData.length; i++) {
            // Inverts in place: 0x0F becomes 0xF0. Masking with 0xFF keeps the value in byte range
            // before the cast. An empty array is left unchanged.
            int dat = ~btCluesData[i] & 0xFF;
            btCluesData[i] = (byte) dat;
        }
    }

    /*
     * 由电量计算电池天数
     */
    public static int powerConvertDay(int power) {
        int day = 0;
        // Maps battery percent to whole days by bands; for example, 75 falls in 73 to 76 and gives
        // 12. Values above 100, values of 10 or below, and negatives all give 0.
        if (power <= 100 && power >= 91)
            day = 15;
        else if (power <= 90 && power >= 81)
            day = 14;
        else if (power <= 80 && power >= 77)
            day = 13;
        else if (power <= 76 && power >= 73)
            day = 12;
        else if (power <= 72 && power >= 69)
            day = 11;
        else if (power <= 68 && power >= 65)
            day = 10;
        else if (power <= 64 && power >= 60)
            day = 9;
        else if (power <= 59 && power >= 55)
            day = 8;
        else if (power <= 54 && power >= 49)
            day = 7;
        else if (power <= 48 && power >= 44)
            day = 6;
        else if (power <= 43 && power >= 39)
            day = 5;
        else if (power <= 38 && power >= 33)
            day = 4;
        else if (power <= 32 && power >= 27)
            day = 3;
        else if (power <= 26 && power >= 21)
            day = 2;
        else if (power <= 20 && power >= 11)
            day = 1;
        else if (power <= 10)
            day = 0;
        return day;
    }

    /**
     * Calculates the percent of the step goal that has finished.
     */
    public static int stepGoalFinishPercent(float step, float goalStep) {
        // Rounds up, so 4321 of 10000 is 43.21 and reports 44. A zero goal gives Infinity, which
        // the int cast turns into Integer.MAX_VALUE; if step is also 0 the result is NaN, which
        // casts to 0.
        float d = step / goalStep * 100;
        int percent = (int) Math.ceil(d);
        return percent;
    }

    /**
     * Converts the step goal percent to degrees of a circle.
     */
    public static float stepGoalCirclePercent(int stepPercent) {
        // Integer arithmetic truncates before the float return: 33 percent gives 11880 / 100 = 118
        // degrees.
        int percent = stepPercent * 360 / 100;
        return percent;
    }

    /**
     * 一千
     */
    public static final int ONE_THOUSAND = 1000;
}
