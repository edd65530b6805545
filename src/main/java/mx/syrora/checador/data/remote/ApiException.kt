package mx.syrora.checador.data.remote

/**
 * Excepción de dominio para errores devueltos por la API, con su código.
 */
class ApiException(val code: Int, message: String) : Exception(message)
