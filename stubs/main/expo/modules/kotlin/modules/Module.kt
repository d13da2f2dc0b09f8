// Stand-in for the Expo modules host (expo-modules-core, not buildable here): the module side that
// the modules compile against (Module, appContext, the ModuleDefinition DSL) and the host side
// (ExpoHost) that creates the modules listed in expo-module.config.json and calls them by name.
package expo.modules.kotlin.modules

import android.content.Context
import org.json.JSONObject
import java.io.File
import java.util.concurrent.CompletableFuture
import java.util.concurrent.Executors
import java.util.concurrent.Future

class AppContext(val reactContext: Context?)

abstract class Module {
    lateinit var appContext: AppContext
    abstract fun definition(): ModuleDefinitionData
}

class ModuleDefinitionData(val name: String, val functions: Map<String, Pair<Boolean, (List<Any?>) -> Any?>>)

@Suppress("FunctionName", "UNCHECKED_CAST")
class ModuleDefinitionBuilder {
    private var name = ""
    private val functions = mutableMapOf<String, Pair<Boolean, (List<Any?>) -> Any?>>()

    fun Name(name: String) { this.name = name }

    fun Function(name: String, body: () -> Any?) { functions[name] = false to { _ -> body() } }
    fun <R, P0> Function(name: String, body: (P0) -> R) { functions[name] = false to { a -> body(a[0] as P0) } }

    fun AsyncFunction(name: String, body: () -> Any?) { functions[name] = true to { _ -> body() } }
    fun <R, P0> AsyncFunction(name: String, body: (P0) -> R) { functions[name] = true to { a -> body(a[0] as P0) } }
    fun <R, P0, P1> AsyncFunction(name: String, body: (P0, P1) -> R) {
        functions[name] = true to { a -> body(a[0] as P0, a[1] as P1) }
    }
    fun <R, P0, P1, P2, P3> AsyncFunction(name: String, body: (P0, P1, P2, P3) -> R) {
        functions[name] = true to { a -> body(a[0] as P0, a[1] as P1, a[2] as P2, a[3] as P3) }
    }

    fun build() = ModuleDefinitionData(name, functions)
}

@Suppress("FunctionName")
fun ModuleDefinition(block: ModuleDefinitionBuilder.() -> Unit): ModuleDefinitionData =
    ModuleDefinitionBuilder().apply(block).build()

/** The host side: what the React Native app reaches through `requireNativeModule(name)`. */
class ExpoHost(context: Context, config: File = File("expo-module.config.json")) {
    private val background = Executors.newCachedThreadPool()
    val modules: Map<String, ModuleDefinitionData>

    init {
        val names = JSONObject(config.readText()).getJSONObject("android").getJSONArray("modules")
        modules = (0 until names.length()).map { i ->
            val module = Class.forName(names.getString(i)).getDeclaredConstructor().newInstance() as Module
            module.appContext = AppContext(context.applicationContext)
            module.definition()
        }.associateBy { it.name }
    }

    /** Calls a function with JS-like values; a Function runs here, an AsyncFunction on a background thread, like a promise. */
    fun call(module: String, function: String, vararg args: Any?): Future<Any?> {
        val (async, body) = modules.getValue(module).functions.getValue(function)
        if (async) return CompletableFuture.supplyAsync({ body(args.toList()) }, background)
        return CompletableFuture<Any?>().also { f -> runCatching { body(args.toList()) }.fold(f::complete, f::completeExceptionally) }
    }
}
