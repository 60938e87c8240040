/*
 * An HTTP status code with the response body, which may be null.
 */
package network

data class ApiResponse(val code: Int, val body: String?)
