// The example host: it does Godot's part and no more. It finds the plugin through the manifest's
// meta-data, creates it with a stand-in Godot, prints its name and signals, then runs the call file
// given by -Dcalls: "method arg..." calls that @UsedByGodot method and prints the result,
// "wait NAME" waits up to 60 s for a NAME signal not yet waited for, "idle MS" runs the UI thread's
// queue for MS ms of its clock, "#" starts a comment. Signals are printed as they arrive.
// Run: mvn -q test -Pexample -Dcalls=FILE
package org.gl2.media.example;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.godotengine.godot.Godot;
import org.godotengine.godot.plugin.GodotPlugin;
import org.godotengine.godot.plugin.SignalInfo;
import org.godotengine.godot.plugin.UsedByGodot;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

@RunWith(RobolectricTestRunner.class)
public class ExampleHost {
    /**
     * Only meta-data entries whose android:name starts with this prefix are taken as plugins, and
     * their android:value must hold the plugin's class name.
     */
    private static final String PLUGIN_PREFIX = "org.godotengine.plugin.v2.";

    /**
     * Signals received so far, counted by name. The plugin may emit from any thread, so every
     * access holds the lock on this map.
     */
    private final Map<String, Integer> arrived = new HashMap<>();
    /**
     * Counts how many signals of each name a wait line has already used, under the lock on
     * arrived. A wait returns while arrived exceeds waited: with two NAME signals in, two waits
     * return at once and a third one blocks.
     */
    private final Map<String, Integer> waited = new HashMap<>();

    @Test
    public void run() throws Exception {
        Godot godot = new Godot();
        godot.setSignalListener((plugin, signal, args) -> {
            synchronized (arrived) {
                System.out.println("signal " + signal + " " + Arrays.toString(args));
                arrived.merge(signal, 1, Integer::sum);
            }
        });
        // The path comes from -Dmanifest. The factory is not namespace-aware by default, so
        // attributes are looked up by their prefixed names such as android:name.
        NodeList metas = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new File(System.getProperty("manifest"))).getElementsByTagName("meta-data");
        for (int i = 0; i < metas.getLength(); i++) {
            Element m = (Element) metas.item(i);
            if (!m.getAttribute("android:name").startsWith(PLUGIN_PREFIX)) continue;
            // The class needs a public constructor that takes a Godot, and any reflection failure
            // is thrown out of run.
            GodotPlugin plugin = (GodotPlugin) Class.forName(m.getAttribute("android:value"))
                    .getConstructor(Godot.class).newInstance(godot);
            System.out.println("plugin " + plugin.getPluginName());
            for (SignalInfo s : plugin.getPluginSignals()) System.out.println("  signal " + s);
            // The whole call file is read again and run for each plugin found.
            for (String line : Files.readAllLines(new File(System.getProperty("calls")).toPath())) {
                line = line.trim();
                // Lines are split on runs of whitespace, so an argument cannot contain a space.
                if (!line.isEmpty() && !line.startsWith("#")) call(plugin, line.split("\\s+"));
            }
        }
    }

    private void call(GodotPlugin plugin, String[] words) throws Exception {
        if (words[0].equals("idle")) {
            // Advances the main looper's clock and runs the tasks due by then, so work the plugin
            // posts to the UI thread runs only during these lines.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Long.parseLong(words[1])));
            return;
        }
        if (words[0].equals("wait")) {
            // The deadline uses wall-clock time, not the looper's clock. The loop sleeps outside
            // the lock so the listener can record signals in the meantime.
            long end = System.currentTimeMillis() + 60_000;
            while (true) {
                synchronized (arrived) {
                    if (arrived.getOrDefault(words[1], 0) > waited.getOrDefault(words[1], 0)) {
                        waited.merge(words[1], 1, Integer::sum);
                        return;
                    }
                }
                // On timeout only an error line is printed and the next call line runs, so the
                // test does not fail.
                if (System.currentTimeMillis() > end) {
                    System.out.println("error: no " + words[1] + " signal within 60 s");
                    return;
                }
                Thread.sleep(10);
            }
        }
        // getMethods lists public methods, inherited ones included, in no fixed order. The first
        // one with this name, the annotation and as many parameters as there are arguments is the
        // one called.
        for (Method m : plugin.getClass().getMethods()) {
            Class<?>[] types = m.getParameterTypes();
            if (!m.getName().equals(words[0]) || !m.isAnnotationPresent(UsedByGodot.class)
                    || types.length != words.length - 1) continue;
            Object[] args = new Object[types.length];
            for (int i = 0; i < types.length; i++) args[i] = convert(types[i], words[i + 1]);
            // An exception thrown by the method arrives wrapped in InvocationTargetException and
            // ends the run.
            Object result = m.invoke(plugin, args);
            System.out.println(String.join(" ", words) + " -> " + (m.getReturnType() == void.class ? "done" : result));
            return;
        }
        System.out.println("error: " + words[0] + " is no @UsedByGodot method of "
                + plugin.getPluginName() + " with " + (words.length - 1) + " arguments");
    }

    /**
     * Only int, long, float, double and boolean are parsed. Any other parameter type gets the word
     * as a String, which invoke rejects unless the parameter accepts a String. A malformed number
     * throws NumberFormatException, and parseBoolean gives false for anything but true in any
     * letter case.
     */
    private static Object convert(Class<?> type, String word) {
        if (type == int.class) return Integer.parseInt(word);
        if (type == long.class) return Long.parseLong(word);
        if (type == float.class) return Float.parseFloat(word);
        if (type == double.class) return Double.parseDouble(word);
        if (type == boolean.class) return Boolean.parseBoolean(word);
        return word;
    }
}
