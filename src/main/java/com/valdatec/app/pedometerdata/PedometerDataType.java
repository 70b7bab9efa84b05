/*
 * Declares the four record kinds of the pedometer stream, each with its leading type byte, a label
 * and its full record length including that byte; DataParser uses fromId to classify a record and
 * getByteSize to step past it.
 */
package com.valdatec.app.pedometerdata;

public enum PedometerDataType {
	
	//设定日期类型及数据类型
	MINUTE5((byte)0xF1,"5分钟数据",11),DAY((byte)0xF2,"天数据",17),STOPWATCH((byte)0xF3,"秒表数据",21),REALTIME((byte)0xF4,"实时数据",17);
	
	
	//类型ID
	private int id;
	
	//类型名称
	private String name;
	
	//类型数据所占字节数
	private int byteSize;
	
	PedometerDataType(byte id,String name,int byteSize){
		this.id=id;
		this.name=name;
		this.byteSize=byteSize;
	}
	
	/**
	 * @return 返回类型的ID
	 */
	public int getId() {
		return id;
	}

	/**
	 * @return 返回类型名称
	 */
	public String getName() {
		return name;
	}
	
	/**
	 * @return 返回类型数据所占字节大小
	 */
	public int getByteSize() {
		return byteSize;
	}

	/**
	 * @param id 标识号
	 * @return 指定类型ID对应的类型，没有则返回null
	 */
	public static PedometerDataType fromId(byte id){
		// Each id was widened from a byte with sign extension (0xF1 is stored as -15), and the
		// byte argument widens the same way, so the two match.
		for(PedometerDataType type: PedometerDataType.values()){
			if(type.getId()==id)
				return type;
		}
		
		return null;
	}
	
	public static int getMaxByteSize(){
		int maxByteSize=0;
		for(PedometerDataType type: PedometerDataType.values()){
			if (maxByteSize<type.byteSize) 
				maxByteSize=type.byteSize;
		}
		return maxByteSize;
	}
}
