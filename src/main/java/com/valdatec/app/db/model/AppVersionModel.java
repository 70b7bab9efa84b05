/*
 * Maps one row of the AppVersionInfo SQLite table, holding a version string, description, download
 * address and integer read flag per user id, to an object and back. toContentValues packs all five
 * fields for insert or update. parse rebuilds an instance from whichever of those columns the
 * cursor's current row exposes, leaving the others null or 0.
 */
package com.valdatec.app.db.model;

import android.content.ContentValues;
import android.database.Cursor;

import com.valdatec.app.util.LogUtils;

public class AppVersionModel extends AbstractModel<AppVersionModel> {

    public static final String TABLE_NAME = "AppVersionInfo";

    public static final String USER_ID = "user_id";//绑定账户
    public static final String APP_VERSION = "app_version";
    public static final String APP_DESC = "app_desc";
    public static final String APP_DOWNLOAD_URL = "app_download_url";
    public static final String APP_INFO_READ = "app_read_flag";

    /**
     * All persisted columns except _id; used as a projection it lets parse fill every field.
     */
    public static final String[] COLUMNS = {
            USER_ID, APP_VERSION, APP_DESC, APP_DOWNLOAD_URL, APP_INFO_READ
    };

    /**
     * Only user_id rejects NULL, so version, description and URL may be stored as null.
     * app_read_flag defaults to 0 when a write omits it, though toContentValues always supplies
     * it.
     */
    public static final String CREATE_TABLE = "CREATE TABLE if not exists "
            + TABLE_NAME + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
            + USER_ID + " TEXT NOT NULL, "
            + APP_VERSION + " TEXT, "
            + APP_DESC + " TEXT, "
            + APP_DOWNLOAD_URL + " TEXT, "
            + APP_INFO_READ + " INTEGER NOT NULL DEFAULT 0"
            + ");";

    private String userId;
    private String version;
    private String url;
    private String desc;
    /**
     * Stored in app_read_flag; 0 is both the Java field default and the column default, so an
     * unset flag reads back as 0 either way.
     */
    private int readFlag;

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public int getReadFlag() {
        return readFlag;
    }

    public void setReadFlag(int readFlag) {
        this.readFlag = readFlag;
    }

    /**
     * _id is left out so the AUTOINCREMENT key is assigned on insert; userId must be non-null or
     * the insert fails the NOT NULL constraint.
     */
    @Override
    public ContentValues toContentValues() {
        ContentValues values = new ContentValues();
        values.put(USER_ID, userId);
        values.put(APP_VERSION, version);
        values.put(APP_DESC, desc);
        values.put(APP_DOWNLOAD_URL, url);
        values.put(APP_INFO_READ, readFlag);
        return values;
    }

    /**
     * A null cursor is logged and yields null. Otherwise only columns present in the current row
     * are copied and the rest stay null or 0; the cursor is neither advanced nor closed here.
     */
    public static AppVersionModel parse(Cursor cursor) {
        AppVersionModel model = null;
        if (cursor == null) {
            LogUtils.e(null, "参数cursor不能为空", null);
        } else {
            model = new AppVersionModel();
            int index = cursor.getColumnIndex(USER_ID);
            if (index != -1) {
                model.setUserId(cursor.getString(index));
            }

            index = cursor.getColumnIndex(APP_VERSION);
            if (index != -1) {
                model.setVersion(cursor.getString(index));
            }

            index = cursor.getColumnIndex(APP_DESC);
            if (index != -1) {
                model.setDesc(cursor.getString(index));
            }

            index = cursor.getColumnIndex(APP_DOWNLOAD_URL);
            if (index != -1) {
                model.setUrl(cursor.getString(index));
            }

            index = cursor.getColumnIndex(APP_INFO_READ);
            if (index != -1) {
                model.setReadFlag(cursor.getInt(index));
            }
        }

        return model;
    }
}
