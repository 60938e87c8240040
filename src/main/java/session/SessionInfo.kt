package session

import core.DataFactory
import java.util.UUID

/** This run of the SDK and the merchant's flow in it. */
class SessionInfo(dataFactory: DataFactory) {

    val sessionId: String = SESSION_ID

    val flowId: String? = dataFactory.read("flowId")

    private companion object {
        // Made once per process, so every SessionInfo shares it. flowId, by contrast, is read when
        // each one is built.
        val SESSION_ID = UUID.randomUUID().toString()
    }
}
