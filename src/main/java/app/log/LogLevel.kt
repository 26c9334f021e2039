/*
 * Lists the log levels; only verbose is defined.
 */
package app.log

enum class LogLevel { LEVEL_VERBOSE }
