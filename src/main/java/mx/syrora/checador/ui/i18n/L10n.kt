package mx.syrora.checador.ui.i18n

/** Textos de la pantalla principal. */
@Suppress("ConstPropertyName")
object L10n {
    const val home_punch_in = "Registrar entrada"
    const val home_punch_out = "Registrar salida"
    const val home_break_start = "Inicio de descanso"
    const val home_break_end = "Fin de descanso"
    const val home_register_face = "Registrar mi rostro"
    const val home_sign_out = "Salir de mi cuenta"
    const val home_sign_out_title = "¿Salir de tu cuenta?"
    const val home_sign_out_body = "Para volver a checar en este telefono vas a necesitar un codigo nuevo de RH."
    const val home_sign_out_confirm = "Salir"
    const val home_cancel = "Cancelar"
}
