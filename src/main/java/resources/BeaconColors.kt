package resources

/** The beacon's brand colour, applied to the search bar and the article list. */
internal class BeaconColors(val primary: Int)
