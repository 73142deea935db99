package expo.modules.kithvoicefx

/**
 * Typed native failure carrying a reason [code].
 */
class VoiceFxFailure(val code: String, cause: Throwable? = null) : Exception(code, cause)
