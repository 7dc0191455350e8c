/*
 * Tests the camera plug-in under Robolectric. The plug-in is built from manifest metadata, every
 * emitted signal is recorded as text, the shadow activity yields the capture intent that was
 * started, and shoot writes the photo a camera app would. A photo stays pending until its id is
 * acknowledged. While it is pending, new captures are refused, and a freshly loaded instance
 * recovers it.
 */
package com.syvora.game

import android.app.Activity
import android.app.Activity.RESULT_OK
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.net.Uri
import android.provider.MediaStore
import androidx.core.content.FileProvider
import java.io.File
import org.godotengine.godot.Godot
import org.godotengine.godot.plugin.GodotPlugin
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** As the engine does: builds each plug-in that the manifest names under org.godotengine.plugin.v2. */
fun loadPlugins(godot: Godot): List<GodotPlugin> {
    val activity = godot.activity!!
    // Each key with the prefix names a class that needs a public constructor taking Godot; a null
    // activity throws here.
    val metaData = activity.packageManager.getApplicationInfo(activity.packageName, PackageManager.GET_META_DATA).metaData
    return metaData.keySet().filter { it.startsWith("org.godotengine.plugin.v2.") }
        .map { Class.forName(metaData.getString(it)).getConstructor(Godot::class.java).newInstance(godot) as GodotPlugin }
}

/** Acts as the camera app: writes a small real JPEG through the content URI it was handed. */
fun shoot(activity: Activity, uri: Uri) = activity.contentResolver.openOutputStream(uri)!!.use {
    // A 4x4 bitmap compressed at quality 90 gives a decodable image, unlike the "no image" text
    // the failure tests write.
    Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it)
}

fun Intent.output() = getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri::class.java)!!

@RunWith(RobolectricTestRunner::class)
class LucyCameraPluginTest {
    init { // FileProvider keeps its roots in a static cache, while each test has a files folder of its own.
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as HashMap<*, *>).clear()
    }
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    private val signals = mutableListOf<String>()
    /**
     * Each signal is stored as its name followed by its arguments joined with ", ".
     */
    private val godot = Godot(activity).apply { signalReceiver = { name, args -> signals += "$name ${args.joinToString()}" } }
    private val plugin = loadPlugins(godot).single() as LucyCameraPlugin

    /**
     * Clears after reading, so each check sees only the signals emitted since the previous check.
     */
    private fun emitted() = signals.joinToString("\n").also { signals.clear() }

    private fun assertFailed(message: String) = emitted().let { assertTrue(it, it.startsWith("photo_failed ") && message in it) }

    /** takePhoto, and the intent that it started for result, or null. */
    private fun capture(id: String): Intent? {
        plugin.takePhoto(id)
        // Consumes the started intent, so a later call returns null unless a new one was started;
        // 7314 is the request code the plug-in must use.
        return shadowOf(activity).nextStartedActivityForResult?.also { assertEquals(7314, it.requestCode) }?.intent
    }

    /**
     * Assumes the URI's last segment is the file name under filesDir/camera_photos.
     */
    private fun Intent.file() = File(activity.filesDir, "camera_photos/" + output().lastPathSegment)

    /**
     * Throws if the folder is missing, so call it only after a capture has created it.
     */
    private fun photos() = File(activity.filesDir, "camera_photos").list()!!.toSet()

    @Test
    fun engineLoadsPluginFromManifest() {
        assertEquals("LucyCamera", plugin.getPluginName())
        assertEquals(
            mapOf("photo_saved" to listOf(String::class.java, String::class.java), "photo_failed" to listOf(String::class.java)),
            plugin.getPluginSignals().associate { it.name to it.paramTypes.toList() }
        )
    }

    @Test
    fun takePhotoStartsCameraForFileProviderUri() {
        val intent = capture("a b/c")!!
        val uri = intent.output()
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, intent.action)
        assertEquals("content://com.leptitspot.lucyos.fileprovider", "${uri.scheme}://${uri.authority}")
        // Each space and slash becomes an underscore, digits follow, and the file already exists
        // before the camera writes to it.
        assertTrue(uri.toString(), intent.file().isFile && intent.file().name.matches(Regex("a_b_c_\\d+\\.jpg")))
        // Without the clip data and the grant flags, the camera app could not write through the
        // content URI.
        assertEquals(uri, intent.clipData!!.getItemAt(0).uri)
        val grants = Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION
        assertEquals(grants, intent.flags and grants)
        assertEquals("", emitted())
    }

    @Test
    fun cameraResultSavesPhotoUntilAcknowledged() {
        val intent = capture("a b/c")!!
        shoot(activity, intent.output())
        plugin.onMainActivityResult(7314, RESULT_OK, null)
        val saved = "photo_saved a b/c, user://camera_photos/${intent.file().name}"
        assertEquals(saved, emitted())

        // A new instance on the same Godot still finds the photo, so pending state outlives the
        // plug-in object.
        val restarted = loadPlugins(godot).single() as LucyCameraPlugin
        restarted.recoverPendingPhoto()
        assertEquals(saved, emitted())

        // Only the matching id clears it. Acknowledging keeps the file and allows a new capture.
        restarted.acknowledgePhoto("other")
        restarted.recoverPendingPhoto()
        assertEquals(saved, emitted())
        restarted.acknowledgePhoto("a b/c")
        restarted.recoverPendingPhoto()
        assertEquals("", emitted())
        assertTrue(intent.file().isFile)
        assertNotNull(capture("next"))
    }

    @Test
    fun takePhotoRefusals() {
        capture("")
        // An empty id fails, with no intent started.
        assertFailed("preparer")
        assertNotNull(capture("p1"))
        // Refused while p1 is still unacknowledged.
        assertNull(capture("p2"))
        assertFailed("deja en cours")
        plugin.acknowledgePhoto("p1")

        // Intents now resolve only to declared activities, so no camera app is found. No file is
        // left behind, and a retry fails the same way.
        shadowOf(activity.application).checkActivities(true)
        val before = photos()
        plugin.takePhoto("p3")
        assertFailed("Aucune application photo")
        assertEquals(before, photos())
        plugin.takePhoto("p3")
        assertFailed("Aucune application photo")
    }

    @Test
    fun failedCameraResultsDropPhoto() {
        val cancelled = capture("p1")!!.also { shoot(activity, it.output()) }.file()
        // Any other request code is ignored silently.
        plugin.onMainActivityResult(1, RESULT_OK, null)
        assertEquals("", emitted())
        plugin.onMainActivityResult(7314, Activity.RESULT_CANCELED, null)
        assertFailed("capturee")
        assertFalse(cancelled.exists())
        // With nothing pending, a late result reports an interrupted capture.
        plugin.onMainActivityResult(7314, RESULT_OK, null)
        assertFailed("interrompue")

        val broken = capture("p2")!!.file().apply { writeText("no image") }
        // An undecodable file under RESULT_OK fails like a cancel, and the file is deleted.
        plugin.onMainActivityResult(7314, RESULT_OK, null)
        assertFailed("capturee")
        assertFalse(broken.exists())
        plugin.onMainActivityResult(7314, RESULT_OK, null)
        assertFailed("interrompue")
    }

    @Test
    fun recoverKeepsUndecodablePhotoAndDropsEmptyOne() {
        val file = capture("p1")!!.file().apply { writeText("no image") }
        // A non-empty file, even undecodable, stays pending without a signal.
        plugin.recoverPendingPhoto()
        assertEquals("", emitted())
        assertNull(capture("p2"))
        assertFailed("deja en cours")

        file.writeText("") // the camera app was left while this process was killed
        // An empty file is deleted silently, which frees the plug-in for the next capture.
        plugin.recoverPendingPhoto()
        assertEquals("", emitted())
        assertFalse(file.exists())
        assertNotNull(capture("p2"))
    }
}
