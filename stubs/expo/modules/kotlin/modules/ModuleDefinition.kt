// Stand-in for Expo's module runtime: the definition DSL (Name, Events, Function, AsyncFunction,
// OnCreate, OnDestroy) and what it builds. Arguments arrive as JS hands them (numbers as Double,
// strings, booleans, maps, lists) and are cast to the lambda's parameter types.
@file:Suppress("FunctionName")

package expo.modules.kotlin.modules

import expo.modules.kotlin.Promise
import expo.modules.kotlin.exception.CodedException
import kotlin.reflect.KClass
import kotlin.reflect.KType

class FunctionDefinition(
  val name: String,
  val async: Boolean,
  val types: List<KType>,
  val body: (Array<Any?>) -> Any?,
) {
  /** True when the body settles a Promise itself rather than returning its result. */
  val takesPromise: Boolean get() = types.lastOrNull()?.classifier == Promise::class

  fun call(args: List<Any?>, promise: Promise? = null): Any? {
    val wanted = if (takesPromise) types.size - 1 else types.size
    if (args.size != wanted) {
      throw CodedException("ERR_ARGUMENTS", "$name takes $wanted arguments, got ${args.size}")
    }
    val cast = args.mapIndexed { i, value -> cast(value, types[i]) }
    return body((if (takesPromise) cast + promise else cast).toTypedArray())
  }

  private fun cast(value: Any?, type: KType): Any? {
    if (value == null) {
      if (type.isMarkedNullable) return null
      throw CodedException("ERR_ARGUMENT_CAST", "$name: null for $type")
    }
    // Only the four number types are converted here; any other type is checked by its class alone,
    // so a List<Int> passes with unconverted Double elements and a Record type fails on a map.
    // Expo's converters convert list elements and build records from maps.
    return when (type.classifier as KClass<*>) {
      Int::class -> (value as? Number)?.toInt()
      Long::class -> (value as? Number)?.toLong()
      Double::class -> (value as? Number)?.toDouble()
      Float::class -> (value as? Number)?.toFloat()
      else -> value.takeIf { (type.classifier as KClass<*>).isInstance(it) }
    } ?: throw CodedException("ERR_ARGUMENT_CAST", "$name: $value is not $type")
  }
}

class ModuleDefinitionData(
  val name: String,
  val events: List<String>,
  val functions: Map<String, FunctionDefinition>,
  val onCreate: (() -> Unit)?,
  val onDestroy: (() -> Unit)?,
)

class ModuleDefinitionBuilder {
  private var name: String? = null
  private val events = mutableListOf<String>()
  @PublishedApi internal val functions = linkedMapOf<String, FunctionDefinition>()
  private var onCreate: (() -> Unit)? = null
  private var onDestroy: (() -> Unit)? = null

  fun Name(name: String) {
    this.name = name
  }

  fun Events(vararg names: String) {
    events += names
  }

  fun OnCreate(body: () -> Unit) {
    onCreate = body
  }

  fun OnDestroy(body: () -> Unit) {
    onDestroy = body
  }

  @PublishedApi internal fun add(name: String, async: Boolean, types: List<KType>, body: (Array<Any?>) -> Any?) {
    functions[name] = FunctionDefinition(name, async, types, body)
  }

  fun <R> Function(name: String, body: () -> R) = add(name, false, emptyList()) { body() }

  fun build() = ModuleDefinitionData(name ?: error("module without Name"), events, functions, onCreate, onDestroy)
}

fun ModuleDefinition(block: ModuleDefinitionBuilder.() -> Unit): ModuleDefinitionData =
  ModuleDefinitionBuilder().apply(block).build()

