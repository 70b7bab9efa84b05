package com.valdatec.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import backend.BackendStub;
import backend.User;

import com.valdatec.app.biz.LoginBiz;
import com.valdatec.app.db.DatabaseHelper;
import com.valdatec.app.util.SecurityUtils;

import java.lang.reflect.Field;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;

/** What the app's tests share: the backend stand-in, fresh accounts, log-in and waiting. */
public final class AppTestSupport {

    private static final AtomicInteger sNextAccount = new AtomicInteger((int) (System.nanoTime() % 1000000));

    private AppTestSupport() {
    }

    /** Starts the backend stand-in and forgets the database of the test before, as a new process would. */
    public static BackendStub backend() throws Exception {
        for (String name : new String[] {"sDbHelper", "sDb"}) {
            Field field = DatabaseHelper.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, null);
        }
        return BackendStub.start();
    }

    public static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /** A phone number no test used before. */
    public static String newAccount() {
        return String.format("139%08d", sNextAccount.incrementAndGet());
    }

    /** Registers an account on the stand-in, with the password as the app sends it. */
    public static User registerOnServer(String account, String password) throws Exception {
        User user = backend().newUser(account);
        user.password = SecurityUtils.encrypt(password);
        return user;
    }

    /** Registers a named user and logs the app in as that user, through the app's own log-in. */
    public static User loggedInUser(String name) throws Exception {
        User user = registerOnServer(newAccount(), "secret123");
        user.uname = name;
        assertEquals(0, new LoginBiz(context()).loginDS(user.account, "secret123", null));
        return user;
    }

    /** Runs the main looper until the condition holds, while the app's worker threads go on. */
    public static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting");
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }
}
