package mx.syrora.checador.domain.port

/** Frame capturado en crudo (YUV NV21) + rotación para orientarlo. */
data class CameraFrame(
    val nv21: ByteArray,
    val width: Int,
    val height: Int,
    val rotationDegrees: Int,
) {
    // Compara el contenido del arreglo, no la referencia.
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is CameraFrame) return false
        return nv21.contentEquals(other.nv21) && width == other.width && height == other.height &&
            rotationDegrees == other.rotationDegrees
    }

    /**
     * Leaves out rotationDegrees; frames that are equal under equals still always get the same
     * hash.
     */
    override fun hashCode(): Int = nv21.contentHashCode() * 31 + width * 31 + height
}
