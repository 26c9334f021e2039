/*
 * Tracks one app: postEvent builds the event JSON, encrypts it with the app key, stores it, counts
 * it in the balance recorder and schedules an upload. The first event after an upload starts sets
 * a flag and schedules one upload a second later on the app's own single thread; events posted
 * before then join that upload. The companion's init sets the shared environment and config that
 * RemoteConfigManager and TrackStorage read, so it must run before any instance is built.
 */
package track

import android.app.Application
import app.balance.BalanceEvent
import app.balance.BalanceRecorder
import app.info.AppConfigCache
import app.model.DataType
import app.model.EventNetType
import app.track.model.UploadType
import app.track.header.AesUtils
import app.track.header.LogHelper
import app.track.header.NetworkAccess
import app.track.header.TrackHeadBuilder
import app.entity.TrackEvent
import appinfo.AppEnvironment
import com.oplus.nearx.track.internal.record.TrackBean
import com.oplus.nearx.track.internal.remoteconfig.RemoteConfigManager
import com.oplus.nearx.track.internal.storage.db.common.entity.AppConfig
import storage.TrackStorage
import trackheader.TrackHeaderConfig
import upload.TrackUploader
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

/** The tracking SDK's entry, and the tracking of one app: its events are stored encrypted and uploaded. */
class TrackConfigManager(val appId: Long) {
    private var credentials: AppCredentials? = null
    private val remoteConfig = RemoteConfigManager(appId)
    private val trackEventDao = TrackStorage.instance.trackEventDao(appId)
    private val balanceRecorder = BalanceRecorder(appId, TrackStorage.instance.balanceEventDao(appId), remoteConfig)
    /**
     * Lazy, so the uploader is first built on the upload thread at the first upload rather than in
     * the constructor.
     */
    private val uploader by lazy {
        TrackUploader(appId, UploadType.TIMING.value, DataType.BIZ.value(), EventNetType.NET_TYPE_ALL_NET, trackEventDao, remoteConfig)
    }
    private val uploadExecutor = Executors.newSingleThreadScheduledExecutor { Thread(it, "track_upload_$appId") }
    /**
     * True while an upload is scheduled but has not yet started.
     */
    private val uploadPending = AtomicBoolean(false)
    private val eventManager = EventManager()

    @Volatile
    var customClientId = ""
        private set
    var userId = ""

    init {
        // Records the app id in the stored id list; addAppId ignores ids it already holds.
        TrackStorage.instance.idStore().addAppId(appId)
    }

    fun setCredentials(credentials: AppCredentials) {
        this.credentials = credentials
    }

    fun setCustomId(customId: String?) {
        customClientId = customId.orEmpty()
    }

    fun aesKey() = credentials?.appKey.orEmpty()

    /**
     * Calls back once, at once, with the current settings.
     */
    fun addCallback(callback: (AppConfig) -> Unit) = callback(remoteConfig.appConfig())

    fun info() = Info()

    fun eventManager() = eventManager

    internal fun balanceRecorder() = balanceRecorder

    /** Stores the event encrypted, counts it for balance, and has it uploaded with the others of the next second (TIMING). */
    fun postEvent(eventGroup: String, eventId: String) {
        val bean = TrackBean(eventGroup, eventId, System.currentTimeMillis(),
            event_access = NetworkAccess.instance.access(AppEnvironment.instance.context))
        // Returns without storing anything when either building or encrypting gives null.
        val json = TrackHeadBuilder.buildEventJson(bean, appId) ?: return
        val data = AesUtils.encrypt(json.toString(), aesKey()) ?: return
        trackEventDao.insert(TrackEvent(data = data, encryptType = 1, eventTime = bean.event_time, dataType = bean.data_type))
        // Counts the event under its upload mode, TIMING here, at its event time.
        balanceRecorder.record(BalanceEvent.obtain().apply {
            mode = bean.upload_type
            timestamps = listOf(bean.event_time)
        })
        // Example: events at 0 ms, 300 ms and 800 ms schedule one upload at 1000 ms; an event at
        // 1200 ms, after the flag resets, schedules the next.
        if (uploadPending.compareAndSet(false, true)) {
            uploadExecutor.schedule({
                // Resets before uploading, so events posted during the upload schedule another
                // round.
                uploadPending.set(false)
                uploader.startUpload()
            }, TIMING_DELAY_MILLIS, TimeUnit.MILLISECONDS)
        }
    }

    inner class Info {
        fun version() = remoteConfig.productVersion()
    }

    fun interface UploadListener {
        fun onUploadSuccess(appId: Long, dataType: Int, uploadType: Int)
    }

    class EventManager {
        private val listener = UploadListener { appId, dataType, uploadType ->
            LogHelper.logger().info("TrackUpload", "appId[$appId] dataType[$dataType] uploadType[$uploadType] uploaded")
        }

        fun uploadListener() = listener
    }

    class TrackConfig private constructor(val region: String, val isDebug: Boolean) {
        class Builder(private val region: String) {
            private var debug = false

            fun setDebug(debug: Boolean) = apply { this.debug = debug }

            fun build() = TrackConfig(region, debug)
        }
    }

    class AppCredentials private constructor(val appKey: String, val appSecret: String) {
        class Builder(private val appKey: String, private val appSecret: String) {
            fun build() = AppCredentials(appKey, appSecret)
        }
    }

    companion object {
        private const val TIMING_DELAY_MILLIS = 1000L

        /** Starts the SDK in [application], and the tracking of the app named by TrackHeaderConfig. */
        @JvmStatic
        fun init(application: Application, config: TrackConfig) {
            // Environment and config are set first, since RemoteConfigManager and TrackStorage
            // read both when an instance is built.
            AppEnvironment.instance.init(application, config.region)
            RemoteConfigManager.config = config
            // Builds the instance for the configured app id, when it is non-zero, through
            // AppConfigCache.
            if (TrackHeaderConfig.appId != 0L) getInstance(TrackHeaderConfig.appId)
        }

        @JvmStatic
        fun getInstance(appId: Long) = AppConfigCache[appId]
    }
}
