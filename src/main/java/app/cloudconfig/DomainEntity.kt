package app.cloudconfig

/** The upload domains of one region. */
class DomainEntity(var region: String = "", var bizDomain: String = "", var techDomain: String = "")
