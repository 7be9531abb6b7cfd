package unnamed

/**
 * baseUrl is the backend that sync work posts to, given by the host app.
 */
internal class SessionConfig(val baseUrl: String)
