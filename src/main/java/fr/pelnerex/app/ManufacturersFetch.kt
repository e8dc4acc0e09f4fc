/*
 * Wraps ApiClient.manufacturers() as a suspend fetcher that ensureStringList can call.
 */
package fr.pelnerex.app

internal class ManufacturersFetch(
    private val client: ApiClient,
) : suspend () -> List<String> {
    override suspend fun invoke(): List<String> = client.manufacturers()
}
