/*
 * Turns the config classes into keys and keeps the configs of those keys current. checkUpdate
 * hands a round to the ConfigUpdater, guarded by an atomic running flag and the optional mode
 * provider, and the retry policy reruns checkUpdate after a failed round. When ConfigDirectory
 * saves or removes a config, its callback releases it in the updater and re-delivers to each
 * subscription of that code. A subscription reads the stored text from a versioned file or a
 * matching local asset, parses the JSON into entities by reflection and posts the result on its
 * dispatcher.
 */
package app.cloudconfig

import android.content.Context
import app.build.BuildInfo
import app.config.update.CheckUpdateRequest
import app.config.update.ConfigDirectory
import app.config.update.ConfigUpdater
import app.config.update.UpdateLogic
import app.dispatch.DispatchFunction
import app.dispatch.Dispatcher
import app.dispatch.Disposable
import app.log.LogLevel
import app.mode.ModeProvider
import app.parser.ConfigParser
import app.retry.RetryPolicy
import app.track.header.LogHelper
import com.oplus.nearx.track.internal.remoteconfig.HostConfig
import core.AreaHost
import core.StateListener
import http.HttpClient
import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener
import prefs.SharedPrefsStore
import task.DatabaseSaveTask
import java.io.File
import java.lang.reflect.ParameterizedType
import java.lang.reflect.Proxy
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicBoolean

/**
 * One config product: checks the config server for new versions of its configs, keeps them, and
 * hands each subscriber the config of its key (or its default) now and after every change.
 */
class ConfigController private constructor(private val context: Context, builder: Builder) {

    val logger: LogHelper.Logger = builder.logHook
    private val productId = builder.productId
    val prefs = SharedPrefsStore(context, "cloud_config_$productId")
    /**
     * configParser is dereferenced only once per class given, so an unset parser with no classes
     * still builds, and configParser() always sets both. Each class yields a (key, version) pair,
     * and only the non-empty keys are checked.
     */
    private val keys = builder.configClasses.map { builder.configParser!!.parse(it).first }.filter { it.isNotEmpty() }
    private val localAssets = builder.localAssets
    private val modeProvider = builder.modeProvider
    /**
     * checkUpdate sets this flag to claim a round; setRunning replaces it with a flag the caller
     * holds, so the caller can share it or clear it.
     */
    private var running = AtomicBoolean(false)
    private val subscriptions = CopyOnWriteArrayList<Subscription>()
    /**
     * The callback reads updater when it runs, not when dirConfig is built. A removal arrives as
     * version -1 after the stored version is already 0, so the re-delivered subscribers fall back
     * to a local asset or to null text.
     */
    private val dirConfig = ConfigDirectory(context, productId, prefs) { code, type, version ->
        updater.releaseConfig(code, type, version)
        subscriptions.filter { it.key == code }.forEach { it.deliver() }
    }
    /**
     * httpClient must be set on the Builder, or the !! throws during construction; without a host
     * config the host is empty.
     */
    private val updater: ConfigUpdater = ConfigUpdater(
        dirConfig, this, Listener(), builder.httpClient!!, AreaHost(builder.hostConfig?.configHost().orEmpty()), builder.retryPolicy,
        CheckUpdateRequest(builder.httpClient!!, builder.buildInfo, builder.env), productId, UpdateLogic(logger)
    )

    init {
        // Retries go through checkUpdate, so they are dropped while the flag is set or while the
        // mode provider says no.
        builder.retryPolicy.onRetry { checkUpdate() }
        logger.debug(TAG, "[$productId] built: env=${builder.env}, logLevel=${builder.logLevel}, debug=${builder.debug}, randomTime=${builder.randomTimeRequest}, keys=$keys")
    }

    /** Starts one update round unless one is running or the mode provider forbids it. */
    fun checkUpdate(): Boolean {
        // The mode check comes first, so a disabled provider leaves the flag untouched, and a null
        // provider allows the round. If another round holds the flag, compareAndSet fails and this
        // returns false.
        if (modeProvider?.isEnabled() == false || !running.compareAndSet(false, true)) return false
        return updater.checkUpdate(context, productId, keys)
    }

    fun setRunning(running: AtomicBoolean) {
        this.running = running
    }

    /** The product and the version of its configs in use. */
    fun configVersion(): Pair<String, Int> = Pair(productId, dirConfig.maxVersion)

    /** Checks for the given product version when it is newer than the one in use. */
    fun updateConfigVersion(version: Int) {
        // For example, with version 5 in use, being told of 6 starts a check, while 5 or 4 does
        // nothing.
        if (version > dirConfig.maxVersion) checkUpdate()
    }

    fun release() {
        subscriptions.clear()
        updater.clearAll()
    }

    internal fun query(key: String) = Query(key)

    /** A [service] whose methods each give an [Observable] of the list of their element type under [key]. */
    @Suppress("UNCHECKED_CAST")
    internal fun <T> create(service: Class<T>, key: String, version: Int): T =
        Proxy.newProxyInstance(service.classLoader, arrayOf(service)) { _, method, _ ->
            val list = method.genericReturnType as ParameterizedType
            // The method must return Observable<List<E>> with E a plain class, as
            // DomainService.domains() does with DomainEntity; any other shape throws a cast error
            // here. Arguments are ignored, and version is only logged.
            val element = (list.actualTypeArguments[0] as ParameterizedType).actualTypeArguments[0] as Class<*>
            logger.debug(TAG, "[$productId] ${service.simpleName}.${method.name} reads $key v$version")
            Query(key).defaultValue(emptyList<Any>()).asList(element)
        } as T

    /** The stored text of [key]: the config in use, else a local asset named after it, else null. */
    private fun read(key: String): String? {
        val version = dirConfig.getConfigVersion(key)
        if (version > 0) {
            val type = dirConfig.getConfigType(key)
            val file = File(dirConfig.buildConfigPath(key, version, type))
            // Type 1 files are read through DatabaseSaveTask.read and all others as text. A
            // recorded version whose file is gone falls through to the assets.
            if (file.exists()) return if (type == 1) DatabaseSaveTask.read(file) else file.readText()
        }
        // The first asset whose file name contains the key wins, so the key domain also matches
        // subdomain.json, and list order decides between matches.
        val asset = localAssets.firstOrNull { File(it).name.contains(key) } ?: return null
        return context.assets.open(asset).bufferedReader().use { it.readText() }
    }

    internal inner class Query(private val key: String) {
        private var default: Any? = null

        fun defaultValue(value: Any?) = apply { default = value }

        fun defaultValue(value: List<Any>) = apply { default = value }

        /**
         * A top-level array yields its first entry. If that entry is not an object the cast
         * throws, and subscribe reports the error to onError.
         */
        @Suppress("UNCHECKED_CAST")
        fun <T> asObject(type: Class<T>) = Observable(key) { text ->
            text?.let { JSONTokener(it).nextValue() }?.let { (it as? JSONArray)?.optJSONObject(0) ?: it as JSONObject }
                ?.let { toEntity(it, type) } ?: default as T
        }

        /**
         * A single object is wrapped as a one-element list, e.g. {"region":"eu"} gives a list of
         * one entity. An entry that is not an object throws in getJSONObject.
         */
        @Suppress("UNCHECKED_CAST")
        fun <T> asList(type: Class<T>) = Observable(key) { text ->
            text?.let { JSONTokener(it).nextValue() }?.let { if (it is JSONArray) it else JSONArray().put(it) }
                ?.let { array -> (0 until array.length()).map { toEntity(array.getJSONObject(it), type) } } ?: default as List<T>
        }
    }

    internal inner class Observable<T>(private val key: String, private val parse: (String?) -> T) {
        private var dispatcher = Dispatcher.getIoDispatcher()

        /**
         * subscribe captures the dispatcher at the moment it is called, so observeOn must come
         * first to take effect.
         */
        fun observeOn(dispatcher: Dispatcher) = apply { this.dispatcher = dispatcher }

        fun subscribe(subscriber: (T) -> Unit, onError: (Throwable) -> Unit): Disposable {
            val target = dispatcher
            val dispatch = object : DispatchFunction<T> {
                override val dispatcher = target
                override fun invoke(value: T) = dispatcher.resolve().post { subscriber(value) }
            }
            // Each delivery re-reads and re-parses on the thread that calls deliver, starting with
            // the subscribing thread. Only the subscriber or onError call is posted to the
            // dispatcher.
            val subscription = Subscription(key) {
                runCatching { parse(read(key)) }.onSuccess(dispatch).onFailure { target.resolve().post { onError(it) } }
            }
            subscriptions.add(subscription)
            subscription.deliver()
            return object : Disposable {
                override fun dispose() {
                    subscriptions.remove(subscription)
                }
            }
        }
    }

    /**
     * This is not a data class, so the remove in dispose matches this exact instance even when
     * another subscription has the same key.
     */
    private class Subscription(val key: String, val deliver: () -> Unit)

    private inner class Listener : StateListener {
        override fun onCheckingStart(code: String) = logger.debug(TAG, "[$productId] checking $code")
        override fun onDownloadStart(type: Int, code: String, version: Int) =
            logger.debug(TAG, "[$productId] downloading $code v$version (type $type)")
        override fun onDelete(type: Int, code: String, version: Int, path: String) =
            logger.info(TAG, "[$productId] deleted $code at $path")
        override fun onError(type: Int, code: String, errorCode: Int, t: Throwable) =
            logger.warn(TAG, "[$productId] $code error $errorCode: ${t.message}")
        override fun setNetworkType(type: String) = logger.debug(TAG, "[$productId] network $type")
    }

    class Builder {
        internal var env = ConfigEnv.RELEASE
        internal var logLevel = LogLevel.LEVEL_VERBOSE
        internal var logHook: LogHelper.Logger = LogHelper.logger()
        internal var productId = ""
        internal var hostConfig: HostConfig? = null
        internal var configParser: ConfigParser? = null
        internal var configClasses: List<Class<*>> = emptyList()
        internal var buildInfo = BuildInfo("")
        internal var localAssets: List<String> = emptyList()
        /**
         * Each Builder gets its own policy: at most 3 retries, with back-offs of 30 s, 60 s and
         * then 90 s counted from the failure time.
         */
        internal var retryPolicy = RetryPolicy(3, 30)
        internal var modeProvider: ModeProvider? = null
        internal var randomTimeRequest = false
        internal var debug = false
        internal var httpClient: HttpClient? = null

        fun env(env: ConfigEnv) = apply { this.env = env }
        fun logLevel(level: LogLevel) = apply { logLevel = level }
        fun logHook(hook: LogHelper.Logger) = apply { logHook = hook }
        fun productId(productId: String) = apply { this.productId = productId }
        fun hostConfig(hostConfig: HostConfig) = apply { this.hostConfig = hostConfig }
        fun configParser(parser: ConfigParser, vararg classes: Class<*>) = apply {
            configParser = parser
            configClasses = classes.toList()
        }
        fun buildInfo(buildInfo: BuildInfo) = apply { this.buildInfo = buildInfo }
        fun localAssets(vararg assets: String) = apply { localAssets = assets.toList() }
        fun retryPolicy(policy: RetryPolicy) = apply { retryPolicy = policy }
        fun modeProvider(provider: ModeProvider) = apply { modeProvider = provider }
        fun enableRandomTimeRequest(enable: Boolean) = apply { randomTimeRequest = enable }
        fun enableDebug() = apply { debug = true }
        fun httpClient(client: HttpClient) = apply { httpClient = client }
        fun build(context: Context) = ConfigController(context, this)
    }

    companion object {
        private const val TAG = "ConfigController"

        /** Fills a new [type] from the JSON fields named like its own fields. */
        internal fun <T> toEntity(json: JSONObject, type: Class<T>): T = type.getDeclaredConstructor().newInstance().also { entity ->
            type.declaredFields.filter { json.has(it.name) }.forEach { field ->
                field.isAccessible = true
                // Int::class.java and the others are primitive classes, so only primitive fields
                // take the numeric and boolean branches. Every other field is given getString, as
                // all three String fields of DomainEntity are.
                field.set(entity, when (field.type) {
                    Int::class.java -> json.getInt(field.name)
                    Long::class.java -> json.getLong(field.name)
                    Boolean::class.java -> json.getBoolean(field.name)
                    Double::class.java -> json.getDouble(field.name)
                    else -> json.getString(field.name)
                })
            }
        }
    }
}
