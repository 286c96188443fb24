// The example: plays Unity's part and the device's for the plug-ins, under Robolectric.
// Run: mvn -q test -Dtest=UnityHost -Dcalls=example/calls.txt
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.service.notification.StatusBarNotification;
import android.util.Log;

import com.ixvatra.host.PushServer;
import com.unity3d.player.UnityPlayerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Executable;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Runs plug-in code from a script of calls. Each script line is echoed with "> " and run, then
 * printed as "= result" or "! error". After each line the main looper is drained and new matching
 * log lines are printed. The fields below carry state from one script line to the next, so a later
 * line can use objects, activities and pending requests set up by earlier ones.
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHost {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Objects made by "name = new Class args" lines, keyed by that name, so a later "name.method
     * args" calls the method on the stored instance instead of a static method of a class.
     */
    private final Map<String, Object> objects = new HashMap<>();
    /**
     * Every activity started by start or launch, in start order; result answers the last one in
     * this list.
     */
    private final List<Activity> activities = new ArrayList<>();
    /**
     * Push servers started by serve lines; all of them are stopped after the last script line.
     */
    private final List<PushServer> servers = new ArrayList<>();
    /**
     * Passed by values for every Activity or Context parameter, so plug-in calls never take a
     * script word for these.
     */
    private Activity unity;
    /**
     * The intent an activity sent outside the app. launch keeps it, and result answers it and then
     * clears it.
     */
    private Intent waitingFor;
    /**
     * Index of the first ShadowLog entry not yet looked at, so each log line is printed at most
     * once across script lines.
     */
    private int logsSeen;

    @Test
    public void run() throws Exception {
        // Made before any script line runs, since calls with a Context or Activity parameter
        // receive it.
        unity = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
        // The script path comes from the calls system property, as in the run command at the top;
        // without it, Paths.get fails before any line runs.
        for (String line : Files.readAllLines(Paths.get(System.getProperty("calls")))) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) continue;
            System.out.println("> " + line);
            try {
                Object result = run(words(line));
                if (result != null) System.out.println("= " + result);
            } catch (Throwable e) {
                // Reflection wraps a failure thrown by the called code in
                // InvocationTargetException, so the cause is printed rather than the wrapper;
                // other errors, such as a bad number or an unknown class, have no cause and print
                // as they are.
                Throwable cause = e.getCause() != null ? e.getCause() : e;
                System.out.println("! " + cause);
            }
            // Runs tasks the call posted to the main thread, so callbacks and their log lines
            // appear under the script line that caused them rather than a later one.
            shadowOf(Looper.getMainLooper()).idle();
            printLogs();
        }
        for (PushServer server : servers) server.stop();
    }

    /**
     * Built-in verbs are tried first. Any other line is either "name = new Class args", which
     * makes and stores an object, or "Class.method args" or "name.method args", which calls a
     * public method found by reflection. For example "Player.Prepare 5", with no object stored as
     * Player, loads class Player and calls a static Prepare whose parameters accept the single
     * word 5.
     */
    private Object run(List<String> w) throws Exception {
        String verb = w.get(0);
        List<String> args = w.subList(1, w.size());
        switch (verb) {
            case "launch": return launch();
            // The first word is the activity class and the rest become extras, e.g. "start Foo
            // count=3" starts Foo with int extra count set to 3.
            case "start":
                Activity started = Robolectric.buildActivity(Class.forName(args.get(0)).asSubclass(Activity.class),
                        extras(new Intent(app, Class.forName(args.get(0))), args.subList(1, args.size()))).setup().get();
                activities.add(started);
                return "started " + args.get(0) + (started.isFinishing() ? ", finished" : "");
            case "result": return result(args);
            // The receiver is made with its no-argument constructor, and the intent is handed
            // straight to onReceive rather than being sent through the system.
            case "broadcast":
                BroadcastReceiver receiver = (BroadcastReceiver) Class.forName(args.get(0)).getConstructor().newInstance();
                Intent intent = extras(new Intent(app, receiver.getClass()).setAction(args.get(1)), args.subList(2, args.size()));
                receiver.onReceive(app, intent);
                return null;
            case "media":
                // Registers media info for the URI with the MediaPlayer shadow: the second word is
                // its duration in milliseconds, and the preparation delay is 0.
                ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Uri.parse(args.get(0))),
                        new ShadowMediaPlayer.MediaInfo(Integer.parseInt(args.get(1)), 0));
                return null;
            case "obb":
                // Builds the main expansion file path for the given version; e.g. "obb 7 data.obb"
                // for package p copies data.obb to Android/obb/p/main.7.p.obb. The directory is
                // made first, and an existing file is replaced.
                File obb = new File(Environment.getExternalStorageDirectory(), "Android/obb/" + app.getPackageName()
                        + "/main." + args.get(0) + "." + app.getPackageName() + ".obb");
                obb.getParentFile().mkdirs();
                Files.copy(Paths.get(args.get(1)), obb.toPath(), StandardCopyOption.REPLACE_EXISTING);
                return "expansion file " + obb;
            case "serve":
                // The port comes from the first word, and the server's messages are the whole text
                // of the UTF-8 file named by the second word.
                PushServer server = new PushServer(Integer.parseInt(args.get(0)));
                server.setMessages(new String(Files.readAllBytes(Paths.get(args.get(1))), "UTF-8"));
                servers.add(server);
                return "push server at " + server.url("/");
            case "wait":
                long ms = Long.parseLong(args.get(0));
                // The real sleep lets background threads progress; advancing the main looper's
                // clock by the same span then runs main-thread tasks that fall due within it.
                Thread.sleep(ms);
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
                return null;
            case "notifications":
                NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
                StringBuilder shown = new StringBuilder();
                // Each active notification is listed on its own indented line with its id and text
                // extra.
                for (StatusBarNotification n : nm.getActiveNotifications()) {
                    shown.append("\n  id=").append(n.getId()).append(" text=")
                            .append(n.getNotification().extras.getCharSequence("android.text"));
                }
                // substring(1) drops the line break in front of the first entry.
                return shown.length() == 0 ? "none shown" : shown.substring(1);
        }
        // Constructors are tried in the order reflection returns them, and the first whose
        // parameters accept the words is used.
        if (w.size() > 2 && w.get(1).equals("=") && w.get(2).equals("new")) {
            Class<?> type = Class.forName(w.get(3));
            List<String> given = w.subList(4, w.size());
            for (Constructor<?> c : type.getConstructors()) {
                Object[] values = values(c, given);
                if (values != null) {
                    objects.put(verb, c.newInstance(values));
                    return verb + " made";
                }
            }
            throw new NoSuchMethodException("new " + w.get(3) + " with " + given.size() + " arguments");
        }
        // Text before the last dot names a stored object or, failing that, a class, so "a.b.C.m"
        // calls a static m of a.b.C unless an object is stored under "a.b.C". A verb with no dot
        // makes substring throw, and run prints that as an error.
        int dot = verb.lastIndexOf('.');
        String name = verb.substring(0, dot);
        Object target = objects.get(name);
        Class<?> type = target != null ? target.getClass() : Class.forName(name);
        for (Method m : type.getMethods()) {
            // Static methods are taken only when no object is stored under the name, and instance
            // methods only when one is. Overloads with the same name are told apart only by
            // whether values can convert the words.
            if (!m.getName().equals(verb.substring(dot + 1)) || (target == null) != Modifier.isStatic(m.getModifiers())) continue;
            Object[] values = values(m, args);
            if (values != null) {
                Object result = m.invoke(target, values);
                // Void methods give null, so nothing is printed. Any other result is printed
                // through String.valueOf, so a null result prints as "null".
                return m.getReturnType() == void.class ? null : String.valueOf(result);
            }
        }
        throw new NoSuchMethodException(verb + " with " + args.size() + " arguments");
    }

    /** The next activity or service the code asked for: ours are started, any other is printed. */
    private Object launch() throws Exception {
        // Started activities are checked before services, so if both were asked for, one launch
        // handles the activity and the next one the service.
        Intent intent = shadowOf(app).getNextStartedActivity();
        if (intent == null) {
            intent = shadowOf(app).getNextStartedService();
            if (intent == null) return "nothing to launch";
            Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
            // The service is created and given a single start command with flags 0 and start id 1.
            Robolectric.buildService(type, intent).create().startCommand(0, 1);
            return "service " + type.getName() + " started";
        }
        // An intent with no component, or with one in another package (a camera, album or viewer),
        // is not started; it is kept for a later result line.
        if (intent.getComponent() == null || !intent.getComponent().getPackageName().equals(app.getPackageName())) {
            waitingFor = intent;
            return "outside the app: " + intent;
        }
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(type, intent).setup().get();
        activities.add(activity);
        // isFinishing shows whether the activity closed itself during setup.
        return "activity " + type.getName() + " started" + (activity.isFinishing() ? ", finished" : "");
    }

    /** The camera or album answers the activity that asked it last. */
    private Object result(List<String> args) throws Exception {
        // With no outside intent pending, launch runs first, so a result line can come straight
        // after the call that opened the activity.
        if (waitingFor == null) launch();
        Activity activity = activities.get(activities.size() - 1);
        Intent data = null;
        int code = Activity.RESULT_CANCELED;
        // "result ok path" answers with the picture at path; any other first word answers as
        // cancelled with no data.
        if (args.get(0).equals("ok")) {
            code = Activity.RESULT_OK;
            File picture = new File(args.get(1));
            // An intent without data, as the camera capture is, gets the decoded bitmap as the
            // data extra; one with data, as the album pick is, gets a file URI to the picture
            // instead.
            if (waitingFor.getData() == null) {
                Bitmap bitmap = BitmapFactory.decodeFile(picture.getPath());
                data = new Intent().putExtra("data", bitmap);
            } else {
                data = new Intent().setData(Uri.fromFile(picture.getAbsoluteFile()));
            }
        }
        shadowOf(activity).receiveResult(waitingFor, code, data);
        waitingFor = null;
        return activity.getClass().getName() + (activity.isFinishing() ? " finished" : " open");
    }

    private Intent extras(Intent intent, List<String> pairs) {
        for (String pair : pairs) {
            // Split at the first "=". A value of digits with a trailing L becomes a long and plain
            // digits an int; e.g. "no=12L" gives long 12, "action=2" int 2, and "name=abc" a
            // string. A word without "=" makes substring throw.
            String key = pair.substring(0, pair.indexOf('=')), value = pair.substring(pair.indexOf('=') + 1);
            if (value.matches("-?\\d+L")) intent.putExtra(key, Long.parseLong(value.substring(0, value.length() - 1)));
            else if (value.matches("-?\\d+")) intent.putExtra(key, Integer.parseInt(value));
            else intent.putExtra(key, value);
        }
        return intent;
    }

    /** The arguments for a method or constructor, or null when they do not fit it. */
    private Object[] values(Executable e, List<String> given) {
        // Each parameter other than Activity or Context takes the next word, converted for int,
        // long, float, boolean or String; the word "null" gives null for any type, and any other
        // type also gets null. E.g. (Context, String, int) with words "a 3" gives {unity, "a", 3}.
        Class<?>[] types = e.getParameterTypes();
        Object[] values = new Object[types.length];
        int next = 0;
        try {
            for (int i = 0; i < types.length; i++) {
                if (types[i] == Activity.class || types[i] == Context.class) {
                    values[i] = unity;
                    continue;
                }
                // Too few words, a number that does not parse, or leftover words all return null,
                // so the caller goes on to the next constructor or overload.
                if (next >= given.size()) return null;
                String text = given.get(next++);
                values[i] = text.equals("null") ? null
                        : types[i] == int.class ? Integer.parseInt(text)
                        : types[i] == long.class ? Long.parseLong(text)
                        : types[i] == float.class ? Float.parseFloat(text)
                        : types[i] == boolean.class ? Boolean.parseBoolean(text)
                        : types[i] == String.class ? text : null;
            }
        } catch (NumberFormatException ex) {
            return null;
        }
        return next == given.size() ? values : null;
    }

    /** Words split at spaces; double quotes keep spaces in one word, where \n stands for a line break. */
    private static List<String> words(String line) {
        List<String> words = new ArrayList<>();
        // word stays null between words, so a pair of quotes with nothing between them still
        // yields an empty word, while runs of spaces yield none. E.g. say "a b" c gives say, a b
        // and c. The \n replacement applies to every word, quoted or not.
        StringBuilder word = null;
        boolean quoted = false;
        for (char c : line.toCharArray()) {
            if (c == '"') {
                quoted = !quoted;
                if (word == null) word = new StringBuilder();
            } else if (Character.isWhitespace(c) && !quoted) {
                if (word != null) words.add(word.toString().replace("\\n", "\n"));
                word = null;
            } else {
                if (word == null) word = new StringBuilder();
                word.append(c);
            }
        }
        if (word != null) words.add(word.toString().replace("\\n", "\n"));
        return words;
    }

    /** What the players' native half logged. */
    private void printLogs() {
        List<ShadowLog.LogItem> logs = ShadowLog.getLogs();
        // Only messages tagged Unity that start with "MediaPlayer " are printed, indented;
        // logsSeen still moves past every other entry.
        for (; logsSeen < logs.size(); logsSeen++) {
            ShadowLog.LogItem item = logs.get(logsSeen);
            if (item.tag.equals("Unity") && item.msg.startsWith("MediaPlayer ")) System.out.println("  " + item.msg);
        }
    }
}
