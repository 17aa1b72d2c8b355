// Stand-in for Expo's module runtime: keeps a module's functions and calls them by name.
package expo.modules.kotlin.modules

import android.content.Context

class AppContext(var reactContext: Context? = null)

abstract class Module {
  val appContext = AppContext()
  var sendEvent: (name: String, body: Map<String, Any>) -> Unit = { _, _ -> }
  abstract fun definition(): ModuleDefinition
}

@Suppress("UNCHECKED_CAST")
class ModuleDefinition(body: ModuleDefinition.() -> Unit) {
  private val functions = mutableMapOf<String, (List<Any?>) -> Any?>()
  init { body() }
  fun call(name: String, vararg args: Any?) = functions.getValue(name)(args.toList())
  /**
   * Name and Events record nothing here, whereas Expo uses them to set the module's JavaScript
   * name and declared events.
   */
  fun Name(name: String) {}
  fun Events(vararg names: String) {}
  fun Function(name: String, body: () -> Any?) { functions[name] = { body() } }
  fun <A> AsyncFunction(name: String, body: (A) -> Any?) { functions[name] = { body(it[0] as A) } }
  fun <A, B> AsyncFunction(name: String, body: (A, B) -> Any?) { functions[name] = { body(it[0] as A, it[1] as B) } }
  fun OnStartObserving(body: () -> Unit) = Function("startObserving", body)
  fun OnStopObserving(body: () -> Unit) = Function("stopObserving", body)
}
