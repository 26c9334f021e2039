package annotations

/** Puts the field into the event body under [value], or under its own name when [value] is empty. */
@Target(AnnotationTarget.FIELD)
@Retention(AnnotationRetention.RUNTIME)
annotation class TrackField(val value: String = "")
