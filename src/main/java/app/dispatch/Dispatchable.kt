package app.dispatch

/** Something whose work runs on a [Dispatcher]. */
internal interface Dispatchable {
    val dispatcher: Dispatcher
}
