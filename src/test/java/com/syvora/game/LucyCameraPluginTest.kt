package com.syvora.game

import android.app.Activity
import android.content.pm.PackageManager
import org.godotengine.godot.Godot
import org.godotengine.godot.plugin.GodotPlugin
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** As the engine does: builds each plug-in that the manifest names under org.godotengine.plugin.v2. */
fun loadPlugins(godot: Godot): List<GodotPlugin> {
    val activity = godot.activity!!
    val metaData = activity.packageManager.getApplicationInfo(activity.packageName, PackageManager.GET_META_DATA).metaData
    return metaData.keySet().filter { it.startsWith("org.godotengine.plugin.v2.") }
        .map { Class.forName(metaData.getString(it)).getConstructor(Godot::class.java).newInstance(godot) as GodotPlugin }
}

@RunWith(RobolectricTestRunner::class)
class LucyCameraPluginTest {
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    private val godot = Godot(activity)

    @Test
    fun engineLoadsPluginFromManifest() {
        val plugin = loadPlugins(godot).single()
        assertEquals("LucyCamera", plugin.getPluginName())
        assertEquals(
            mapOf("photo_saved" to listOf(String::class.java, String::class.java), "photo_failed" to listOf(String::class.java)),
            plugin.getPluginSignals().associate { it.name to it.paramTypes.toList() }
        )
    }
}
