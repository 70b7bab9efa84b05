/*
 * Contract for converting a model entity into ContentValues for database writes.
 */
package com.valdatec.app.db.model;

import android.content.ContentValues;

public interface BaseModel<T> {
	/**
	 * 将Model实体类转换成{@link android.content.ContentValues}对象
	 */
	ContentValues toContentValues();
}
