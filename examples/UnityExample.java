import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.pelronex.daldemexMatch.MainActivity;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Request;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Method;
import java.util.List;

/**
 * Plays Unity's part: launches MainActivity under Robolectric, then makes each call given in the
 * system property "calls" ("class method arg...; class method arg..."), as a Unity script does
 * through AndroidJavaObject (a new object of the class; MainActivity's methods on the current
 * activity), and prints every UnitySendMessage. Arguments are int, float or String.
 */
@RunWith(RobolectricTestRunner.class)
public class UnityExample {
    public static void main(String[] args) {
        Result result = new JUnitCore().run(Request.method(UnityExample.class, "play"));
        result.getFailures().forEach(failure -> System.out.println(failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void play() throws Exception {
        Robolectric.buildActivity(MainActivity.class).setup();
        System.out.println("started " + UnityPlayer.currentActivity);
        int printed = 0;
        for (String call : System.getProperty("calls", "").split(";")) {
            String[] words = call.trim().split("\\s+");
            if (words[0].isEmpty()) {
                continue;
            }
            String className = words[0].contains(".") ? words[0] : "com.pelronex.daldemexMatch." + words[0];
            Class<?> type = Class.forName(className);
            Object target = type.isInstance(UnityPlayer.currentActivity)
                    ? UnityPlayer.currentActivity : type.getConstructor().newInstance();
            Object[] values = new Object[words.length - 2];
            Method method = find(type, words[1], words, values);
            System.out.println("call " + call.trim() + " -> " + method.invoke(target, values));
            shadowOf(Looper.getMainLooper()).idle();
            List<ShadowLog.LogItem> sent = ShadowLog.getLogsForTag(UnityPlayer.TAG);
            for (ShadowLog.LogItem item : sent.subList(printed, sent.size())) {
                System.out.println("UnitySendMessage " + item.msg);
            }
            printed = sent.size();
        }
    }

    /** The method of that name and argument count whose parameters take the given words. */
    private static Method find(Class<?> type, String name, String[] words, Object[] values) {
        for (Method method : type.getMethods()) {
            if (method.getName().equals(name) && method.getParameterCount() == values.length
                    && convert(method.getParameterTypes(), words, values)) {
                return method;
            }
        }
        throw new IllegalArgumentException("no method " + name + " taking " + values.length + " arguments");
    }

    private static boolean convert(Class<?>[] params, String[] words, Object[] values) {
        try {
            for (int i = 0; i < params.length; i++) {
                String word = words[i + 2];
                values[i] = params[i] == int.class ? Integer.valueOf(word)
                        : params[i] == float.class ? Float.valueOf(word)
                        : params[i] == String.class ? word : null;
                if (values[i] == null) {
                    return false;
                }
            }
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }
}
