// Stand-in for Expo's module runtime: the host's part, which React Native's Expo integration does on a
// phone. It runs every package's lifecycle listeners at app start, creates each module with its
// AppContext, calls a definition's functions by name with JS-like arguments (sync on the caller's
// thread, AsyncFunction on the module queue) and hands each sendEvent to a listener.
package expo.modules.kotlin.host

import android.app.Activity
import android.app.Application
import expo.modules.ExpoModulesPackageList
import expo.modules.core.interfaces.Package
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.Promise
import expo.modules.kotlin.exception.CodedException
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinitionData
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors

class ExpoHost(private val application: Application) {
  class Registered(val module: Module, val definition: ModuleDefinitionData)

  val modules = linkedMapOf<String, Registered>()

  /** Receives (module name, event name, body) for every event a module sends. */
  var onEvent: ((String, String, Map<String, Any?>?) -> Unit)? = null

  private val queue = Executors.newSingleThreadExecutor { Thread(it, "expo-modules-queue") }

  fun runLifecycleListeners(packages: List<Package>) {
    for (p in packages) p.createApplicationLifecycleListeners(application).forEach { it.onCreate(application) }
  }

  fun create(moduleClass: Class<out Module>): Module {
    val module = moduleClass.getDeclaredConstructor().newInstance()
    module.appContext = AppContext(application)
    val definition = module.definition()
    module.eventSink = { event, body ->
      check(event in definition.events) { "${definition.name} sent undeclared event $event" }
      onEvent?.invoke(definition.name, event, body)
    }
    modules[definition.name] = Registered(module, definition)
    definition.onCreate?.invoke()
    return module
  }

  /** The launched activity becomes every module's current activity. */
  fun attach(activity: Activity) {
    modules.values.forEach { it.module.appContext.currentActivity = activity }
  }

  private fun function(module: String, name: String) =
    modules[module]?.definition?.functions?.get(name) ?: throw CodedException("ERR_NOT_FOUND", "$module.$name")

  /** A sync Function: its result, or its error as a CodedException. */
  fun call(module: String, name: String, vararg args: Any?): Any? {
    val f = function(module, name)
    check(!f.async) { "$module.$name is async" }
    return coded { f.call(args.toList()) }
  }

  /** An AsyncFunction: runs on the module queue and settles the returned promise. */
  fun callAsync(module: String, name: String, vararg args: Any?): HostPromise {
    val f = function(module, name)
    check(f.async) { "$module.$name is not async" }
    val promise = HostPromise()
    queue.execute {
      try {
        val result = coded { f.call(args.toList(), promise) }
        if (!f.takesPromise) promise.resolve(result)
      } catch (e: CodedException) {
        promise.reject(e)
      }
    }
    return promise
  }

  fun destroy() {
    modules.values.forEach { it.definition.onDestroy?.invoke() }
    queue.shutdown()
  }

  private fun <T> coded(body: () -> T): T = try {
    body()
  } catch (e: CodedException) {
    throw e
  } catch (e: Exception) {
    throw CodedException("ERR_UNEXPECTED", e.toString(), e)
  }

  companion object {
    /** App start as the host does it: the packages' listeners, then every autolinked module. */
    fun start(application: Application): ExpoHost = ExpoHost(application).apply {
      runLifecycleListeners(ExpoModulesPackageList.packages)
      ExpoModulesPackageList.modules.forEach { create(it) }
    }
  }
}

/** A promise as JS holds it: settled once, with a value or an error code. */
class HostPromise : Promise {
  private val done = CountDownLatch(1)
  @Volatile var value: Any? = null
  @Volatile var code: String? = null
  @Volatile var message: String? = null
  val settled: Boolean get() = done.count == 0L

  override fun resolve(value: Any?) {
    if (settled) return
    this.value = value
    done.countDown()
  }

  override fun reject(code: String, message: String?, cause: Throwable?) {
    if (settled) return
    this.code = code
    this.message = message
    done.countDown()
  }
}
