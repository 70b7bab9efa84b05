// Part of the backend stand-in: the help-centre conversation (cc/customer), feedback, and the app's
// latest version with its APK file.
package backend;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.imageio.ImageIO;

public class MessageApi {

    /** Senders as the app files them: the user, and customer service (whose last time is msgLastTime). */
    public static final int SENDER_USER = 0;
    public static final int SENDER_SERVICE = 2;

    /** One message of a conversation, in the shape getMsg.do answers it. */
    public static class Msg {
        public String Id = UUID.randomUUID().toString();
        public int proType;
        public String time = BackendStub.now();
        public String link;
        public int sender;
        public List<Row> rows = new ArrayList<Row>();
        /** Set when the app reports the message read (updateMsgState.do); not sent. */
        public transient boolean read;
    }

    /** One part of a message: type 0 text (kw for a keyword), type 2 picture. */
    public static class Row {
        public int type;
        public String kw;
        public String content;
        public String bpUrl;
        public String spUrl;
        public String size;
        public String url;
    }

    private final BackendStub mStub;
    /** Each user's conversation with customer service, oldest first. */
    private final Map<String, List<Msg>> mConversations = new HashMap<String, List<Msg>>();
    private final Map<String, List<String>> mFeedback = new HashMap<String, List<String>>();
    /** How often each user has asked for new messages (getMsg.do). */
    private final Map<String, Integer> mPolls = new HashMap<String, Integer>();
    /** The latest app release; null until one is published. */
    private Map<String, Object> mLatestApp;
    /** The APK file of each published version. */
    private final Map<String, byte[]> mApks = new HashMap<String, byte[]>();

    MessageApi(BackendStub stub) {
        mStub = stub;
        stub.route("/cc/customer/getMsg.do", this::getMsg);
        stub.route("/cc/customer/sendText.do", this::sendText);
        stub.route("/cc/customer/sendPic.do", this::sendPic);
        stub.route("/cc/customer/updateMsgState.do", this::updateMsgState);
        stub.route("/v2/feedback/add.do", c -> {
            feedback(c.user().uid).add(c.param("content"));
            return null;
        });
        stub.route("/v2/upgrade/app/latestInfo.do", this::latestInfo);
        stub.route("/apk/valdatec.apk", this::apk);
    }

    /** The user's conversation, oldest first. */
    public synchronized List<Msg> conversation(String uid) {
        return mConversations.computeIfAbsent(uid, k -> new ArrayList<Msg>());
    }

    /** How often the user's app has asked for new messages. */
    public synchronized int polls(String uid) {
        return mPolls.getOrDefault(uid, 0);
    }

    /** Feedback the user sent, oldest first. */
    public synchronized List<String> feedback(String uid) {
        return mFeedback.computeIfAbsent(uid, k -> new ArrayList<String>());
    }

    /** Customer service answers the user with a text; the app fetches it with getMsg.do. */
    public synchronized Msg reply(String uid, String text) {
        Msg msg = new Msg();
        msg.sender = SENDER_SERVICE;
        msg.rows.add(textRow(null, text));
        conversation(uid).add(msg);
        return msg;
    }

    /** Publishes a release: latestInfo.do reports it and its APK is served at the url it gives. */
    public synchronized void publishApp(String version, String desc, byte[] apk) {
        mApks.put(version, apk);
        Map<String, Object> latest = new HashMap<String, Object>();
        latest.put("version", version);
        latest.put("desc", desc);
        latest.put("url", "http://www.update-host.example/apk/valdatec.apk?version=" + version);
        mLatestApp = latest;
    }

    private synchronized Object latestInfo(BackendStub.Call call) {
        return mLatestApp;
    }

    private synchronized Object apk(BackendStub.Call call) {
        byte[] apk = mApks.get(call.param("version"));
        if (apk == null) {
            throw new BackendStub.Reply(404, "no such version");
        }
        return apk;
    }

    /** Messages from others than the user, from each sender's last time on (the app drops ids it has). */
    private synchronized Object getMsg(BackendStub.Call call) {
        String uid = call.user().uid;
        mPolls.merge(uid, 1, Integer::sum);
        Map<Integer, String> since = new HashMap<Integer, String>();
        since.put(SENDER_SERVICE, call.param("msgLastTime"));
        since.put(3, call.param("groupMsgLastTime"));
        since.put(4, call.param("pushLastTime"));
        List<Msg> news = new ArrayList<Msg>();
        for (Msg msg : conversation(uid)) {
            String from = since.get(msg.sender);
            if (from != null && msg.time.compareTo(from) >= 0) {
                news.add(msg);
            }
        }
        return news;
    }

    /** type 0 is a text the user wrote, type 1 a keyword the user picked. */
    private synchronized Object sendText(BackendStub.Call call) {
        String uid = call.user().uid;
        String content = call.param("content");
        Msg msg = new Msg();
        msg.sender = SENDER_USER;
        msg.rows.add(textRow("1".equals(call.param("type")) ? content : null, content));
        conversation(uid).add(msg);
        return new ArrayList<Msg>();
    }

    private synchronized Object sendPic(BackendStub.Call call) throws Exception {
        String uid = call.user().uid;
        byte[] pic = call.files.get("pic");
        BufferedImage image = pic == null ? null : ImageIO.read(new ByteArrayInputStream(pic));
        if (image == null) {
            throw new BackendStub.Reply(1600, "not a picture");
        }
        Row row = new Row();
        row.type = 2;
        row.size = image.getWidth() + "*" + image.getHeight();
        Msg msg = new Msg();
        msg.sender = SENDER_USER;
        msg.rows.add(row);
        conversation(uid).add(msg);
        return null;
    }

    /** id is a comma-separated list of message ids; each of the user's messages among them is read. */
    private synchronized Object updateMsgState(BackendStub.Call call) {
        List<String> ids = Arrays.asList(call.param("id").split(","));
        for (Msg msg : conversation(call.user().uid)) {
            if (ids.contains(msg.Id)) {
                msg.read = true;
            }
        }
        return null;
    }

    private static Row textRow(String keyword, String content) {
        Row row = new Row();
        row.kw = keyword;
        row.content = content;
        return row;
    }
}
