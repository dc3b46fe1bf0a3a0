package pl.belvivel.ownproxy

/** A failure with a stable code that is reported as it is. */
class DeviceFault(val code: String) : Exception(code)
