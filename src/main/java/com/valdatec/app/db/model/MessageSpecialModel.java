/*
 * Maps one row of the msg_center_special_msg SQLite table to and from an in-memory bean for
 * special-type message-center messages. CREATE_TABLE gives the schema. toContentValues turns a
 * bean into column/value pairs for an insert or update, and the static parse builds a bean from
 * the row a Cursor currently points at. Both directions match columns by the name constants, so
 * the order of COLUMNS and of the table definition does not matter. The generated _id key is
 * neither written nor read here.
 */
package com.valdatec.app.db.model;

import android.content.ContentValues;
import android.database.Cursor;

import com.valdatec.app.util.LogUtils;

import java.io.Serializable;

/**
 * 总消息中心(特殊类型消息)数据存储bean
 */
public class MessageSpecialModel extends AbstractModel<MessageSpecialModel> implements
        Serializable {

    /**
     * Pinning the ID means Java serialization does not compute one from the class shape, so
     * compatible field changes do not make already-serialized instances unreadable.
     */
    private static final long serialVersionUID = -5455003589984816656L;

    /**
     * The column constants below must equal the names spelled out literally in CREATE_TABLE,
     * because toContentValues and parse reach columns only through these constants; renaming one
     * side alone silently drops that field on read.
     */
    public static final String TABLE_NAME = "msg_center_special_msg";
    public static final String MSG_ID = "msg_id";
    public static final String MSG_NUM = "msg_num";
    /**
     * Unlike MSG_ID and MSG_NUM, the remaining column names are private, so other classes can
     * reach them only through COLUMNS.
     */
    private static final String MSG_TYPE = "msg_type";
    private static final String MSG_KEYWORD = "msg_keyword";
    private static final String MSG_CONTENT = "msg_content";
    private static final String MSG_IMG_URL = "msg_img_url";
    private static final String MSG_THUMB_URL = "msg_thumb_url";
    private static final String MSG_IMG_PATH = "msg_img_path";
    private static final String MSG_THUMB_PATH = "msg_thumb_path";
    private static final String MSG_IMG_SIZE = "msg_img_size";
    private static final String MSG_URL = "msg_url";

    /**
     * Projection of every data column except _id; a query using it returns all eleven fields that
     * parse knows how to read.
     */
    public static final String[] COLUMNS = { MSG_ID, MSG_TYPE, MSG_NUM, MSG_KEYWORD, MSG_CONTENT,
            MSG_IMG_URL, MSG_THUMB_URL, MSG_IMG_PATH, MSG_THUMB_PATH, MSG_IMG_SIZE, MSG_URL };

    /**
     * create table sql
     */
    public static final String CREATE_TABLE = "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " ("
            + "_id INTEGER PRIMARY KEY AUTOINCREMENT, " + "msg_id TEXT NOT NULL, "
            + "msg_type INTEGER NOT NULL DEFAULT 0, " + "msg_num INTEGER NOT NULL DEFAULT 1, "
            + "msg_keyword TEXT, " + "msg_content TEXT, " + "msg_img_url TEXT, "
            + "msg_thumb_url TEXT, " + "msg_img_path TEXT, " + "msg_thumb_path TEXT, "
            + "msg_img_size TEXT, " + "msg_url TEXT " + "); ";

    /** 消息标识 */
    private String mMsgId;

    /** 消息类型 */
    private int mMsgType;

    /** 消息数量 */
    private int mMsgNum;

    /** 消息关键词 */
    private String mMsgKeyword;

    /** 消息内容 */
    private String mMsgContent;

    /** 消息图片地址 */
    private String mMsgImgUrl;

    /** 消息图片缩略图地址 */
    private String mMsgThumbUrl;

    /** 消息图片本地地址 */
    private String mMsgImgPath;

    /** 消息图片缩略图本地地址 */
    private String mMsgThumbPath;

    /** 图片的size */
    private String mMsgImgSize;

    /** 消息的url */
    private String mMsgUrl;

    /**
     * @return the msgId
     */
    public String getMsgId() {
        return mMsgId;
    }

    /**
     * @param msgId the msgId to set
     */
    public void setMsgId(String msgId) {
        mMsgId = msgId;
    }

    /**
     * @return the msgType
     */
    public int getMsgType() {
        return mMsgType;
    }

    /**
     * @param msgType the msgType to set
     */
    public void setMsgType(int msgType) {
        mMsgType = msgType;
    }

    /**
     * @return the mMsgNum
     */
    public int getMsgNum() {
        return mMsgNum;
    }

    /**
     * @param msgNum the mMsgNum to set
     */
    public void setMsgNum(int msgNum) {
        this.mMsgNum = msgNum;
    }

    /**
     * @return the msgKeyword
     */
    public String getMsgKeyword() {
        return mMsgKeyword;
    }

    /**
     * @param msgKeyword the msgKeyword to set
     */
    public void setMsgKeyword(String msgKeyword) {
        mMsgKeyword = msgKeyword;
    }

    /**
     * @return the msgContent
     */
    public String getMsgContent() {
        return mMsgContent;
    }

    /**
     * @param msgContent the msgContent to set
     */
    public void setMsgContent(String msgContent) {
        mMsgContent = msgContent;
    }

    /**
     * @return the msgImgUrl
     */
    public String getMsgImgUrl() {
        return mMsgImgUrl;
    }

    /**
     * @param msgImgUrl the msgImgUrl to set
     */
    public void setMsgImgUrl(String msgImgUrl) {
        mMsgImgUrl = msgImgUrl;
    }

    /**
     * @return the mMsgThumbUrl
     */
    public String getMsgThumbUrl() {
        return mMsgThumbUrl;
    }

    /**
     * @param msgThumbUrl the mMsgThumbUrl to set
     */
    public void setMsgThumbUrl(String msgThumbUrl) {
        this.mMsgThumbUrl = msgThumbUrl;
    }

    /**
     * @return the msgImgPath
     */
    public String getMsgImgPath() {
        return mMsgImgPath;
    }

    /**
     * @param msgImgPath the msgImgPath to set
     */
    public void setMsgImgPath(String msgImgPath) {
        mMsgImgPath = msgImgPath;
    }

    /**
     * @return the mMsgThumbPath
     */
    public String getMsgThumbPath() {
        return mMsgThumbPath;
    }

    /**
     * @param msgThumbPath the mMsgThumbPath to set
     */
    public void setMsgThumbPath(String msgThumbPath) {
        this.mMsgThumbPath = msgThumbPath;
    }

    /**
     * @return the msgImgSize
     */
    public String getMsgImgSize() {
        return mMsgImgSize;
    }

    /**
     * @param msgImgSize the msgImgSize to set
     */
    public void setMsgImgSize(String msgImgSize) {
        this.mMsgImgSize = msgImgSize;
    }

    /**
     * @return the msgUrl
     */
    public String getMsgUrl() {
        return mMsgUrl;
    }

    /**
     * @param msgUrl the MsgUrl to set
     */
    public void setMsgUrl(String msgUrl) {
        this.mMsgUrl = msgUrl;
    }

    /**
     * Puts all eleven data columns, including null Strings, so an update with these values
     * overwrites every column rather than only the ones that were set. Because msg_num is always
     * present, the table default of 1 never applies on this path: a bean whose setMsgNum was never
     * called stores 0.
     */
    @Override
    public ContentValues toContentValues() {

        ContentValues values = new ContentValues();

        // msg_id is NOT NULL with no default, so inserting a bean whose mMsgId is still null is
        // rejected by SQLite.
        values.put(MSG_ID, mMsgId);
        values.put(MSG_TYPE, mMsgType);
        values.put(MSG_NUM, mMsgNum);
        values.put(MSG_KEYWORD, mMsgKeyword);
        values.put(MSG_CONTENT, mMsgContent);
        values.put(MSG_IMG_URL, mMsgImgUrl);
        values.put(MSG_THUMB_URL, mMsgThumbUrl);
        values.put(MSG_IMG_PATH, mMsgImgPath);
        values.put(MSG_THUMB_PATH, mMsgThumbPath);
        values.put(MSG_IMG_SIZE, mMsgImgSize);
        values.put(MSG_URL, mMsgUrl);

        return values;
    }

    /**
     * Reads only the row the cursor is positioned on, so the caller must move it, for example with
     * moveToNext, before each call. When the cursor is null it logs and returns null; otherwise it
     * returns a new bean.
     */
    public static MessageSpecialModel parse(Cursor cursor) {

        if (cursor == null) {
            LogUtils.e(null, "参数cursor不能为空", null);
            return null;
        }

        MessageSpecialModel model = new MessageSpecialModel();
        int index;
        // getColumnIndex returns -1 when the projection lacks the column, and the field then keeps
        // its Java default of null for Strings or 0 for ints. For example, a cursor projected on
        // {msg_id, msg_num} yields a bean with only those two set and msg_type 0.
        index = cursor.getColumnIndex(MSG_ID);
        if (index != -1) {
            model.setMsgId(cursor.getString(index));
        }
        index = cursor.getColumnIndex(MSG_TYPE);
        if (index != -1) {
            model.setMsgType(cursor.getInt(index));
        }
        index = cursor.getColumnIndex(MSG_NUM);
        if (index != -1) {
            model.setMsgNum(cursor.getInt(index));
        }
        index = cursor.getColumnIndex(MSG_KEYWORD);
        if (index != -1) {
            model.setMsgKeyword(cursor.getString(index));
        }
        index = cursor.getColumnIndex(MSG_CONTENT);
        if (index != -1) {
            model.setMsgContent(cursor.getString(index));
        }
        index = cursor.getColumnIndex(MSG_IMG_URL);
        if (index != -1) {
            model.setMsgImgUrl(cursor.getString(index));
        }
        index = cursor.getColumnIndex(MSG_THUMB_URL);
        if (index != -1) {
            model.setMsgThumbUrl(cursor.getString(index));
        }
        index = cursor.getColumnIndex(MSG_IMG_PATH);
        if (index != -1) {
            model.setMsgImgPath(cursor.getString(index));
        }
        index = cursor.getColumnIndex(MSG_THUMB_PATH);
        if (index != -1) {
            model.setMsgThumbPath(cursor.getString(index));
        }
        index = cursor.getColumnIndex(MSG_IMG_SIZE);
        if (index != -1) {
            model.setMsgImgSize(cursor.getString(index));
        }
        index = cursor.getColumnIndex(MSG_URL);
        if (index != -1) {
            model.setMsgUrl(cursor.getString(index));
        }
        // Each setter runs at most once, so the bean reflects exactly the columns present in the
        // cursor and nothing from the table defaults.
        return model;
    }

}
