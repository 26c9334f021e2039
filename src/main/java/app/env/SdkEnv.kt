/*
 * Lists the two SDK environments, release and test.
 */
package app.env

enum class SdkEnv { RELEASE, TEST }
