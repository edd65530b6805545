package mx.syrora.checador.domain.model

/**
 * Integrity gate colors with their wire names.
 */
public enum class IntegrityLevel(public val wire: String) {
    /**
     * Declaration order fixes ordinal and compareTo: GREEN < AMBER < RED.
     */
    GREEN("green"),
    AMBER("amber"),
    RED("red"),
}
