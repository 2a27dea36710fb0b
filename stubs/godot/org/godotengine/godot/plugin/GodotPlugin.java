// Stand-in for the Godot engine's GodotPlugin, which is not rebuilt here: it checks each signal
// against the plugin's declared ones, hands it to the Godot object, and runs actions on Android's
// main looper as Godot's UI thread.
package org.godotengine.godot.plugin;

import android.os.Handler;
import android.os.Looper;

import java.util.Collections;
import java.util.Set;

import org.godotengine.godot.Godot;

public abstract class GodotPlugin {
    private final Godot godot;

    public GodotPlugin(Godot godot) { this.godot = godot; }

    public abstract String getPluginName();

    public Set<SignalInfo> getPluginSignals() { return Collections.emptySet(); }

    protected void runOnUiThread(Runnable action) {
        // This stub always posts, even from the main thread, whereas Godot's version goes through
        // Activity.runOnUiThread, which runs the action at once there.
        new Handler(Looper.getMainLooper()).post(action);
    }

    // Refuses a signal that getPluginSignals() does not declare with these argument types.
    protected void emitSignal(String signalName, Object... args) {
        for (SignalInfo s : getPluginSignals()) {
            if (!s.getName().equals(signalName)) continue;
            Class<?>[] types = s.getParamTypes();
            if (types.length != args.length)
                throw new IllegalArgumentException(signalName + " takes " + types.length + " arguments");
            for (int i = 0; i < types.length; i++)
                if (!types[i].isInstance(args[i]))
                    throw new IllegalArgumentException(signalName + " argument " + i + " is not a " + types[i].getSimpleName());
            godot.emitSignal(getPluginName(), signalName, args);
            return;
        }
        throw new IllegalArgumentException("signal " + signalName + " is not declared");
    }
}
