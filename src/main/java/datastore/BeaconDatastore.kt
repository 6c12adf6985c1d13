package datastore

/**
 * The beacon that the library was started with.
 */
internal class BeaconDatastore(private val beaconId: String, private val beaconToken: String) {
    fun beaconId() = beaconId

    fun beaconToken() = beaconToken
}
