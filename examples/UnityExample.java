import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.Toast;

import com.pelronex.daldemexMatch.MainActivity;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Request;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * Plays Unity's part: launches MainActivity under Robolectric, then makes each call given in the
 * system property "calls" ("class method arg...; class method arg..."), as a Unity script does
 * through AndroidJavaObject (a static method on its class, else a new object of the class;
 * MainActivity's methods on the current activity). Arguments are int, float or String; "activity"
 * is the current activity and "null" is null; a varargs parameter takes the remaining words.
 * After each call it starts the app's activities that the call started, lets the app's background
 * work finish while running the main looper's tasks over a few seconds of its clock, and prints
 * every UnitySendMessage, every toast and the URL that a survey dialog's WebView loads.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = UnityExample.PrintedWebView.class)
public class UnityExample {
    /** Keeps each URL that a WebView loads, to be printed after the call. */
    @Implements(WebView.class)
    public static class PrintedWebView extends ShadowWebView {
        static final List<String> loaded = new ArrayList<>();

        @Implementation
        protected void loadUrl(String url) {
            loaded.add(url);
            super.loadUrl(url);
        }
    }

    public static void main(String[] args) {
        Result result = new JUnitCore().run(Request.method(UnityExample.class, "play"));
        result.getFailures().forEach(failure -> System.out.println(failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void play() throws Exception {
        Robolectric.buildActivity(MainActivity.class).setup();
        System.out.println("started " + UnityPlayer.currentActivity);
        Application app = RuntimeEnvironment.getApplication();
        int printed = 0;
        int toasts = 0;
        for (String call : System.getProperty("calls", "").split(";")) {
            String[] words = call.trim().split("\\s+");
            if (words[0].isEmpty()) {
                continue;
            }
            String className = words[0].contains(".") ? words[0] : "com.pelronex.daldemexMatch." + words[0];
            Class<?> type = Class.forName(className);
            Method method = find(type, words[1], words);
            Object target = Modifier.isStatic(method.getModifiers()) ? null
                    : type.isInstance(UnityPlayer.currentActivity)
                    ? UnityPlayer.currentActivity : type.getConstructor().newInstance();
            System.out.println("call " + call.trim() + " -> " + method.invoke(target, convert(method, words)));
            for (int i = 0; i < 40; i++) {
                Intent started;
                while ((started = shadowOf(app).getNextStartedActivity()) != null) {
                    if (started.getComponent() != null && app.getPackageName().equals(started.getComponent().getPackageName())) {
                        Robolectric.buildActivity(Class.forName(started.getComponent().getClassName())
                                .asSubclass(Activity.class), started).setup();
                    }
                }
                Thread.sleep(25);
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            }
            List<ShadowLog.LogItem> sent = ShadowLog.getLogsForTag(UnityPlayer.TAG);
            for (ShadowLog.LogItem item : sent.subList(printed, sent.size())) {
                System.out.println("UnitySendMessage " + item.msg);
            }
            printed = sent.size();
            List<Toast> shown = shadowOf(app).getShownToasts();
            for (Toast toast : shown.subList(toasts, shown.size())) {
                System.out.println("toast " + ReflectionHelpers.getField(Shadow.extract(toast), "text"));
            }
            toasts = shown.size();
            PrintedWebView.loaded.forEach(url -> System.out.println("WebView loads " + url));
            PrintedWebView.loaded.clear();
        }
    }

    /** The method of that name whose parameters take the given words. */
    private static Method find(Class<?> type, String name, String[] words) {
        for (Method method : type.getMethods()) {
            if (method.getName().equals(name) && convert(method, words) != null) {
                return method;
            }
        }
        throw new IllegalArgumentException("no method " + name + " taking " + (words.length - 2) + " arguments");
    }

    /** The method's arguments made from the words after the method's name, or null if they don't fit. */
    private static Object[] convert(Method method, String[] words) {
        Class<?>[] params = method.getParameterTypes();
        int fixed = method.isVarArgs() ? params.length - 1 : params.length;
        if (words.length - 2 < fixed || !method.isVarArgs() && words.length - 2 > fixed) {
            return null;
        }
        Object[] values = new Object[params.length];
        try {
            for (int i = 0; i < fixed; i++) {
                values[i] = value(params[i], words[i + 2]);
            }
            if (method.isVarArgs()) {
                Class<?> part = params[fixed].getComponentType();
                values[fixed] = Array.newInstance(part, words.length - 2 - fixed);
                for (int i = 0; i < words.length - 2 - fixed; i++) {
                    Array.set(values[fixed], i, value(part, words[i + 2 + fixed]));
                }
            }
            return values;
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    private static Object value(Class<?> param, String word) {
        if (word.equals("null") && !param.isPrimitive()) {
            return null;
        } else if (word.equals("activity") && param.isInstance(UnityPlayer.currentActivity)) {
            return UnityPlayer.currentActivity;
        } else if (param == int.class) {
            return Integer.valueOf(word);
        } else if (param == float.class) {
            return Float.valueOf(word);
        } else if (param.isAssignableFrom(String.class)) {
            return word;
        }
        throw new IllegalArgumentException(param + " from " + word);
    }
}
