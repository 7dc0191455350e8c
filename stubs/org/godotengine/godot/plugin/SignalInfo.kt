// Stand-in for the Godot engine's Android library (org.godotengine:godot): the native engine can't run here.
package org.godotengine.godot.plugin

class SignalInfo(val name: String, vararg val paramTypes: Class<*>)
