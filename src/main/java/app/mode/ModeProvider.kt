package app.mode

/** Tells whether the config controller may check for updates. */
interface ModeProvider {
    fun isEnabled(): Boolean
}
