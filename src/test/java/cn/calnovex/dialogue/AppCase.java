package cn.calnovex.dialogue;

import android.app.Application;

import java.lang.reflect.Field;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Each test gets its own application, so the process-wide Store must start anew, and a voice scan
 * queued by an earlier test must finish first: it would take this test's scan request.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppCase {
    protected Application app;
    protected Store store;

    @Before public void freshApp() throws Exception {
        Field queued = FamilyVoices.class.getDeclaredField("scanQueued");
        queued.setAccessible(true);
        Sound.await(() -> ((AtomicBoolean) queued.get(null)).get() ? null : true);
        Field instance = Store.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        app = RuntimeEnvironment.getApplication();
        store = Store.get(app);
    }
}
