package app.model

/** One service entry of a [app.state.ServiceHolder]. */
class ServiceInfo
