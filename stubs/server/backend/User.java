// Part of the backend stand-in: one account and its profile, as the server keeps it.
package backend;

public class User {
    public final String uid;
    public String account;
    /** The password as the app sends it (its hash). */
    public String password;
    public String uname;
    public String avatar;
    public Integer sex;
    public Integer height;
    public Integer weight;
    public String birthday;
    public final String registTime = BackendStub.now();
    public String updateTime = BackendStub.now();
    public String sportStartDate = BackendStub.format(System.currentTimeMillis(), "yyyy-MM-dd");

    User(String uid, String account) {
        this.uid = uid;
        this.account = account;
    }
}
