/*
 * Carries a download's outcome: success flag, saved file path, and the config item.
 */
package task

import condition.ConfigItem

class DownloadResult(val isSuccess: Boolean, val path: String?, val configInfo: ConfigItem?)
