package unnamed

/**
 * Immutable value pairing a did with its passcode, with generated equals, hashCode and copy.
 */
data class RegisterDeviceInfo(
    val did: String,
    val passcode: String,
)
