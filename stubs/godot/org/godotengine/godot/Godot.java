// Stand-in for the Godot engine's Godot object, which is not rebuilt here: it only hands the
// signals that its plugins emit to a listener that the host sets.
package org.godotengine.godot;

public class Godot {

    public interface SignalListener {
        void onSignal(String pluginName, String signalName, Object[] args);
    }

    private volatile SignalListener listener;

    public void setSignalListener(SignalListener listener) { this.listener = listener; }

    public void emitSignal(String pluginName, String signalName, Object... args) {
        SignalListener l = listener;
        if (l != null) l.onSignal(pluginName, signalName, args);
    }
}
