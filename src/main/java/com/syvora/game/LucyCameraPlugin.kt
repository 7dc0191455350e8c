package com.syvora.game

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.ClipData
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.provider.MediaStore
import android.util.Log
import androidx.core.content.FileProvider
import java.io.File
import org.godotengine.godot.Godot
import org.godotengine.godot.plugin.GodotPlugin
import org.godotengine.godot.plugin.SignalInfo
import org.godotengine.godot.plugin.UsedByGodot

class LucyCameraPlugin(godot: Godot) : GodotPlugin(godot) {
    override fun getPluginName(): String = "LucyCamera"

    override fun getPluginSignals(): Set<SignalInfo> =
        setOf(PHOTO_SAVED, PHOTO_FAILED)

    @UsedByGodot
    fun takePhoto(photoId: String) {
        runOnUiThread {
            val currentActivity = activity ?: run {
                emitSignal(PHOTO_FAILED, "Impossible d'ouvrir l'appareil photo.")
                return@runOnUiThread
            }

            // Any existing record blocks a new capture, including a saved photo that has not yet
            // been acknowledged.
            if (readPendingCapture() != null) {
                emitSignal(PHOTO_FAILED, "Une capture photo est deja en cours.")
                return@runOnUiThread
            }

            val photosDirectory = File(currentActivity.filesDir, "camera_photos")
            if (!photosDirectory.exists() && !photosDirectory.mkdirs()) {
                emitSignal(PHOTO_FAILED, "Impossible de creer l'album photo.")
                return@runOnUiThread
            }

            // For example, "my photo/1" becomes "my_photo_1". createTempFile adds a random suffix,
            // so repeated ids do not collide. Its prefix must be at least three characters, so an
            // id of one character gives a prefix like "a_", which throws and is handled by the
            // catch below.
            val safeId = photoId.replace(Regex("[^A-Za-z0-9_-]"), "_").take(80)
            val outputFile = try {
                File.createTempFile("${safeId}_", ".jpg", photosDirectory)
            } catch (error: Exception) {
                Log.e(TAG, "Unable to create the photo file", error)
                emitSignal(PHOTO_FAILED, "Impossible de preparer la photo.")
                return@runOnUiThread
            }

            // commit rather than apply, so the record is on disk before the camera app takes over
            // and can still be found if the process is killed meanwhile.
            val preferences = currentActivity.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            val pendingCommitted = preferences.edit()
                .putString(PREF_PENDING_ID, photoId)
                .putString(PREF_PENDING_FILE, outputFile.name)
                .commit()
            if (!pendingCommitted) {
                outputFile.delete()
                emitSignal(PHOTO_FAILED, "Impossible de preparer la photo.")
                return@runOnUiThread
            }

            try {
                // getUriForFile throws if no provider with this authority covers the file, and
                // that lands in the generic catch below.
                val outputUri = FileProvider.getUriForFile(
                    currentActivity,
                    "${currentActivity.packageName}.fileprovider",
                    outputFile
                )
                val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE).apply {
                    putExtra(MediaStore.EXTRA_OUTPUT, outputUri)
                    addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
                    // The ClipData carries the URI so the read and write grant flags reach the
                    // camera app.
                    clipData = ClipData.newUri(currentActivity.contentResolver, "LucyOS photo", outputUri)
                }
                currentActivity.startActivityForResult(intent, REQUEST_CAPTURE)
            } catch (e: ActivityNotFoundException) {
                // The record was just committed, so clearing it also deletes the empty outputFile.
                clearPendingCapture(deletePhoto = true)
                emitSignal(PHOTO_FAILED, "Aucune application photo n'est disponible.")
            } catch (error: Exception) {
                Log.e(TAG, "Unable to start the camera app", error)
                clearPendingCapture(deletePhoto = true)
                emitSignal(PHOTO_FAILED, "Impossible d'ouvrir l'appareil photo.")
            }
        }
    }

    @UsedByGodot
    fun recoverPendingPhoto() {
        // A valid photo is emitted again but stays pending until acknowledgePhoto. A missing or empty
        // file drops the record. A file with data that cannot be decoded leaves the record unchanged.
        val pendingCapture = readPendingCapture() ?: return
        if (isValidPhoto(pendingCapture.file)) {
            emitSavedPhoto(pendingCapture)
        } else if (pendingCapture.file.length() <= 0L) {
            clearPendingCapture(deletePhoto = true)
        }
    }

    @UsedByGodot
    fun acknowledgePhoto(photoId: String) {
        val pendingCapture = readPendingCapture() ?: return
        // A different id is ignored. On a match the file is kept, because Godot now holds its
        // path.
        if (pendingCapture.photoId == photoId) {
            clearPendingCapture(deletePhoto = false)
        }
    }

    /**
     * The record is read from preferences, not memory, so this also works when the activity was
     * recreated while the camera was open.
     */
    override fun onMainActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode != REQUEST_CAPTURE) {
            return
        }

        val pendingCapture = readPendingCapture()
        if (pendingCapture == null) {
            emitSignal(PHOTO_FAILED, "La capture photo a ete interrompue.")
            return
        }

        // Success does not clear the record; that waits for acknowledgePhoto. A cancelled result
        // or an undecodable file deletes the file.
        if (resultCode == Activity.RESULT_OK && isValidPhoto(pendingCapture.file)) {
            emitSavedPhoto(pendingCapture)
        } else {
            clearPendingCapture(deletePhoto = true)
            emitSignal(PHOTO_FAILED, "La photo n'a pas pu etre capturee.")
        }
    }

    private fun emitSavedPhoto(pendingCapture: PendingCapture) {
        emitSignal(PHOTO_SAVED, pendingCapture.photoId, "user://camera_photos/${pendingCapture.file.name}")
    }

    private fun isValidPhoto(file: File): Boolean {
        if (!file.isFile || file.length() <= 0L) {
            return false
        }
        // Decoding only the bounds reads the image header without loading pixels. If decoding
        // fails, the width and height stay non-positive.
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(file.absolutePath, bounds)
        return bounds.outWidth > 0 && bounds.outHeight > 0
    }

    private fun readPendingCapture(): PendingCapture? {
        val currentActivity = activity ?: return null
        val preferences = currentActivity.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        // Both keys must be present and non-blank, or there is no pending capture.
        val photoId = preferences.getString(PREF_PENDING_ID, null)?.takeIf { it.isNotBlank() } ?: return null
        val fileName = preferences.getString(PREF_PENDING_FILE, null)?.takeIf { it.isNotBlank() } ?: return null
        val photosDirectory = File(currentActivity.filesDir, "camera_photos")
        val file = File(photosDirectory, fileName)
        // Reject stored file names that resolve outside the photo directory
        if (file.parentFile?.canonicalFile != photosDirectory.canonicalFile) {
            return null
        }
        return PendingCapture(photoId, file)
    }

    private fun clearPendingCapture(deletePhoto: Boolean) {
        val pendingCapture = readPendingCapture()
        // The file is found through the record, so it must be deleted before the keys are removed.
        // Without an activity, nothing is read or removed.
        if (deletePhoto && pendingCapture != null) {
            pendingCapture.file.delete()
        }
        val currentActivity = activity ?: return
        currentActivity.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit()
            .remove(PREF_PENDING_ID)
            .remove(PREF_PENDING_FILE)
            .apply()
    }

    private data class PendingCapture(
        val photoId: String,
        val file: File
    )

    companion object {
        private const val TAG = "LucyCameraPlugin"
        private const val PREFS_NAME = "lucy_camera_capture"
        private const val PREF_PENDING_ID = "pending_photo_id"
        private const val PREF_PENDING_FILE = "pending_photo_file"
        /**
         * Results with any other request code belong to other components and are ignored.
         */
        private const val REQUEST_CAPTURE = 7314

        private val PHOTO_SAVED = SignalInfo("photo_saved", String::class.java, String::class.java)
        private val PHOTO_FAILED = SignalInfo("photo_failed", String::class.java)
    }
}
