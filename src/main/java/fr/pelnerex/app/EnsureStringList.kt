package fr.pelnerex.app

import kotlinx.coroutines.CancellationException

// Fetches a string list, hands it to the setter and stores it in the cache.
// An UnauthorizedException goes to the model and a cancellation propagates; any other failure is
// ignored.
internal suspend fun ensureStringList(
    fetcher: suspend () -> List<String>,
    setter: (List<String>) -> Unit,
    cache: StringListCache,
    model: AppViewModel,
) {
    try {
        // If the fetch fails, neither the setter nor the cache is touched.
        val list = fetcher()
        // If the setter throws, the list is never cached.
        setter(list)
        cache.put(list)
    } catch (e: ApiClient.UnauthorizedException) {
        model.handleUnauthorized(e)
    } catch (e: CancellationException) {
        throw e
    } catch (ignored: Throwable) {
        // ignored
    }
}
