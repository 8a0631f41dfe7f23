/*
 * Runs each requested call against the plugins inside a Robolectric activity and prints what it
 * returned, with the Facebook SDK's Graph traffic sent to a local GraphServer. call splits one
 * call into class, method and argument text, arguments cuts that text into pieces, and convert
 * turns each piece into its parameter's type. After each call the main looper is idled for a while
 * so that posted UI work and replies to Unity happen before the next call.
 */
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;

import com.facebook.Settings;
import com.ixsafen.FacebookPluginTest;
import com.unity3d.player.UnityPlayerActivity;
import com.veldatro.standin.GraphServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/**
 * The program's start under Robolectric: Unity's part and no more. A stand-in of Unity's player
 * activity hosts the plugins, then the calls in -Dcalls are made as Unity's scripts make them, by
 * class and method name, each separated by ';'. Arguments: text, numbers, true/false, a|b for a
 * string array, and activity for the host activity. What reaches Unity shows as UnitySendMessage lines.
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {
    /**
     * The default run when -Dcalls is empty: one Graph request, a session check, and an OBB check
     * whose only argument becomes the host activity.
     */
    private static final String SAMPLE = "com.ixsafen.FacebookPlugin.instance().graphRequest(me, GET, {\"fields\":\"id,name\"});"
            + " com.ixsafen.FacebookPlugin.instance().isSessionValid();"
            + " com.veldatro.plugins.obbdownloader.OBBHelper.isOBBDownloadRequired(activity)";

    @Test
    public void run() throws Exception {
        // OkHttp's URL handler goes in first; a JVM accepts this factory only once, which
        // useAndroidHttp guards.
        FacebookPluginTest.useAndroidHttp();
        GraphServer graph = new GraphServer();
        // Points the SDK at the local server's domain so Graph requests are answered there.
        Settings.setFacebookDomain(graph.domain());
        Activity activity = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
        String calls = System.getProperty("calls", "");
        // Blank pieces, such as after a trailing ';', are skipped below.
        for (String call : (calls.isEmpty() ? SAMPLE : calls).split(";")) {
            if (!call.isBlank()) {
                System.out.println(call.trim() + " returned " + call(call.trim(), activity));
                // About two seconds of sleeping and idling per call (100 × 20 ms), so asynchronous
                // replies print before the next call; one that takes longer shows after a later
                // call's line.
                for (int i = 0; i < 100; i++) {
                    Thread.sleep(20);
                    shadowOf(Looper.getMainLooper()).idle();
                }
            }
        }
        graph.stop();
    }

    private static Object call(String call, Activity activity) throws Exception {
        // Example: in com.ixsafen.FacebookPlugin.instance().isSessionValid(), the class is
        // everything before '.instance().' and the method name starts right after it.
        int at = call.indexOf(".instance().");
        boolean instance = at >= 0;
        String rest = instance ? call.substring(at + ".instance().".length()) : call;
        int open = rest.indexOf('(');
        // For a static call such as OBBHelper.isOBBDownloadRequired(activity), the last '.' before
        // '(' splits class from method; searching back from open keeps dots inside the arguments
        // out.
        int dot = instance ? at : rest.lastIndexOf('.', open);
        Class<?> type = Class.forName(call.substring(0, dot));
        String name = rest.substring(instance ? 0 : dot + 1, open);
        // Arguments end at the last ')', so parentheses inside them do not cut the list short.
        List<String> args = arguments(rest.substring(open + 1, rest.lastIndexOf(')')));
        // Instance calls go through the class's own static instance(), reaching the same object
        // Unity's scripts use.
        Object receiver = instance ? type.getMethod("instance").invoke(null) : null;
        for (Method method : type.getMethods()) {
            // The first public method with this name and argument count wins; overloads with equal
            // counts are not told apart by type.
            if (method.getName().equals(name) && method.getParameterCount() == args.size()) {
                Object[] values = new Object[args.size()];
                for (int i = 0; i < values.length; i++) {
                    values[i] = convert(args.get(i), method.getParameterTypes()[i], activity);
                }
                return method.invoke(receiver, values);
            }
        }
        throw new NoSuchMethodException(call);
    }

    private static Object convert(String arg, Class<?> type, Activity activity) {
        // Any Context parameter gets the host activity, whatever its text says.
        if (Context.class.isAssignableFrom(type)) return activity;
        if (type == boolean.class) return Boolean.parseBoolean(arg);
        if (type == int.class) return Integer.parseInt(arg);
        if (type == long.class) return Long.parseLong(arg);
        if (type == double.class) return Double.parseDouble(arg);
        if (type == float.class) return Float.parseFloat(arg);
        // Example: a|b becomes {"a", "b"}; types not listed here, String among them, take the text
        // as it is.
        if (type == String[].class) return arg.split("\\|");
        return arg;
    }

    /** Splits on the commas that stand outside JSON's braces, brackets and quotes. */
    private static List<String> arguments(String text) {
        List<String> args = new ArrayList<>();
        int depth = 0;
        boolean quoted = false;
        StringBuilder arg = new StringBuilder();
        for (char c : text.toCharArray()) {
            if (c == '"') quoted = !quoted;
            if (!quoted && (c == '{' || c == '[')) depth++;
            if (!quoted && (c == '}' || c == ']')) depth--;
            // Example: me, GET, {"fields":"id,name"} gives three arguments; the comma in id,name
            // sits inside quotes and braces and stays.
            if (c == ',' && depth == 0 && !quoted) {
                args.add(arg.toString().trim());
                arg.setLength(0);
            } else {
                arg.append(c);
            }
        }
        // Empty text gives no arguments, so name() matches a method without parameters; otherwise
        // the last piece, which has no comma after it, is added here.
        if (!text.isBlank()) args.add(arg.toString().trim());
        return args;
    }
}
