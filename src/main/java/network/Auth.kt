/*
 * Wraps the authorization value that an event batch request is built with.
 */
package network

object Auth {
    class ApiAuth(val authorization: String)
}
