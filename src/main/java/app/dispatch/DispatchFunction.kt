package app.dispatch

/**
 * 调度函数
 *
 */
internal interface DispatchFunction<T> : (T) -> Unit, Dispatchable
