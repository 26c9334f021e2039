package trackheader

/** The app whose tracking starts with the SDK. */
object TrackHeaderConfig {
    @Volatile
    var appId = 0L
        private set

    @JvmStatic
    fun setAppId(appId: Long) {
        this.appId = appId
    }
}
