package app.data

/** Drops the providers' singletons, as a new start of the app would. */
object FreshProviders {
    fun reset() {
        for ((owner, field) in listOf(DataManagerProvider::class.java to "dataManager",
                MetadataDatabaseProvider::class.java to "metadataDatabase", UserDatabaseProvider::class.java to "userDatabase")) {
            owner.getDeclaredField(field).apply { isAccessible = true }.set(null, null)
        }
    }
}
