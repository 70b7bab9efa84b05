// Part of the backend stand-in: the sport data. Uploads (upload.do from a wristband, watchupload.do
// from a watch) carry the band's binary records as the app builds them; they are kept per user and
// summed into days and half hours, which dateTypes.do, activityTimes.do, friendDaySteps.do and
// detail.do answer. Also the daily goals (goal/set.do) and the share texts and images (share/).
package backend;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;

import javax.imageio.ImageIO;

class SportApi {

    private static final long MINUTE = 60 * 1000L;
    private static final String TIME = "yyyy-MM-dd HH:mm:ss";

    /** Steps, distance, floors, kcal and activity, with the stamp of the upload that set them. */
    static class Record {
        final int[] sport;
        final String updated;

        Record(int[] sport, String updated) {
            this.sport = sport;
            this.updated = updated;
        }
    }

    /** One user's data. */
    static class Data {
        /** Day totals by the user's local day (yyyy-MM-dd), as the uploads' time zone gives it. */
        final TreeMap<String, Record> days = new TreeMap<String, Record>();
        /** Five-minute records by start (UTC millis). */
        final TreeMap<Long, Record> minutes = new TreeMap<Long, Record>();
        /** Goals by the date they start from (yyyy-MM-dd); sleep in hours as the app sends it. */
        final TreeMap<String, Integer> stepsGoals = new TreeMap<String, Integer>();
        final TreeMap<String, String> sleepGoals = new TreeMap<String, String>();
        String goalsUpdated;
        String lastUpload;
        /** The last stamp given out: every change gets a later one. */
        long clock;

        /** A UTC time later than any stamp given before, so the app's "changed since" queries see each change. */
        String stamp() {
            clock = Math.max(System.currentTimeMillis() / 1000 * 1000, clock + 1000);
            return BackendStub.format(clock, TIME);
        }
    }

    private final BackendStub mStub;
    private final Map<String, Data> mData = new HashMap<String, Data>();

    SportApi(BackendStub stub) {
        mStub = stub;
        stub.route("/v2/pedometer/data/upload.do", this::upload);
        stub.route("/v2/pedometer/data/watchupload.do", this::upload);
        stub.route("/v2/pedometer/data/dateTypes.do", this::dateTypes);
        stub.route("/v2/pedometer/data/activityTimes.do", this::activityTimes);
        stub.route("/v2/pedometer/data/friendDaySteps.do", this::friendDaySteps);
        stub.route("/v2/pedometer/data/detail.do", this::detail);
        stub.route("/v2/pedometer/goal/set.do", this::setGoal);
        stub.route("/v2/share/info.do", this::share);
        stub.route("/v2/share/image.do", this::shareImage);
        stub.route("/v2/share/page.do", this::sharePage);
    }

    /** The user's steps on a local day (yyyy-MM-dd), 0 when nothing was uploaded for it. */
    int steps(String uid, String day) {
        Record record = data(uid).days.get(day);
        return record == null ? 0 : record.sport[0];
    }

    /** The user's step goal in force on a day (yyyy-MM-dd), 0 when none was set. */
    int stepsGoal(String uid, String day) {
        Map.Entry<String, Integer> goal = data(uid).stepsGoals.floorEntry(day);
        return goal == null ? 0 : goal.getValue();
    }

    private Data data(String uid) {
        Data data = mData.get(uid);
        if (data == null) {
            data = new Data();
            mData.put(uid, data);
        }
        return data;
    }

    /** The user a request is about: fid when given, else the token's user. */
    private User target(BackendStub.Call call) {
        User self = call.user();
        String fid = call.param("fid");
        if (fid == null || fid.isEmpty() || fid.equals(self.uid)) {
            return self;
        }
        User user = mStub.users.get(fid);
        if (user == null) {
            throw new BackendStub.Reply(1001, "no such user");
        }
        return user;
    }

    /**
     * upload.do (a wristband, did) and watchupload.do (a watch, watchid): the records in sportData
     * are stored for the user. A wristband must be bound to the user (2001).
     */
    private Object upload(BackendStub.Call call) {
        User user = target(call);
        String did = call.param("did");
        if (did != null) {
            DeviceApi.Device device = mStub.device.deviceOf(user.uid);
            if (device == null || !did.equals(String.valueOf(device.did))) {
                throw new BackendStub.Reply(2001, "the wristband is not bound to the user");
            }
            mStub.device.reported(device.did, Integer.parseInt(call.param("power")), Integer.parseInt(call.param("version")));
        }
        byte[] bytes = call.files.get("sportData");
        int zone = Integer.parseInt(call.param("timeZone"));
        List<Object[]> records = parse(bytes == null ? new byte[0] : bytes, zone);
        Data data = data(user.uid);
        String stamp = data.stamp();
        for (Object[] record : records) {
            int[] sport = (int[]) record[1];
            if (record[0] instanceof Long) {
                data.minutes.put((Long) record[0], new Record(sport, stamp));
            } else {
                String day = (String) record[0];
                Record old = data.days.get(day);
                // 同一天的读数只增不减，旧读数不覆盖新读数
                if (old == null || old.sport[0] <= sport[0]) {
                    data.days.put(day, new Record(sport, stamp));
                }
                if (day.compareTo(user.sportStartDate) < 0) {
                    user.sportStartDate = day;
                }
            }
        }
        data.lastUpload = stamp;
        // 3：需要时下发配置，4：强制下发
        String issue = call.param("getIssuedConfig");
        Map<String, Object> issued = "3".equals(issue) || "4".equals(issue)
                ? mStub.device.issued(user, call.param("timeZone"), "3".equals(issue)) : null;
        return issued == null ? new LinkedHashMap<String, Object>() : issued;
    }

    /**
     * Reads the band's records: a type byte, then little-endian fields. 0xF2 (a day's totals,
     * stamped at the end of the day) and 0xF4 (today so far) become [local day, sport]; 0xF1 (five
     * minutes, stamped at their end) becomes [start millis, sport]; 0xF3 (stopwatch) is skipped.
     */
    private static List<Object[]> parse(byte[] bytes, int zone) {
        List<Object[]> records = new ArrayList<Object[]>();
        int i = 0;
        while (i < bytes.length) {
            int type = bytes[i] & 0xFF;
            int size = type == 0xF1 ? 11 : type == 0xF2 || type == 0xF4 ? 17 : type == 0xF3 ? 21 : 0;
            if (size == 0 || i + size > bytes.length) {
                throw new BackendStub.Reply(2100, "the sport data could not be parsed");
            }
            long time = time(le(bytes, i + 1, 4));
            if (type == 0xF1) {
                int packed = le(bytes, i + 5, 4);
                int more = le(bytes, i + 9, 2);
                long start = time / (5 * MINUTE) * (5 * MINUTE) - 5 * MINUTE;
                records.add(new Object[] {start, new int[] {packed & 0xFFF, (packed >>> 12) & 0x7FF,
                        more & 0x3F, (packed >>> 23) & 0x1FF, (more >>> 6) & 0x3FF}});
            } else if (type != 0xF3) {
                long local = time + zone * 60 * MINUTE - (type == 0xF2 ? BackendStub.DAY : 0);
                records.add(new Object[] {BackendStub.format(local, "yyyy-MM-dd"), new int[] {le(bytes, i + 5, 4),
                        le(bytes, i + 9, 2) * 10, le(bytes, i + 13, 2), le(bytes, i + 11, 2), le(bytes, i + 15, 2)}});
            }
            i += size;
        }
        return records;
    }

    private static int le(byte[] bytes, int at, int length) {
        int value = 0;
        for (int i = length - 1; i >= 0; i--) {
            value = (value << 8) | (bytes[at + i] & 0xFF);
        }
        return value;
    }

    /** The band's packed UTC time: year-2012, month, day, hour, minute, second in 6/4/5/5/6/6 bits. */
    private static long time(int packed) {
        Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        cal.clear();
        cal.set((packed & 0x3F) + 2012, (packed >>> 6 & 0xF) - 1, packed >>> 10 & 0x1F, packed >>> 15 & 0x1F,
                packed >>> 20 & 0x3F, packed >>> 26 & 0x3F);
        return cal.getTimeInMillis();
    }

    /**
     * types 1: half hours (UTC slots) in [froms, tos); types 2: days (local) in [froms, tos), with
     * the goals when needGoal is 1. Only what changed after updateTimes is listed.
     */
    private Object dateTypes(BackendStub.Call call) {
        Data data = data(target(call).uid);
        String since = call.param("updateTimes");
        String from = call.param("froms");
        String to = call.param("tos");
        Map<String, Object> result = new LinkedHashMap<String, Object>();
        if (data.lastUpload != null) {
            result.put("lastUpdateTime", data.lastUpload);
        }
        List<Object> list = new ArrayList<Object>();
        if ("1".equals(call.param("types"))) {
            for (Map.Entry<String, Record> slot : halfHours(data).entrySet()) {
                if (slot.getKey().compareTo(from) >= 0 && slot.getKey().compareTo(to) < 0 && later(slot.getValue().updated, since)) {
                    list.add(sport(slot.getKey(), slot.getValue().sport));
                }
            }
            result.put("1", updates(data.stamp(), list));
        } else {
            for (Map.Entry<String, Record> day : data.days.subMap(from.substring(0, 10), to.substring(0, 10)).entrySet()) {
                if (later(day.getValue().updated, since)) {
                    list.add(sport(day.getKey() + " 00:00:00", day.getValue().sport));
                }
            }
            result.put("2", updates(data.stamp(), list));
            if ("1".equals(call.param("needGoal")) && data.goalsUpdated != null) {
                result.put("goalSteps", updates(data.goalsUpdated, goals(data.stepsGoals, "steps")));
                result.put("goalSleep", updates(data.goalsUpdated, goals(data.sleepGoals, "sleep")));
            }
        }
        return result;
    }

    /** The five-minute records summed by half hour (UTC, yyyy-MM-dd HH:mm:ss). */
    private static TreeMap<String, Record> halfHours(Data data) {
        TreeMap<String, Record> slots = new TreeMap<String, Record>();
        for (Map.Entry<Long, Record> minute : data.minutes.entrySet()) {
            String key = BackendStub.format(minute.getKey() / (30 * MINUTE) * (30 * MINUTE), TIME);
            Record slot = slots.get(key);
            int[] sum = slot == null ? new int[5] : slot.sport;
            for (int i = 0; i < 5; i++) {
                sum[i] += minute.getValue().sport[i];
            }
            String updated = slot == null || later(minute.getValue().updated, slot.updated) ? minute.getValue().updated : slot.updated;
            slots.put(key, new Record(sum, updated));
        }
        return slots;
    }

    private static boolean later(String time, String than) {
        return than == null || time.compareTo(than) > 0;
    }

    private static Map<String, Object> sport(String start, int[] sport) {
        Map<String, Object> item = new LinkedHashMap<String, Object>();
        item.put("start", start);
        item.put("sport", sport);
        return item;
    }

    private static Map<String, Object> updates(String updateTime, List<Object> list) {
        Map<String, Object> part = new LinkedHashMap<String, Object>();
        part.put("updateTime", updateTime);
        part.put("list", list);
        return part;
    }

    private static List<Object> goals(TreeMap<String, ?> goals, String name) {
        List<Object> list = new ArrayList<Object>();
        for (Map.Entry<String, ?> goal : goals.entrySet()) {
            Map<String, Object> item = new LinkedHashMap<String, Object>();
            item.put("start", goal.getKey());
            item.put(name, goal.getValue() instanceof String ? Double.valueOf((String) goal.getValue()) : goal.getValue());
            list.add(item);
        }
        return list;
    }

    /** Minutes with steps in the local day starting at date (UTC), and the longest unbroken run. */
    private Object activityTimes(BackendStub.Call call) throws Exception {
        Data data = data(target(call).uid);
        SimpleDateFormat format = new SimpleDateFormat(TIME);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        long from = format.parse(call.param("date")).getTime();
        int total = 0;
        int longest = 0;
        int run = 0;
        long next = -1;
        for (Map.Entry<Long, Record> minute : data.minutes.subMap(from, from + BackendStub.DAY).entrySet()) {
            if (minute.getValue().sport[0] > 0) {
                total += 5;
                run = minute.getKey() == next ? run + 5 : 5;
                longest = Math.max(longest, run);
                next = minute.getKey() + 5 * MINUTE;
            }
        }
        Map<String, Object> result = new LinkedHashMap<String, Object>();
        result.put("sumActiv", total);
        result.put("lestActiv", longest);
        result.put("lastUpdateTime", data.lastUpload);
        return result;
    }

    /** The steps of each day in [from, to) that has data. */
    private Object friendDaySteps(BackendStub.Call call) {
        Data data = data(target(call).uid);
        List<Object> list = new ArrayList<Object>();
        for (Map.Entry<String, Record> day : data.days.subMap(call.param("from").substring(0, 10), call.param("to").substring(0, 10)).entrySet()) {
            Map<String, Object> item = new LinkedHashMap<String, Object>();
            item.put("date", day.getKey());
            item.put("steps", day.getValue().sport[0]);
            list.add(item);
        }
        return list;
    }

    /** A user's profile and statistics: days used, average and best day and week. */
    private Object detail(BackendStub.Call call) {
        User self = call.user();
        User user = target(call);
        Data data = data(user.uid);
        Map<String, Object> result = new LinkedHashMap<String, Object>();
        result.put("lastUpdateTime", data.lastUpload);
        result.put("uname", user.uname);
        result.put("avatar", user.avatar);
        DeviceApi.Device device = mStub.device.deviceOf(user.uid);
        if (device != null) {
            result.put("did", device.did);
        } else if (mStub.device.hasWatch(user.uid)) {
            // as getUserDev.do: the watch is the user's device, kept under id 0
            result.put("did", 0);
        }
        int friends = 0;
        List<Object> mutual = new ArrayList<Object>();
        mutual.add(brief(self));
        for (User other : mStub.users.values()) {
            if (mStub.friend.isFriend(user.uid, other.uid)) {
                friends++;
                if (other != self && mStub.friend.isFriend(self.uid, other.uid)) {
                    mutual.add(brief(other));
                }
            }
        }
        result.put("friendsNumber", friends);
        result.put("sportStartDate", user.sportStartDate);
        result.put("mutualFriends", mutual);
        int days = 0;
        long total = 0;
        String[] bestDay = new String[2];
        int[] bestDayValue = new int[2];
        Map<String, int[]> weeks = new TreeMap<String, int[]>();
        for (Map.Entry<String, Record> day : data.days.entrySet()) {
            int[] sport = day.getValue().sport;
            if (sport[0] > 0) {
                days++;
                total += sport[0];
            }
            for (int k = 0; k < 2; k++) {
                int value = sport[k * 2];
                if (value > bestDayValue[k]) {
                    bestDayValue[k] = value;
                    bestDay[k] = day.getKey();
                }
            }
            int[] week = weeks.computeIfAbsent(monday(day.getKey()), w -> new int[2]);
            week[0] += sport[0];
            week[1] += sport[2];
        }
        result.put("totalDays", days);
        result.put("averageDailySteps", days == 0 ? 0 : (int) (total / days));
        String[] bestWeek = new String[2];
        int[] bestWeekValue = new int[2];
        for (Map.Entry<String, int[]> week : weeks.entrySet()) {
            for (int k = 0; k < 2; k++) {
                if (week.getValue()[k] > bestWeekValue[k]) {
                    bestWeekValue[k] = week.getValue()[k];
                    bestWeek[k] = week.getKey();
                }
            }
        }
        String[] names = {"Steps", "Floors"};
        for (int k = 0; k < 2; k++) {
            if (bestDay[k] != null) {
                Map<String, Object> best = new LinkedHashMap<String, Object>();
                best.put("date", bestDay[k]);
                best.put("value", bestDayValue[k]);
                result.put("max" + names[k] + "OfDay", best);
            }
            if (bestWeek[k] != null) {
                Map<String, Object> best = new LinkedHashMap<String, Object>();
                best.put("start", bestWeek[k]);
                best.put("over", addDays(bestWeek[k], 6));
                best.put("value", bestWeekValue[k]);
                result.put("max" + names[k] + "OfWeek", best);
            }
        }
        return result;
    }

    private static Map<String, Object> brief(User user) {
        Map<String, Object> item = new LinkedHashMap<String, Object>();
        item.put("uid", user.uid);
        item.put("uname", user.uname);
        item.put("avatar", user.avatar);
        return item;
    }

    /** The Monday of the day's week, as the app counts weeks. */
    private static String monday(String day) {
        Calendar cal = utcDay(day);
        return addDays(day, -((cal.get(Calendar.DAY_OF_WEEK) + 5) % 7));
    }

    private static String addDays(String day, int days) {
        return BackendStub.format(utcDay(day).getTimeInMillis() + days * BackendStub.DAY, "yyyy-MM-dd");
    }

    private static Calendar utcDay(String day) {
        Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        cal.clear();
        cal.set(Integer.parseInt(day.substring(0, 4)), Integer.parseInt(day.substring(5, 7)) - 1, Integer.parseInt(day.substring(8, 10)));
        return cal;
    }

    /** The goals from a date on: steps, and sleep in hours ("7.5"). */
    private Object setGoal(BackendStub.Call call) {
        Data data = data(call.user().uid);
        String date = call.param("date");
        data.stepsGoals.put(date, Integer.valueOf(call.param("steps")));
        data.sleepGoals.put(date, call.param("sleep"));
        data.goalsUpdated = data.stamp();
        return null;
    }

    /** What a share shows: for "today" the day of date, otherwise the user's record so far. */
    private Object share(BackendStub.Call call) {
        User user = call.user();
        Data data = data(user.uid);
        String type = call.param("type");
        String day = call.param("date").substring(0, 10);
        Record record = data.days.get(day);
        int[] sport = record == null ? new int[5] : record.sport;
        Map<String, Object> result = new LinkedHashMap<String, Object>();
        if ("today".equals(type)) {
            result.put("title", user.uname + " on " + day);
            result.put("intro", sport[0] + " steps, " + sport[2] + " floors, " + sport[3] + " kcal");
        } else {
            int days = 0;
            long total = 0;
            for (Record each : data.days.values()) {
                days += each.sport[0] > 0 ? 1 : 0;
                total += each.sport[0];
            }
            result.put("title", user.uname + "'s " + type);
            result.put("intro", total + " steps in " + days + " days");
        }
        String query = "?uid=" + user.uid + "&date=" + day;
        result.put("imageUrl", "http://api.fitnessapp.example/v2/share/image.do" + query);
        result.put("pageUrl", "http://api.fitnessapp.example/v2/share/page.do" + query);
        return result;
    }

    /** The day's picture: a bar as long as the day's share of its steps goal. */
    private Object shareImage(BackendStub.Call call) throws IOException {
        String day = call.param("date");
        int goal = stepsGoal(call.param("uid"), day);
        int width = Math.min(280, steps(call.param("uid"), day) * 280 / (goal == 0 ? 10000 : goal));
        BufferedImage image = new BufferedImage(300, 120, BufferedImage.TYPE_INT_RGB);
        Graphics2D graphics = image.createGraphics();
        graphics.setColor(Color.WHITE);
        graphics.fillRect(0, 0, 300, 120);
        graphics.setColor(new Color(0x2E9E5B));
        graphics.fillRect(10, 40, width, 40);
        graphics.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    /** The page a shared link opens. */
    private Object sharePage(BackendStub.Call call) {
        User user = mStub.users.get(call.param("uid"));
        String day = call.param("date");
        Record record = data(user.uid).days.get(day);
        return ("<html><body><h1>" + user.uname + " on " + day + "</h1><p>" + (record == null ? 0 : record.sport[0])
                + " steps</p></body></html>").getBytes(StandardCharsets.UTF_8);
    }
}
