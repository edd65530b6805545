package mx.syrora.checador.ui.auth

/**
 * A fresh screen has an empty code, no error, and is neither busy nor done.
 */
data class AuthUiState(
    val code: String = "",
    val busy: Boolean = false,
    val error: String? = null,
    val done: Boolean = false,
)
