package app.cloudconfig

/** The config environment sent with each check-update request. */
enum class ConfigEnv { RELEASE, TEST }
