package app.dispatch

/** A subscription that can be ended. */
interface Disposable {
    fun dispose()
}
