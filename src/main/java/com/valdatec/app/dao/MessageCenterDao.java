/*
 * Stores and reads two message tables in the SQLite database that DatabaseHelper supplies. The
 * client_server_msg table holds rows keyed by user id and message id. The msg_center_special_msg
 * table holds rows keyed by message id and message number. The batch methods wrap the single-row
 * save methods in one transaction, and each single save first calls the matching get overload to
 * choose between insert and update. Most list readers fetch rows in descending _id order,
 * sometimes capped at 13, then walk the cursor backwards so callers still receive ascending _id
 * order.
 */
package com.valdatec.app.dao;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.valdatec.app.db.DatabaseHelper;
import com.valdatec.app.db.model.MessageCommonModel;
import com.valdatec.app.db.model.MessageSpecialModel;
import com.valdatec.app.exception.ReLoginException;

import java.util.ArrayList;
import java.util.List;

public class MessageCenterDao {

  private Context mContext;
  /**
   * Every method uses this handle from DatabaseHelper.getDatabase, and none of them opens or
   * closes it.
   */
  private SQLiteDatabase mDb;

  /**
   * Any ReLoginException from DatabaseHelper.getDatabase propagates to the caller, so construction
   * fails rather than leaving mDb unset.
   */
  public MessageCenterDao(Context mContext) throws ReLoginException {
    super();
    this.mContext = mContext;
    mDb = DatabaseHelper.getDatabase(mContext);
  }

  /**
   * Upserts every model in one transaction through save(MessageCommonModel). The first false
   * result stops the loop and leaves the transaction unmarked, so endTransaction rolls back rows
   * already written in this batch. An empty list commits nothing and returns true.
   */
  public boolean updateCommonMessage2DB(List<MessageCommonModel> listModels) {
    boolean bIsSuccess = true;
    mDb.beginTransaction();
    try {
      for (MessageCommonModel model : listModels) {
        bIsSuccess = save(model);
        if (!bIsSuccess) {
          break;
        }
      }
      if (bIsSuccess) {
        mDb.setTransactionSuccessful();
      }
    } finally {
      mDb.endTransaction();
    }
    return bIsSuccess;
  }

  /**
   * Works like updateCommonMessage2DB, all or nothing, but goes through saveDS, so messages
   * already stored are skipped rather than overwritten.
   */
  public boolean saveCommonMessage2DB(List<MessageCommonModel> listModels) {
    boolean bIsSuccess = true;
    mDb.beginTransaction();
    try {
      for (MessageCommonModel model : listModels) {
        bIsSuccess = saveDS(model);
        if (!bIsSuccess) {
          break;
        }
      }
      if (bIsSuccess) {
        mDb.setTransactionSuccessful();
      }
    } finally {
      mDb.endTransaction();
    }
    return bIsSuccess;
  }

  /**
   * Upsert keyed on user_id and msg_id. A new pair is inserted with toContentValues, while an
   * existing one is updated with updateContentValues, which may carry a different column set.
   * Insert reports failure as -1.
   */
  public boolean save(MessageCommonModel model) {
    MessageCommonModel existModel = get(model.getUserId(),model.getMsgID());
    long lRowId;
    if (existModel == null) {
      lRowId = mDb.insert("client_server_msg",
          null, model.toContentValues());
    } else {
      String strWhere = "user_id = ? AND msg_id = ?";
      String[] strArgs = {
          model.getUserId(),model.getMsgID()
      };
      lRowId = mDb.update("client_server_msg",model.updateContentValues(), strWhere,strArgs );
    }
    boolean bIsSuccess = false;
    if (lRowId != -1) {
      bIsSuccess = true;
    }
    return bIsSuccess;
  }

  /**
   * Insert-only variant: a pair that is already stored counts as success without any write, so
   * only a failed insert returns false.
   */
  public boolean saveDS(MessageCommonModel model) {
    MessageCommonModel existModel = get(model.getUserId(), model.getMsgID());
    long lRowId;
    if (existModel == null) {
      lRowId = mDb.insert("client_server_msg",
              null, model.toContentValues());
    } else {
      // existing messages are left untouched
      lRowId=0;
    }
    boolean bIsSuccess = false;
    if (lRowId != -1) {
      bIsSuccess = true;
    }
    return bIsSuccess;
  }

  /**
   * Batch upsert of special messages under one transaction; a failed save rolls back the whole
   * batch, as in updateCommonMessage2DB.
   */
  public boolean saveSpecialMessage2DB(List<MessageSpecialModel> listModels) {
    boolean bIsSuccess = true;
    mDb.beginTransaction();
    try {
      for (MessageSpecialModel model : listModels) {
        bIsSuccess = save(model);
        if (!bIsSuccess) {
          break;
        }
      }
      if (bIsSuccess) {
        mDb.setTransactionSuccessful();
      }
    } finally {
      mDb.endTransaction();
    }
    return bIsSuccess;
  }

  /**
   * The int msgNum selects the get(String, int) overload. An existing row is overwritten with the
   * full toContentValues set, matched on msg_id and msg_num, with the number bound as text.
   */
  public boolean save(MessageSpecialModel model) {
    MessageSpecialModel existmodel = get(model.getMsgId(), model.getMsgNum());
    long lRowId;
    if (existmodel == null) {
      lRowId = mDb.insert("msg_center_special_msg", null, model.toContentValues());
    } else {
      String strWhere = "msg_id = ? AND msg_num = ?";
      String[] strArgs = {
              model.getMsgId(), String.valueOf(model.getMsgNum()),
      };
      lRowId = mDb.update("msg_center_special_msg", model.toContentValues(), strWhere, strArgs);
    }
    boolean bIsSuccess = false;
    if (lRowId != -1) {
      bIsSuccess = true;
    }
    return bIsSuccess;
  }

  /**
   * Returns the first matching row, or null when none matches; any further matches are ignored.
   * The cursor is closed in both cases.
   */
  public MessageCommonModel get(String mUserId, String msgID) {
    MessageCommonModel model = null;
    String sreSelection = "user_id = ? AND "
        + "msg_id = ?";
    String[] strSelectionArgs = {mUserId,msgID};
    Cursor cursor = mDb.query("client_server_msg", null,
            sreSelection, strSelectionArgs, null, null,
            null);
    if (cursor.getCount() > 0 && cursor.moveToFirst()) {
      model = MessageCommonModel.parse(cursor);
    }
    cursor.close();
    return model;
  }

  public MessageSpecialModel get(String msgId, int msgNum) {
    MessageSpecialModel model = null;
    String strSelection = "msg_id = ? AND msg_num = ?";
    String[] strSelectionArgs = {msgId, String.valueOf(msgNum)};
    Cursor cursor = mDb.query("msg_center_special_msg", null,
            strSelection, strSelectionArgs, null, null, null);
    if (cursor.getCount() > 0 && cursor.moveToFirst()) {
      model = MessageSpecialModel.parse(cursor);
    }
    cursor.close();
    return model;
  }

  /**
   * Takes the 13 highest _id rows for the user, then reads the cursor from its last row back to
   * its first, so the list comes out ascending. Example: ids 1..20 give 8..20. The loop stops on
   * the first row without parsing it, which is why that row is parsed after the loop.
   */
  public List<MessageCommonModel> getLastModels(String userId) {
    List<MessageCommonModel> modelList = new ArrayList<MessageCommonModel>();
    String strSelection = "user_id = ? ";
    String[] strSelectionArgs = {userId};
    String orderBy = "_id DESC ";
    String limit = String.valueOf(13);
    Cursor cursor = mDb.query("client_server_msg",
            null, strSelection,
            strSelectionArgs, null, null, orderBy,limit);
    MessageCommonModel model;
    if (cursor.getCount() > 0) {
      for (cursor.moveToLast(); !cursor.isFirst(); cursor.moveToPrevious()) {
        model = MessageCommonModel.parse(cursor);
        modelList.add(model);
      }
      model = MessageCommonModel.parse(cursor);
      modelList.add(model);
    }
    cursor.close();
    return modelList;
  }

  /**
   * Up to 13 rows with the highest _id below earlyId, returned in ascending _id order. Example: ids
   * 1..20 and earlyId 15 give 2..14.
   */
  public List<MessageCommonModel> getEarlyMessageCommonModels(String userId, int earlyId) {
    List<MessageCommonModel> modelList = new ArrayList<MessageCommonModel>();
    String strSelection = "user_id = ? AND _id < ? ";
    String[] strSelectionArgs = {userId, String.valueOf(earlyId)};
    String orderBy = "_id DESC ";
    String limit = String.valueOf(13);
    Cursor cursor = mDb.query("client_server_msg",
            null, strSelection,
            strSelectionArgs, null, null,
            orderBy,limit);
    MessageCommonModel model;
    if (cursor.getCount() > 0) {
      // Walking backwards from the last row reverses the DESC order; isFirst ends the loop, so the
      // first row is added afterwards.
      for (cursor.moveToLast(); !cursor.isFirst(); cursor.moveToPrevious()) {
        model = MessageCommonModel.parse(cursor);
        modelList.add(model);
      }
      model = MessageCommonModel.parse(cursor);
      modelList.add(model);
    }
    cursor.close();
    return modelList;
  }

  /**
   * Returns every row after centerId in ascending _id order, with no cap. Example: ids 1..20 and
   * centerId 15 give 16..20. The loop stops at the last row, which is parsed after it; no rows
   * gives an empty list.
   */
  public List<MessageCommonModel> getNewMessageCommonModels(String userId, int centerId) {
    List<MessageCommonModel> modelList = new ArrayList<MessageCommonModel>();
    String strSelection = "user_id = ? AND _id > ? ";
    String[] strSelectionArgs = {userId, String.valueOf(centerId)};
    String orderBy = "_id ASC ";
    Cursor cursor = mDb.query("client_server_msg",
            null, strSelection,
            strSelectionArgs, null, null,
            orderBy);
    MessageCommonModel model;
    if (cursor.getCount() > 0) {
      for (cursor.moveToFirst(); !cursor.isLast(); cursor.moveToNext()) {
        model = MessageCommonModel.parse(cursor);
        modelList.add(model);
      }
      model = MessageCommonModel.parse(cursor);
      modelList.add(model);
    }
    cursor.close();
    return modelList;
  }

  /**
   * Returns all rows for one message id ordered by msg_num ascending, read forwards, with the last
   * row added after the loop.
   */
  public List<MessageSpecialModel> getMessageSpecialModels(String msgId) {
    List<MessageSpecialModel> modellist = new ArrayList<MessageSpecialModel>();
    String strSelection = "msg_id = ? ";
    String[] strSelectionArgs = {msgId};
    String ordeyBy = "msg_num ASC ";
    Cursor cursor = mDb.query("msg_center_special_msg",
            null, strSelection,
            strSelectionArgs, null, null, ordeyBy);
    MessageSpecialModel model;
    if (cursor.getCount() > 0) {
      for (cursor.moveToFirst(); !cursor.isLast(); cursor.moveToNext()) {
        model = MessageSpecialModel.parse(cursor);
        modellist.add(model);
      }
      model = MessageSpecialModel.parse(cursor);
      modellist.add(model);
    }
    cursor.close();
    return modellist;
  }

  /**
   * Finds the newest msg_time among the user's messages from the given sender, comparing the
   * values as stored; the sender int is bound as text. When no such row exists, the fixed default
   * string is returned.
   */
  public String getMsgLastTime(String mUserId, int sender) {
    String lastTime = "0000-00-00 00:00:00";
    String strSelection = "user_id = ? AND "
        + "msg_sender = ?";
    String[] strSelectionArgs = {mUserId,String.valueOf(sender)};
    String orderBy = "msg_time DESC ";
    Cursor cursor = mDb.query("client_server_msg",null,
        strSelection, strSelectionArgs, null,
        null, orderBy);
    if (cursor.getCount() > 0 && cursor.moveToFirst()) {
      lastTime = cursor.getString(cursor
          .getColumnIndex("msg_time"));
    }
    cursor.close();
    return lastTime;
  }

  /**
   * Returns the rows whose msg_net_read_flag is 0. They are fetched newest first and then
   * reversed, so the list is in ascending _id order; there is no cap.
   */
  public List<MessageCommonModel> getAllNetUnReadMsg(String mUserId) {
    List<MessageCommonModel> modelList = new ArrayList<MessageCommonModel>();
    String strSelection = "user_id = ? AND "
        + "msg_net_read_flag = ? ";
    String[] strSelectionArgs = {mUserId, String.valueOf(0)};
    String orderBy = "_id DESC ";
    Cursor cursor = mDb.query("client_server_msg",
        null, strSelection,
        strSelectionArgs, null, null, orderBy);
    MessageCommonModel model;
    if (cursor.getCount() > 0) {
      for (cursor.moveToLast(); !cursor.isFirst(); cursor.moveToPrevious()) {
        model = MessageCommonModel.parse(cursor);
        modelList.add(model);
      }
      model = MessageCommonModel.parse(cursor);
      modelList.add(model);
    }
    cursor.close();
    return modelList;
  }

  /**
   * Same as getAllNetUnReadMsg, but filters on msg_local_read_flag.
   */
  public List<MessageCommonModel> getAllLocalUnReadMsg(String mUserId) {
    List<MessageCommonModel> modelList = new ArrayList<MessageCommonModel>();
    String strSelection = "user_id = ? AND "
        + "msg_local_read_flag = ? ";
    String[] strSelectionArgs = {mUserId, String.valueOf(0)};
    String orderBy = "_id DESC ";
    Cursor cursor = mDb.query("client_server_msg",
        null, strSelection,
        strSelectionArgs, null, null, orderBy);
    MessageCommonModel model;
    if (cursor.getCount() > 0) {
      for (cursor.moveToLast(); !cursor.isFirst(); cursor.moveToPrevious()) {
        model = MessageCommonModel.parse(cursor);
        modelList.add(model);
      }
      model = MessageCommonModel.parse(cursor);
      modelList.add(model);
    }
    cursor.close();
    return modelList;
  }

}
