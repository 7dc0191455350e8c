// Stand-in for the Godot engine's Android library (org.godotengine:godot): the native engine can't run here.
package org.godotengine.godot

import android.app.Activity

class Godot(val activity: Activity?) {
    /** What the game side connected: gets each emitted signal's name and arguments. */
    var signalReceiver: (String, Array<out Any>) -> Unit = { _, _ -> }
}
