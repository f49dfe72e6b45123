package cn.calnovex.dialogue;

import android.app.Application;

import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Each test gets its own application, so the process-wide Store must start anew. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppCase {
    protected Application app;
    protected Store store;

    @Before public void freshApp() throws Exception {
        Field instance = Store.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        app = RuntimeEnvironment.getApplication();
        store = Store.get(app);
    }
}
