// Part of the backend stand-in: accounts, passwords, verify codes, tokens, profiles, avatars and push
// bindings.
package backend;

import java.security.SecureRandom;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

class AccountApi {

    private final BackendStub mStub;
    private final SecureRandom mRandom = new SecureRandom();
    /** Verify codes and the randoms they earned, by purpose and phone. */
    private final Map<String, String> mCodes = new HashMap<String, String>();
    private final Map<String, String> mRandoms = new HashMap<String, String>();
    /** The verify code last sent to each phone. */
    private final Map<String, String> mLastCodes = new HashMap<String, String>();
    private final Map<String, byte[]> mAvatars = new HashMap<String, byte[]>();
    /** Push device ids bound to each uid. */
    final Map<String, String> pushDevices = new HashMap<String, String>();

    AccountApi(BackendStub stub) {
        mStub = stub;
        stub.route("/v2/user/login.do", this::login);
        stub.route("/v2/token/getToken.do", this::login);
        stub.route("/v2/user/register/getVeriCode.do", c -> sendCode(c, "register"));
        stub.route("/v2/user/register/checkVeriCode.do", c -> checkCode(c, "register"));
        stub.route("/v2/user/register/setPassword.do", this::register);
        stub.route("/v2/user/password/getVeriCode.do", c -> sendCode(c, "reset"));
        stub.route("/v2/user/password/checkVeriCode.do", c -> checkCode(c, "reset"));
        stub.route("/v2/user/password/setPassword.do", this::resetPassword);
        stub.route("/v2/user/checkPassword.do", this::checkPassword);
        stub.route("/v2/user/updatePassword.do", this::updatePassword);
        stub.route("/v2/user/setInfo.do", this::setInfo);
        stub.route("/v2/user/getInfo.do", c -> userInfo(c.user()));
        stub.route("/v2/user/uploadAvatar.do", this::uploadAvatar);
        stub.route("/getAvatar.do", this::getAvatar);
        stub.route("/v2/push/bind.do", c -> {
            pushDevices.put(c.user().uid, c.param("device"));
            return null;
        });
        stub.route("/v2/push/unbind.do", c -> {
            pushDevices.remove(c.user().uid);
            return null;
        });
    }

    /** login.do answers a token and the profile; getToken.do answers the token alone. */
    private Object login(BackendStub.Call call) {
        User user = mStub.findAccount(call.param("account"));
        if (user == null) {
            throw new BackendStub.Reply(1001, "account not registered");
        }
        if (!user.password.equals(call.param("password"))) {
            throw new BackendStub.Reply(1500, "wrong password");
        }
        String token = mStub.issueToken(user);
        return call.path.endsWith("getToken.do") ? token : session(user, token);
    }

    private Object sendCode(BackendStub.Call call, String purpose) {
        String phone = call.param("phone");
        boolean registered = mStub.findAccount(phone) != null;
        if ("register".equals(purpose) && registered) {
            throw new BackendStub.Reply(1100, "account registered already");
        }
        if ("reset".equals(purpose) && !registered) {
            throw new BackendStub.Reply(1101, "account not registered");
        }
        String code = String.format("%04d", mRandom.nextInt(10000));
        mCodes.put(purpose + phone, code);
        mLastCodes.put(phone, code);
        mStub.log("verify code for " + purpose + " of " + phone + ": " + code);
        return null;
    }

    String lastCode(String phone) {
        return mLastCodes.get(phone);
    }

    private Object checkCode(BackendStub.Call call, String purpose) {
        String phone = call.param("phone");
        String code = mCodes.get(purpose + phone);
        if (code == null || !code.equals(call.param("code"))) {
            throw new BackendStub.Reply(1301, "wrong verify code");
        }
        mCodes.remove(purpose + phone);
        String random = UUID.randomUUID().toString();
        mRandoms.put(purpose + phone, random);
        return random;
    }

    /** Takes the random a checked verify code earned, once. */
    private void useRandom(String key, String random) {
        if (random == null || !random.equals(mRandoms.remove(key))) {
            throw new BackendStub.Reply(1302, "verify again");
        }
    }

    private Object register(BackendStub.Call call) {
        String phone = call.param("phone");
        useRandom("register" + phone, call.param("random"));
        if (mStub.findAccount(phone) != null) {
            throw new BackendStub.Reply(1100, "account registered already");
        }
        User user = mStub.newUser(phone);
        user.password = call.param("password");
        return session(user, mStub.issueToken(user));
    }

    private Object resetPassword(BackendStub.Call call) {
        String phone = call.param("phone");
        useRandom("reset" + phone, call.param("random"));
        mStub.findAccount(phone).password = call.param("password");
        return null;
    }

    private Object checkPassword(BackendStub.Call call) {
        User user = call.user();
        if (!user.password.equals(call.param("password"))) {
            throw new BackendStub.Reply(1500, "wrong password");
        }
        String random = UUID.randomUUID().toString();
        mRandoms.put("modify" + user.uid, random);
        return random;
    }

    private Object updatePassword(BackendStub.Call call) {
        User user = call.user();
        useRandom("modify" + user.uid, call.param("random"));
        user.password = call.param("password");
        return null;
    }

    private Object setInfo(BackendStub.Call call) {
        User user = call.user();
        Map<String, String> p = call.params;
        if (p.containsKey("uname")) {
            user.uname = p.get("uname");
        }
        if (p.containsKey("sex")) {
            user.sex = Integer.valueOf(p.get("sex"));
        }
        if (p.containsKey("weight")) {
            user.weight = Integer.valueOf(p.get("weight"));
        }
        if (p.containsKey("height")) {
            user.height = Integer.valueOf(p.get("height"));
        }
        if (p.containsKey("birthday")) {
            user.birthday = p.get("birthday");
        }
        user.updateTime = BackendStub.now();
        return null;
    }

    private Object uploadAvatar(BackendStub.Call call) {
        User user = call.user();
        byte[] image = call.files.get("avatar");
        if (image == null || image.length == 0) {
            throw new BackendStub.Reply(1600, "no avatar");
        }
        String name = user.uid + "_" + System.currentTimeMillis() + ".jpg";
        mAvatars.put(name, image);
        user.avatar = name;
        user.updateTime = BackendStub.now();
        return name;
    }

    /** Keeps the image as the user's avatar, as uploadAvatar does, and returns its name. */
    String keepAvatar(User user, byte[] image) {
        String name = user.uid + "_" + System.currentTimeMillis() + ".jpg";
        mAvatars.put(name, image);
        user.avatar = name;
        return name;
    }

    private Object getAvatar(BackendStub.Call call) {
        // an unknown avatar answers no bytes, which the app reads as no avatar
        byte[] image = mAvatars.get(call.param("avatar"));
        return image == null ? new byte[0] : image;
    }

    private static Map<String, Object> session(User user, String token) {
        Map<String, Object> data = new LinkedHashMap<String, Object>();
        data.put("token", token);
        data.put("userInfo", userInfo(user));
        return data;
    }

    static Map<String, Object> userInfo(User user) {
        Map<String, Object> info = new LinkedHashMap<String, Object>();
        info.put("uid", user.uid);
        info.put("uname", user.uname);
        info.put("avatar", user.avatar);
        info.put("sex", user.sex);
        info.put("height", user.height);
        info.put("weight", user.weight);
        info.put("birthday", user.birthday);
        info.put("registTime", user.registTime);
        info.put("updateTime", user.updateTime);
        info.put("uploadLog", false);
        info.put("sportStartDate", user.sportStartDate);
        return info;
    }
}
