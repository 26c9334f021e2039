package app.cloudconfig

/** The domain configs, as [ConfigController.create] serves them. */
internal interface DomainService {
    fun domains(): ConfigController.Observable<List<DomainEntity>>
}
