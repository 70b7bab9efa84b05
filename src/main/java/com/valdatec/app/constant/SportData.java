package com.valdatec.app.constant;

/**
 * @className SportData
 * @desc 运动数据常量
 */
public class SportData {

	/** 卡路里：可乐 */
	public static final float calorie_Cola = 90f;

	/** 卡路里：薯片 */
	public static final float calorie_Chips = 390f;

	/** 卡路里：冰淇凌 */
	public static final float calorie_IceCream = 190f;

	/** 卡路里：汉堡 */
	public static final float calorie_Hambruger = 490f;

	/** 卡路里：鸡腿 */
	public static final float calorie_Drumstick = 290f;

}
