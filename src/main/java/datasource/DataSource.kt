package datasource

/** Where a repository reads from: what it holds, or the server. */
internal enum class DataSource { CACHE, REMOTE }
