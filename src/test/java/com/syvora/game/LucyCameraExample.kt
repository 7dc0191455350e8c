/*
 * Acts as both the engine and the camera app so the plug-in's signals can be watched, and asserts
 * nothing. The ids come from the photos system property. For each id, the loop first acknowledges
 * the last saved id. It then requests a photo and, only when a capture intent was started, writes
 * a JPEG to its output URI and reports success. A second instance built on the same activity then
 * shows what recoverPendingPhoto emits before and after acknowledging.
 */
package com.syvora.game

import android.app.Activity
import org.godotengine.godot.Godot
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The start: plays the engine's part, and the camera app's, for the photo ids of -Dphotos. Asserts nothing. */
@RunWith(RobolectricTestRunner::class)
class LucyCameraExample {
    @Test
    fun run() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val saved = mutableListOf<String>()
        val godot = Godot(activity)
        // saved collects the first photo_saved argument, which the tests show is the photo id;
        // acknowledgePhoto takes that id.
        godot.signalReceiver = { name, args ->
            println("$name ${args.joinToString()}")
            if (name == "photo_saved") saved += args[0] as String
        }
        fun load() = loadPlugins(godot).single().also { plugin ->
            println("${plugin.getPluginName()}: " + plugin.getPluginSignals().joinToString { it.name + it.paramTypes.map { t -> t.simpleName } })
        } as LucyCameraPlugin

        val plugin = load()
        // The default list holds three ids: the middle one is empty, and one has a space and a
        // slash.
        for (id in System.getProperty("photos", "plage,,a b/c").split(",")) {
            saved.lastOrNull()?.let(plugin::acknowledgePhoto) // as a game does once it has the path
            println("takePhoto(\"$id\")")
            plugin.takePhoto(id)
            // Null when the plug-in refused the id, as for the empty one; continue then skips
            // shooting and the result.
            val started = shadowOf(activity).nextStartedActivityForResult ?: continue
            shoot(activity, started.intent.output())
            plugin.onMainActivityResult(started.requestCode, Activity.RESULT_OK, null)
        }

        println("-- restart")
        // The loop never acknowledges the final photo, so the first recover re-emits it and the
        // second, after acknowledging, emits nothing.
        val restarted = load()
        restarted.recoverPendingPhoto()
        saved.lastOrNull()?.let(restarted::acknowledgePhoto)
        restarted.recoverPendingPhoto()
    }
}
