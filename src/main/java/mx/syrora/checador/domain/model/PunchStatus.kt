/*
 * Maps punch statuses to and from their lowercase wire strings.
 */
package mx.syrora.checador.domain.model

enum class PunchStatus(val wire: String) {
    VALID("valid"),
    PENDING_REVIEW("pending_review"),
    REJECTED("rejected"),
    PENDING_SYNC("pending_sync");

    companion object {
        /**
         * Unmatched wire strings yield PENDING_REVIEW instead of throwing.
         */
        fun from(wire: String): PunchStatus = entries.firstOrNull { it.wire == wire } ?: PENDING_REVIEW
    }
}
