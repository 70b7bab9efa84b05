// Part of the backend stand-in: friendships, friend requests and their read flags, user search,
// WeChat invites and the 7-day step ranking of a user and their friends.
package backend;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class FriendApi {

    /** One user's side of a relation; status numbered as the app's FriendRelationModel. */
    static class Relation {
        int status;
        String updateTime;
        boolean read;
    }

    static final int ADD = 1, BE_ADDED = 2, REFUSE = 3, BE_REFUSED = 4, AGREE = 5, BE_AGREED = 6,
            DELETE = 7, BE_DELETED = 8;

    private final BackendStub mStub;
    /** Relations by uid, then by the other user's uid. */
    private final Map<String, Map<String, Relation>> mRelations = new HashMap<String, Map<String, Relation>>();
    private long mLastStamp;

    FriendApi(BackendStub stub) {
        mStub = stub;
        stub.route("/v2/friend/getLastFriends.do", this::lastFriends);
        stub.route("/v2/user/search.do", this::search);
        stub.route("/v2/friend/add.do", this::add);
        stub.route("/v2/friend/agree.do", this::agree);
        stub.route("/v2/friend/refuse.do", this::refuse);
        stub.route("/v2/friend/delete.do", this::delete);
        stub.route("/v2/friend/agreeInvite.do", this::agreeInvite);
        stub.route("/v2/friend/updateFriendsReadFlag.do", this::readFlag);
        stub.route("/v2/pedometer/data/7dayStepRanking.do", this::ranking);
    }

    /** The status of other as uid sees it, 0 for none. */
    public int status(String uid, String other) {
        Relation relation = relations(uid).get(other);
        return relation == null ? 0 : relation.status;
    }

    boolean isFriend(String uid, String other) {
        int status = status(uid, other);
        return status == AGREE || status == BE_AGREED;
    }

    /** Whether uid has read the latest change of its relation with other. */
    public boolean isRead(String uid, String other) {
        Relation relation = relations(uid).get(other);
        return relation != null && relation.read;
    }

    private Map<String, Relation> relations(String uid) {
        Map<String, Relation> map = mRelations.get(uid);
        if (map == null) {
            map = new LinkedHashMap<String, Relation>();
            mRelations.put(uid, map);
        }
        return map;
    }

    /** Sets both sides of a relation; the other side has a change to read. */
    synchronized void set(String uid, int status, String other, int otherStatus) {
        long stamp = Math.max(System.currentTimeMillis(), mLastStamp + 1);
        mLastStamp = stamp;
        String time = BackendStub.format(stamp, "yyyy-MM-dd HH:mm:ss.SSS");
        put(uid, other, status, time, true);
        put(other, uid, otherStatus, time, false);
    }

    private void put(String uid, String other, int status, String time, boolean read) {
        Relation relation = new Relation();
        relation.status = status;
        relation.updateTime = time;
        relation.read = read;
        relations(uid).put(other, relation);
    }

    /**
     * The user and their friends by their steps of the last 7 days (today and the 6 before, in the
     * caller's time zone), most first.
     */
    private Object ranking(BackendStub.Call call) {
        User user = call.user();
        long today = System.currentTimeMillis() + Long.parseLong(call.param("timeZone")) * 3600 * 1000;
        List<String> uids = new ArrayList<String>();
        uids.add(user.uid);
        for (String other : relations(user.uid).keySet()) {
            if (isFriend(user.uid, other)) {
                uids.add(other);
            }
        }
        List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
        for (String uid : uids) {
            User member = mStub.users.get(uid);
            int todaySteps = mStub.sport.steps(uid, BackendStub.format(today, "yyyy-MM-dd"));
            int steps = todaySteps;
            for (int i = 1; i < 7; i++) {
                steps += mStub.sport.steps(uid, BackendStub.format(today - i * BackendStub.DAY, "yyyy-MM-dd"));
            }
            Map<String, Object> item = new LinkedHashMap<String, Object>();
            item.put("uid", uid);
            item.put("uname", member.uname);
            item.put("avatar", member.avatar);
            item.put("value", steps);
            item.put("todaySteps", todaySteps);
            // 1: a relative without a phone of their own (createRelativeAccount.do), whose pedometer the user sets up
            item.put("relative", member.account == null ? 1 : 0);
            list.add(item);
        }
        list.sort((a, b) -> (Integer) b.get("value") - (Integer) a.get("value"));
        for (int i = 0; i < list.size(); i++) {
            list.get(i).put("ranking", i + 1);
        }
        Map<String, Object> data = new LinkedHashMap<String, Object>();
        data.put("lastUpdateTime", BackendStub.now());
        data.put("curServerUtcTime", BackendStub.now());
        data.put("list", list);
        return data;
    }

    /** The relations changed after updateTime (all without it), with the other user's profile. */
    private Object lastFriends(BackendStub.Call call) {
        User user = call.user();
        String since = call.param("updateTime");
        List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
        for (Map.Entry<String, Relation> e : relations(user.uid).entrySet()) {
            Relation relation = e.getValue();
            if (since != null && !since.isEmpty() && relation.updateTime.compareTo(since) <= 0) {
                continue;
            }
            User other = mStub.users.get(e.getKey());
            Map<String, Object> item = profile(other, relation.status);
            item.put("updateTime", relation.updateTime);
            list.add(item);
        }
        return list;
    }

    /** Users whose account or uid is the keyword or whose name holds it. */
    private Object search(BackendStub.Call call) {
        User user = call.user();
        String keyword = call.param("keyword");
        List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
        for (User other : mStub.users.values()) {
            if (keyword.equals(other.account) || keyword.equals(other.uid)
                    || (other.uname != null && other.uname.contains(keyword))) {
                list.add(profile(other, status(user.uid, other.uid)));
            }
        }
        return list;
    }

    private static Map<String, Object> profile(User user, int status) {
        Map<String, Object> item = new LinkedHashMap<String, Object>();
        item.put("uid", user.uid);
        item.put("uname", user.uname);
        item.put("avatar", user.avatar);
        item.put("status", status);
        return item;
    }

    /** A request; if the other asked first, they become friends. */
    private Object add(BackendStub.Call call) {
        User user = call.user();
        String fid = call.param("fid");
        if (!mStub.users.containsKey(fid)) {
            throw new BackendStub.Reply(1401, "no such user");
        }
        if (user.uid.equals(fid)) {
            throw new BackendStub.Reply(1704, "cannot add oneself");
        }
        int status = status(user.uid, fid);
        if (status == AGREE || status == BE_AGREED) {
            throw new BackendStub.Reply(1702, "friends already");
        }
        if (status == ADD) {
            throw new BackendStub.Reply(1700, "request sent already");
        }
        if (status == BE_ADDED) {
            set(user.uid, AGREE, fid, BE_AGREED);
            throw new BackendStub.Reply(1702, "friends now");
        }
        set(user.uid, ADD, fid, BE_ADDED);
        return null;
    }

    private Object agree(BackendStub.Call call) {
        answer(call, AGREE, BE_AGREED);
        return null;
    }

    private Object refuse(BackendStub.Call call) {
        answer(call, REFUSE, BE_REFUSED);
        return null;
    }

    /** Answers a request the other user sent: 1702 if friends already, 1701 if there is none. */
    private void answer(BackendStub.Call call, int status, int otherStatus) {
        User user = call.user();
        String fid = call.param("fid");
        if (isFriend(user.uid, fid)) {
            throw new BackendStub.Reply(1702, "friends already");
        }
        if (status(user.uid, fid) != BE_ADDED) {
            throw new BackendStub.Reply(1701, "no such request");
        }
        set(user.uid, status, fid, otherStatus);
    }

    private Object delete(BackendStub.Call call) {
        User user = call.user();
        String fid = call.param("fid");
        if (!isFriend(user.uid, fid)) {
            throw new BackendStub.Reply(1703, "not friends");
        }
        set(user.uid, DELETE, fid, BE_DELETED);
        return null;
    }

    /** Accepts a WeChat invite from fid: they become friends at once. */
    private Object agreeInvite(BackendStub.Call call) {
        User user = call.user();
        String fid = call.param("fid");
        if (!mStub.users.containsKey(fid) || user.uid.equals(fid)) {
            throw new BackendStub.Reply(1701, "no such invite");
        }
        if (!isFriend(user.uid, fid)) {
            set(user.uid, AGREE, fid, BE_AGREED);
        }
        return null;
    }

    /** Marks the relations with the listed users ("a, b") read. */
    private Object readFlag(BackendStub.Call call) {
        User user = call.user();
        for (String fid : call.param("fids").split(",")) {
            Relation relation = relations(user.uid).get(fid.trim());
            if (relation != null) {
                relation.read = true;
            }
        }
        return null;
    }
}
