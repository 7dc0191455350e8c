// Stand-in for the Godot engine's Android library (org.godotengine:godot): the native engine can't run here.
package org.godotengine.godot.plugin

import android.app.Activity
import android.content.Intent
import org.godotengine.godot.Godot

abstract class GodotPlugin(private val godot: Godot) {
    val activity: Activity? get() = godot.activity

    abstract fun getPluginName(): String

    open fun getPluginSignals(): Set<SignalInfo> = emptySet()

    open fun onMainActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {}

    fun runOnUiThread(action: Runnable) {
        activity?.runOnUiThread(action)
    }

    /** As the engine does: only a signal of this plug-in, with arguments of its parameter types. */
    protected fun emitSignal(signal: SignalInfo, vararg args: Any) {
        val types = signal.paramTypes
        require(signal in getPluginSignals() && args.size == types.size) { "Signal ${signal.name} is not registered with these arguments" }
        args.forEachIndexed { i, arg -> require(types[i].isInstance(arg)) { "Invalid type for argument #$i of ${signal.name}" } }
        godot.signalReceiver(signal.name, args)
    }
}
