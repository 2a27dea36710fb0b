// Stand-in for the Godot engine's SignalInfo, which is not rebuilt here: a signal's name and the
// types of its arguments.
package org.godotengine.godot.plugin;

import java.util.Arrays;
import java.util.stream.Collectors;

public final class SignalInfo {
    private final String name;
    private final Class<?>[] paramTypes;

    public SignalInfo(String name, Class<?>... paramTypes) {
        this.name = name;
        this.paramTypes = paramTypes;
    }

    public String getName() { return name; }

    public Class<?>[] getParamTypes() { return paramTypes.clone(); }

    @Override public String toString() { return name + Arrays.stream(paramTypes).map(Class::getSimpleName).collect(Collectors.joining(", ", "(", ")")); }
}
