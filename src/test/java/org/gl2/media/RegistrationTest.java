/*
 * Checks registration the way the engine does it. The first meta-data entry of
 * src/main/AndroidManifest.xml must name the plugin, and its value must be a class with a public
 * constructor that takes a Godot. The created plugin must report its name, exactly five signals
 * with these boxed argument types, and is_available as true.
 */
package org.gl2.media;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.godotengine.godot.Godot;
import org.godotengine.godot.plugin.GodotPlugin;
import org.godotengine.godot.plugin.SignalInfo;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.w3c.dom.Element;

// Godot finds the plugin through the manifest's meta-data and creates it with its Godot.
@RunWith(RobolectricTestRunner.class)
public class RegistrationTest {

    @Test
    public void manifestRegistersThePluginWithItsSignals() throws Exception {
        // The path is relative to the working directory, so the test runs from the module root,
        // and the plugin's entry must be the first meta-data element.
        Element meta = (Element) DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new File("src/main/AndroidManifest.xml")).getElementsByTagName("meta-data").item(0);
        assertEquals("org.godotengine.plugin.v2.GL2MediaNative", meta.getAttribute("android:name"));
        GodotPlugin plugin = (GodotPlugin) Class.forName(meta.getAttribute("android:value"))
                .getConstructor(Godot.class).newInstance(new Godot());

        assertEquals("GL2MediaNative", plugin.getPluginName());
        Map<String, Class<?>[]> signals = new HashMap<>();
        // Signals are keyed by name, so a duplicate name leaves only one entry, and the size check
        // then catches missing or extra signals.
        for (SignalInfo s : plugin.getPluginSignals()) signals.put(s.getName(), s.getParamTypes());
        assertEquals(5, signals.size());
        // Argument types are boxed classes, because the stub's emitSignal checks each argument
        // with isInstance, which never matches a primitive class.
        assertArrayEquals(new Class<?>[] {Integer.class, Integer.class}, signals.get("frame_ready"));
        assertArrayEquals(new Class<?>[] {Integer.class, Integer.class}, signals.get("frame_preview"));
        assertArrayEquals(new Class<?>[] {Integer.class, Integer.class, String.class}, signals.get("frame_failed"));
        assertArrayEquals(new Class<?>[] {Integer.class, String.class}, signals.get("encode_done"));
        assertArrayEquals(new Class<?>[] {Integer.class, Float.class}, signals.get("progress"));
        // The cast holds only when the manifest names Gl2MediaPlugin or a subclass of it.
        assertTrue(((Gl2MediaPlugin) plugin).is_available());
    }
}
