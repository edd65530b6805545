package mx.syrora.checador.domain.model

/**
 * Result of on-device biometric capture. The [embedding] is a numeric vector,
 * never an image.
 */
data class FaceCapture(
    val embedding: FloatArray,
    val embeddingVersion: String,
    val qualityScore: Float,
    val padScore: Float,
) {
    // FloatArray needs value equality.
    override fun equals(other: Any?): Boolean =
        this === other || (other is FaceCapture &&
            embedding.contentEquals(other.embedding) &&
            embeddingVersion == other.embeddingVersion &&
            qualityScore == other.qualityScore && padScore == other.padScore)

    /**
     * The scores are left out of the hash. Equal captures still hash alike because equals checks
     * them, so this costs only extra collisions.
     */
    override fun hashCode(): Int =
        31 * embedding.contentHashCode() + embeddingVersion.hashCode()
}
