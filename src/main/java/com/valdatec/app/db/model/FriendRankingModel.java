/*
 * Maps one row of the FriendRanking SQLite table to an object and back; a row pairs a user id with
 * a relation code, a rank, a step total and today's steps. toContentValues writes the five
 * persisted fields for insert or update. parse reads whichever of those columns the cursor's
 * current row carries, leaving the rest at 0 or null.
 */
package com.valdatec.app.db.model;

import android.content.ContentValues;
import android.database.Cursor;

import com.valdatec.app.util.LogUtils;

/**
 * 好友运动排行榜数据
 */
public class FriendRankingModel extends AbstractModel<FriendRankingModel> {

    public static final String TABLE_NAME = "FriendRanking";

    public static final String USER_ID = "user_id";

    public static final String RELATION = "relation";

    public static final String RANKING = "ranking";

    public static final String STEPS = "steps";

    //今日运动
    public static final String TODAY_STEPS = "today_steps";

    public static final String[] COLUMNS = {
            USER_ID, RELATION, RANKING, STEPS, TODAY_STEPS
    };

    /**
     * ranking is the only INTEGER column that is NOT NULL with no default; toContentValues always
     * supplies it, as 0 if never set. user_id must be non-null on insert.
     */
    public static final String CREATE_TABLE = "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
            + USER_ID + " TEXT NOT NULL, "
            + RELATION + " INTEGER NOT NULL DEFAULT 0, "
            + RANKING + " INTEGER NOT NULL, "
            + STEPS + " INTEGER NOT NULL DEFAULT 0, "
            + TODAY_STEPS + " INTEGER NOT NULL DEFAULT 0"
            + ");";

    private String mUserId;

    /**
     * Integer code with a table default of 0; this class gives no meaning to particular values.
     */
    private int mRelation;

    private int mRanking;

    private int mSteps;

    private int mTodaySteps;

    /**
     * Explicit no-argument constructor used by parse; every field starts at null or 0.
     */
    public FriendRankingModel() {
    }

    public String getUserId() {
        return mUserId;
    }

    public void setUserId(String strUserId) {
        this.mUserId = strUserId;
    }

    public int getRanking() {
        return mRanking;
    }

    public void setRanking(int iRanking) {
        this.mRanking = iRanking;
    }

    public int getSteps() {
        return mSteps;
    }

    public void setSteps(int iSteps) {
        this.mSteps = iSteps;
    }

    public int getTodaySteps() {
        return mTodaySteps;
    }

    public void setTodaySteps(int iTodaySteps) {
        this.mTodaySteps = iTodaySteps;
    }

    public int getRelation() {
        return mRelation;
    }

    public void setRelation(int iRelation) {
        this.mRelation = iRelation;
    }

    /**
     * _id is left out so the AUTOINCREMENT key is generated; the key-to-field pairing here must
     * stay in step with parse.
     */
    @Override
    public ContentValues toContentValues() {
        ContentValues values = new ContentValues();
        values.put(USER_ID, mUserId);
        values.put(RELATION, mRelation);
        values.put(RANKING, mRanking);
        values.put(STEPS, mSteps);
        values.put(TODAY_STEPS, mTodaySteps);
        return values;
    }

    /**
     * A null cursor is logged and gives null; otherwise the current row is read without moving the
     * cursor. A missing column (index -1) leaves its field at the default, so a projection of only
     * user_id and ranking yields relation, steps and today's steps of 0.
     */
    public static FriendRankingModel parse(Cursor cursor) {
        FriendRankingModel rankingInfo = null;
        if (cursor == null) {
            LogUtils.e(null, "参数cursor不能为空", null);
        } else {
            rankingInfo = new FriendRankingModel();
            int index = cursor.getColumnIndex(USER_ID);
            if (index != -1) {
                rankingInfo.setUserId(cursor.getString(index));
            }

            index = cursor.getColumnIndex(RELATION);
            if (index != -1) {
                rankingInfo.setRelation(cursor.getInt(index));
            }

            index = cursor.getColumnIndex(RANKING);
            if (index != -1) {
                rankingInfo.setRanking(cursor.getInt(index));
            }

            index = cursor.getColumnIndex(STEPS);
            if (index != -1) {
                rankingInfo.setSteps(cursor.getInt(index));
            }

            index = cursor.getColumnIndex(TODAY_STEPS);
            if (index != -1) {
                rankingInfo.setTodaySteps(cursor.getInt(index));
            }
        }

        return rankingInfo;
    }

}
