package mx.syrora.checador

/** Nombres de ruta de la navegación. */
object Routes {
    const val AUTH = "auth"
    const val AGREEMENTS = "agreements"
    const val HOME = "home"
    const val ENROLL = "enroll"
    /**
     * Route pattern; punch("in") fills it as "punch/in".
     */
    const val PUNCH = "punch/{type}"
    fun punch(type: String) = "punch/$type"
}
