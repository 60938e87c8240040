/*
 * Gets an HttpClient through the DataFactory, which falls back to its no-argument constructor.
 */
package network

import core.DataFactory

object HttpClientFactory {
    @JvmStatic
    fun getClient(dataFactory: DataFactory): HttpClient = dataFactory.get(HttpClient::class.java)
}
