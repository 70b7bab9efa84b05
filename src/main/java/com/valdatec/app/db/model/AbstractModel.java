/*
 * Abstract base shared by the table models; it adds nothing to BaseModel's conversion contract.
 */
package com.valdatec.app.db.model;

public abstract class AbstractModel<T> implements BaseModel<T> {
}
