// Part of the backend stand-in: the device endpoints. It keeps the wristbands the maker activated
// and whom each is bound to, each user's display config and alarms, and builds from them (and the
// user's profile and goal) the config, name and alarm/goal blocks the app passes on to the band.
package backend;

import com.samsung.android.sdk.bt.gatt.DamaiBand;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class DeviceApi {

    /** A device the maker activated, and the user it is bound to (null while unbound). */
    static class Device {
        final int did;
        String uid;
        String bindTime;
        Integer firmwareVersion;
        Integer power;

        Device(int did) {
            this.did = did;
        }
    }

    /** A user's display config: the menu bit mask the band shows and the hand it is worn on. */
    static class Config {
        /** Everything shown until the user hides something. */
        int menu = 0xFFF;
        /** 1 = left hand. */
        int handMode;
        int version;
        String updateTime = BackendStub.now();
        /** When the band last confirmed it took the issued blocks. */
        String confirmTime;
    }

    /** An alarm: status 0 off, 1 once, 2 repeating on the week days (bit 0 = Sunday). */
    static class Clock {
        int status;
        String start;
        int range;
        int week;
    }

    private final BackendStub mStub;
    private final Map<Integer, Device> mDevices = new HashMap<Integer, Device>();
    private final Map<String, Config> mConfigs = new HashMap<String, Config>();
    private final Map<String, List<Clock>> mClocks = new HashMap<String, List<Clock>>();
    /** When each user bound a watch (bindwatch.do); a watch has no numeric id. */
    private final Map<String, String> mWatches = new HashMap<String, String>();

    DeviceApi(BackendStub stub) {
        mStub = stub;
        stub.route("/v2/user/getUserDev.do", this::getUserDev);
        stub.route("/v2/pedometer/getConfig.do", this::getConfig);
        stub.route("/v2/pedometer/updateConfig.do", this::updateConfig);
        stub.route("/v2/pedometer/getBinding.do", this::getBinding);
        stub.route("/v2/pedometer/bind.do", this::bind);
        stub.route("/v2/pedometer/bindwatch.do", this::bindWatch);
        stub.route("/v2/user/createRelativeAccount.do", this::createRelative);
        stub.route("/v2/pedometer/getIssuedConfig.do", this::getIssuedConfig);
        stub.route("/v2/pedometer/confirmIssuedSuccess.do", this::confirmIssued);
        stub.route("/v2/pedometer/clock/get.do", this::getClocks);
        stub.route("/v2/pedometer/clock/update.do", this::updateClocks);
        stub.route("/v2/pedometer/clock/delete.do", c -> {
            mClocks.remove(c.user().uid);
            return null;
        });
    }

    /** The maker activates a device with this id: from now on it can be bound. */
    public synchronized void activate(int did) {
        if (!mDevices.containsKey(did)) {
            mDevices.put(did, new Device(did));
        }
    }

    /** The user the device is bound to, or null. */
    public synchronized String ownerOf(int did) {
        Device device = mDevices.get(did);
        return device == null ? null : device.uid;
    }

    /** The device bound to the user, or null. */
    synchronized Device deviceOf(String uid) {
        for (Device device : mDevices.values()) {
            if (uid.equals(device.uid)) {
                return device;
            }
        }
        return null;
    }

    /** What an upload says of the device: its battery and firmware. */
    synchronized void reported(int did, int power, int firmwareVersion) {
        Device device = mDevices.get(did);
        if (device != null) {
            device.power = power;
            device.firmwareVersion = firmwareVersion;
        }
    }

    /** The user's display config as stored: {menu bit mask, hand mode}. */
    public int[] displayConfig(String uid) {
        Config config = configOf(uid);
        return new int[] {config.menu, config.handMode};
    }

    synchronized Config configOf(String uid) {
        Config config = mConfigs.get(uid);
        if (config == null) {
            config = new Config();
            mConfigs.put(uid, config);
        }
        return config;
    }

    /** pInfo is left out when the user has no device: the app then drops its local binding. */
    private Object getUserDev(BackendStub.Call call) {
        Device device = deviceOf(call.user().uid);
        Map<String, Object> data = new LinkedHashMap<String, Object>();
        if (device != null) {
            data.put("pInfo", deviceInfo(device));
        } else if (hasWatch(call.user().uid)) {
            // a watch (type 3) has no did: the app keeps a watch binding with id 0
            Map<String, Object> info = new LinkedHashMap<String, Object>();
            info.put("bindTime", mWatches.get(call.user().uid));
            info.put("type", 3);
            data.put("pInfo", info);
        }
        return data;
    }

    private synchronized Object bindWatch(BackendStub.Call call) {
        mWatches.put(call.user().uid, BackendStub.now());
        return null;
    }

    /** Whether the user bound a watch. */
    public synchronized boolean hasWatch(String uid) {
        return mWatches.containsKey(uid);
    }

    /** Nothing when the app already holds the config of this update time. */
    private Object getConfig(BackendStub.Call call) {
        Config config = configOf(call.user().uid);
        if (config.updateTime.equals(call.param("updateTime"))) {
            return null;
        }
        Map<String, Object> data = new LinkedHashMap<String, Object>();
        data.put("updateTime", config.updateTime);
        data.put("menu", config.menu);
        data.put("handMode", config.handMode);
        return data;
    }

    private Object updateConfig(BackendStub.Call call) {
        User user = call.user();
        if (deviceOf(user.uid) == null) {
            throw new BackendStub.Reply(2001, "no pedometer bound");
        }
        Config config = configOf(user.uid);
        config.menu = Integer.parseInt(call.param("menu"));
        config.handMode = Integer.parseInt(call.param("handMode"));
        config.version++;
        config.updateTime = BackendStub.now();
        return null;
    }

    /** Owners of the listed devices ("a,b,") that are bound. */
    private Object getBinding(BackendStub.Call call) {
        call.user();
        List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
        for (String did : call.param("dids").split(",")) {
            if (did.isEmpty()) {
                continue;
            }
            Device device = activated(Integer.parseInt(did.trim()), false);
            if (device != null && device.uid != null) {
                Map<String, Object> item = new LinkedHashMap<String, Object>();
                item.put("uid", device.uid);
                item.put("uname", mStub.users.get(device.uid).uname);
                item.put("did", device.did);
                item.put("bindTime", device.bindTime);
                list.add(item);
            }
        }
        return list;
    }

    /** Binds the device to fid (the caller, a friend or a relative); it leaves whoever had it. */
    private Object bind(BackendStub.Call call) {
        User user = call.user();
        String fid = call.param("fid");
        Device device = activated(Integer.parseInt(call.param("did")), true);
        bindTo(device, fid == null ? user.uid : fid);
        return deviceInfo(device);
    }

    /** A relative without a phone of their own: a new account with the device, a friend at once. */
    private Object createRelative(BackendStub.Call call) {
        User user = call.user();
        Device device = activated(Integer.parseInt(call.param("did")), true);
        User relative = mStub.newUser(null);
        relative.uname = call.param("remark");
        mStub.account.keepAvatar(relative, call.files.get("avatar"));
        mStub.friend.set(user.uid, FriendApi.AGREE, relative.uid, FriendApi.BE_AGREED);
        bindTo(device, relative.uid);
        Map<String, Object> data = new LinkedHashMap<String, Object>();
        data.put("uid", relative.uid);
        return data;
    }

    private Object getIssuedConfig(BackendStub.Call call) {
        User user = call.user();
        Device device = activated(Integer.parseInt(call.param("did")), true);
        if (!user.uid.equals(device.uid)) {
            throw new BackendStub.Reply(2001, "pedometer not bound to the user");
        }
        return issued(user, null, false, call.param("date"));
    }

    private Object confirmIssued(BackendStub.Call call) {
        configOf(call.user().uid).confirmTime = BackendStub.now();
        return null;
    }

    private Object getClocks(BackendStub.Call call) {
        List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
        for (Clock clock : clocksOf(call.user().uid)) {
            Map<String, Object> item = new LinkedHashMap<String, Object>();
            item.put("status", clock.status);
            item.put("start", clock.start);
            item.put("range", clock.range);
            item.put("week", clock.week);
            list.add(item);
        }
        return list;
    }

    /** The new alarms as parallel comma-separated lists, in order. */
    private Object updateClocks(BackendStub.Call call) {
        User user = call.user();
        String[] statuses = call.param("statuses").split(",");
        String[] starts = call.param("starts").split(",");
        String[] ranges = call.param("ranges").split(",");
        String[] weeks = call.param("weeks").split(",");
        List<Clock> clocks = new ArrayList<Clock>();
        for (int i = 0; i < statuses.length; i++) {
            Clock clock = new Clock();
            clock.status = Integer.parseInt(statuses[i]);
            clock.start = starts[i];
            clock.range = Integer.parseInt(ranges[i]);
            clock.week = Integer.parseInt(weeks[i]);
            clocks.add(clock);
        }
        synchronized (this) {
            mClocks.put(user.uid, clocks);
        }
        return null;
    }

    synchronized List<Clock> clocksOf(String uid) {
        List<Clock> clocks = mClocks.get(uid);
        return clocks == null ? new ArrayList<Clock>() : clocks;
    }

    /**
     * The blocks the band is given, as hex: config (profile, menu, hand), lattice (the name it
     * shows) and clockAndGoal (three alarms and the day's step goal). With ifNeeded, null when the
     * band confirmed them after the last change of config or profile.
     */
    Map<String, Object> issued(User user, String timeZone, boolean ifNeeded) {
        return issued(user, timeZone, ifNeeded, BackendStub.format(System.currentTimeMillis(), "yyyy-MM-dd"));
    }

    /** As above, with the step goal in force on the day (yyyy-MM-dd). */
    private Map<String, Object> issued(User user, String timeZone, boolean ifNeeded, String day) {
        Config config = configOf(user.uid);
        String confirmed = config.confirmTime;
        if (ifNeeded && confirmed != null && config.updateTime.compareTo(confirmed) <= 0
                && user.updateTime.compareTo(confirmed) <= 0) {
            return null;
        }
        Map<String, Object> data = new LinkedHashMap<String, Object>();
        data.put("config", hex(configBlock(user, config, timeZone)));
        data.put("lattice", hex(nameBlock(user)));
        data.put("clockAndGoal", hex(clockBlock(user, day)));
        return data;
    }

    /** 88 bytes: crc, version, user id, nickname, height, weight, birthday, menu, sex, zone, hand. */
    private static byte[] configBlock(User user, Config config, String timeZone) {
        byte[] b = new byte[88];
        DamaiBand.putShort(b, 2, config.version);
        DamaiBand.putInt(b, 4, Integer.parseInt(user.uid));
        byte[] nick = user.uname == null ? new byte[0] : user.uname.getBytes(StandardCharsets.UTF_8);
        System.arraycopy(nick, 0, b, 8, Math.min(16, nick.length));
        DamaiBand.putShort(b, 24, user.height == null ? 0 : user.height);
        DamaiBand.putShort(b, 26, user.weight == null ? 0 : user.weight);
        if (user.birthday != null) {
            String[] date = user.birthday.split("-");
            DamaiBand.putShort(b, 28, Integer.parseInt(date[0]));
            b[30] = (byte) Integer.parseInt(date[1]);
            b[31] = (byte) Integer.parseInt(date[2].substring(0, 2));
        }
        DamaiBand.putInt(b, 32, config.menu);
        b[36] = (byte) (user.sex == null ? 0 : user.sex);
        DamaiBand.putShort(b, 38, timeZone == null ? 0 : Integer.parseInt(timeZone));
        b[74] = (byte) config.handMode;
        DamaiBand.putShort(b, 0, DamaiBand.crc(b, 2, b.length));
        return b;
    }

    /** 196 bytes: crc, the name's length, 0, the name (UTF-8) the band's font draws. */
    private static byte[] nameBlock(User user) {
        byte[] b = new byte[196];
        byte[] name = user.uname == null ? new byte[0] : user.uname.getBytes(StandardCharsets.UTF_8);
        int length = Math.min(192, name.length);
        b[2] = (byte) length;
        System.arraycopy(name, 0, b, 4, length);
        DamaiBand.putShort(b, 0, DamaiBand.crc(b, 2, b.length));
        return b;
    }

    /**
     * 36 bytes: crc, three alarms of 10 (status, week days, wake range, year since 2012, month,
     * day, hour, minute, 0, 0; an unused one all 0) and the step goal.
     */
    private byte[] clockBlock(User user, String day) {
        byte[] b = new byte[36];
        List<Clock> clocks = clocksOf(user.uid);
        for (int i = 0; i < Math.min(3, clocks.size()); i++) {
            Clock clock = clocks.get(i);
            int at = 2 + i * 10;
            b[at] = (byte) clock.status;
            b[at + 1] = (byte) clock.week;
            b[at + 2] = (byte) clock.range;
            b[at + 3] = (byte) (Integer.parseInt(clock.start.substring(0, 4)) - 2012);
            b[at + 4] = (byte) Integer.parseInt(clock.start.substring(5, 7));
            b[at + 5] = (byte) Integer.parseInt(clock.start.substring(8, 10));
            b[at + 6] = (byte) Integer.parseInt(clock.start.substring(11, 13));
            b[at + 7] = (byte) Integer.parseInt(clock.start.substring(14, 16));
        }
        DamaiBand.putInt(b, 32, mStub.sport.stepsGoal(user.uid, day));
        DamaiBand.putShort(b, 0, DamaiBand.crc(b, 2, b.length));
        return b;
    }

    /** The activated device, or with mustExist code 2000 (not activated); null otherwise. */
    private synchronized Device activated(int did, boolean mustExist) {
        Device device = mDevices.get(did);
        if (device == null && mustExist) {
            throw new BackendStub.Reply(2000, "pedometer not exist");
        }
        return device;
    }

    private synchronized void bindTo(Device device, String uid) {
        Device old = deviceOf(uid);
        if (old != null && old != device) {
            old.uid = null;
            old.bindTime = null;
        }
        device.uid = uid;
        device.bindTime = BackendStub.now();
    }

    /** As bind.do and getUserDev.do answer it; type 2 is a wristband, 3 the later model (ids from 40000000). */
    private static Map<String, Object> deviceInfo(Device device) {
        Map<String, Object> info = new LinkedHashMap<String, Object>();
        info.put("did", device.did);
        info.put("bindTime", device.bindTime);
        info.put("type", device.did >= 40000000 ? 3 : 2);
        info.put("firmwareVersion", device.firmwareVersion);
        info.put("power", device.power);
        return info;
    }

    private static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02x", b & 0xFF));
        }
        return sb.toString();
    }
}
