/*
 * Adapts ApiClient.calibres() into a suspend fetcher that ensureStringList can call.
 */
package fr.pelnerex.app

internal class CalibresFetch(
    private val client: ApiClient,
) : suspend () -> List<String> {
    override suspend fun invoke(): List<String> = client.calibres()
}
