/*
 * Holds an update check's error code, optional max version and optional config list.
 */
package condition

class CheckUpdateResponse(val errorCode: Int, val maxVersion: Int?, val configs: List<ConfigItem>?)
