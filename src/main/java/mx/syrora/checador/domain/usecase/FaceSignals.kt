package mx.syrora.checador.domain.usecase

/**
 * Snapshot de señales faciales derivadas del detector de rostros.
 *
 * [headEulerY] es el ángulo yaw (rotación sobre el eje vertical) en grados.
 *
 * [leftEyeOpenProbability] / [rightEyeOpenProbability] / [smilingProbability]
 * vienen directo del detector. Valores nullables porque el detector puede no
 * devolverlos.
 */
data class FaceSignals(
    val headEulerY: Float,
    val leftEyeOpenProbability: Float?,
    val rightEyeOpenProbability: Float?,
    val smilingProbability: Float?,
    val faceWidthRatio: Float,
    val timestampMillis: Long,
)
