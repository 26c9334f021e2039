package condition

/** One config asked for, with the version held here. */
data class ConfigRequest(val code: String?, val version: Int)
