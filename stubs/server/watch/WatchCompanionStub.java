// Stand-in for the Obnetia watch's companion app (content provider com.getmaibu.android.provider),
// which can't be had here, with the watch it is paired to. The watch SDK
// (com.obnetia.watch.sdk.ObnetiaKitHandle) reads the connection state and the watch's firmware
// version from its provider, and talks to it by broadcasts: the companion answers a uuid
// registration with the watch app id it assigns, a message for the watch with a send ack and the
// watch's reply. The watch keeps day sport records and answers a sport request with those in the
// asked days.
package watch;

import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import com.obnetia.watch.sdk.Constants;
import com.obnetia.watch.sdk.wosdata.SportData;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.robolectric.Robolectric;

public class WatchCompanionStub {

    private static final int DT_SPORT = 50;
    private static final int RECORD_LENGTH = 22;

    /** The connection state the companion reports, a Constants.CONN_STATE name. */
    public volatile String state = Constants.CONN_STATE.CS_CONNECTED.name();
    public volatile String firmwareVersion = "";
    /** The watch's day records, as the SDK reads them back (distance ten times the watch's unit). */
    public final List<SportData> records = new ArrayList<SportData>();

    private final Context mContext;
    private final Map<String, Long> mAppIds = new HashMap<String, Long>();

    /** Installs the companion on the phone: its provider and its receivers. */
    public WatchCompanionStub(Context context) {
        mContext = context;
        Robolectric.buildContentProvider(Provider.class).create("com.getmaibu.android.provider").get().companion = this;
        context.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                register(intent);
            }
        }, new IntentFilter(Constants.INTENT_APP_REGISTE_UUID));
        context.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                send(intent);
            }
        }, new IntentFilter(Constants.INTENT_APP_SEND));
    }

    /** A day record as the watch keeps it. */
    public void addRecord(LocalDate date, int step, int floor, int distance, int calorie, int activity) {
        SportData record = new SportData();
        record.setYear(date.getYear());
        record.setMonth(date.getMonthValue());
        record.setDay(date.getDayOfMonth());
        record.setStep(step);
        record.setFloor(floor);
        record.setDistance(distance);
        record.setCalorie(calorie);
        record.setActivity(activity);
        records.add(record);
    }

    private void register(Intent intent) {
        String linkId = intent.getStringExtra(Constants.UUID_LINKID);
        if (!mAppIds.containsKey(linkId)) {
            mAppIds.put(linkId, (long) mAppIds.size() + 1);
        }
        mContext.sendBroadcast(new Intent(Constants.INTENT_APP_RECEIVE_UUID)
                .putExtra(Constants.PACKETNAME_FORM, intent.getStringExtra(Constants.PACKETNAME_FORM))
                .putExtra(Constants.APP_REGISTE_UUID_STATUS, Constants.REGISTE_UUID_SUCCESS)
                .putExtra(Constants.UUID_LINKID, linkId)
                .putExtra(Constants.UUID_WATCHID, intent.getStringExtra(Constants.UUID_WATCHID))
                .putExtra(Constants.APP_ID_WATCH, mAppIds.get(linkId)));
    }

    private void send(Intent intent) {
        String linkId = intent.getStringExtra(Constants.UUID_LINKID);
        boolean connected = Constants.CONN_STATE.CS_CONNECTED.name().equals(state);
        mContext.sendBroadcast(new Intent(Constants.INTENT_APP_RECEIVE_ACK)
                .putExtra(Constants.UUID_LINKID, linkId)
                .putExtra(Constants.ACK_ERROR_CODE, (connected ? Constants.CODE_SEND_ACK.ACK_SEND_SUCCESS
                        : Constants.CODE_SEND_ACK.ACK_EC_INVALID_CONNETION).name()));
        if (connected) {
            mContext.sendBroadcast(new Intent(Constants.INTENT_APP_RECEIVE_DATA)
                    .putExtra(Constants.UUID_LINKID, linkId)
                    .putExtra(Constants.MSG_DATA, reply(linkId, intent.getByteArrayExtra(Constants.MSG_DATA))));
        }
    }

    /**
     * The watch's reply: [length][link id][status], and for status 0 [type][size LE16] and 22-byte
     * little-endian records. A sport request [50][year LE16][month][day][days] gets the records
     * from that many days before the day up to it; the watch serves no other request.
     */
    private byte[] reply(String linkId, byte[] request) {
        byte[] link = linkId.getBytes(StandardCharsets.UTF_8);
        ByteBuffer out = ByteBuffer.allocate(512).order(ByteOrder.LITTLE_ENDIAN);
        out.put((byte) link.length).put(link);
        if (request[0] != DT_SPORT) {
            out.put((byte) 1);
        } else {
            ByteBuffer in = ByteBuffer.wrap(request, 1, 5).order(ByteOrder.LITTLE_ENDIAN);
            LocalDate to = LocalDate.of(in.getShort(), in.get(), in.get());
            LocalDate from = to.minusDays(in.get() & 0xFF);
            List<SportData> days = new ArrayList<SportData>();
            for (SportData record : records) {
                LocalDate date = LocalDate.of(record.getYear(), record.getMonth(), record.getDay());
                if (!date.isBefore(from) && !date.isAfter(to)) {
                    days.add(record);
                }
            }
            out.put((byte) 0).put((byte) DT_SPORT).putShort((short) (days.size() * RECORD_LENGTH));
            for (SportData day : days) {
                out.putShort((short) day.getYear()).put((byte) day.getMonth()).put((byte) day.getDay())
                        .putInt(day.getStep()).putShort((short) day.getFloor()).putInt(day.getDistance() / 10)
                        .putInt(day.getCalorie()).putInt(day.getActivity());
            }
        }
        byte[] bytes = new byte[out.position()];
        out.flip();
        out.get(bytes);
        return bytes;
    }

    /** The companion's provider: one row, one column, for state and firmware_version. */
    public static class Provider extends ContentProvider {
        WatchCompanionStub companion;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            MatrixCursor cursor = new MatrixCursor(new String[] {"value"});
            if ("/state".equals(uri.getPath())) {
                cursor.addRow(new Object[] {companion.state});
            } else if ("/firmware_version".equals(uri.getPath())) {
                cursor.addRow(new Object[] {companion.firmwareVersion});
            }
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }
}
