/*
 * Enumerates the states DevicePort reports for the device signing key.
 */
package mx.syrora.checador.domain.port

enum class DeviceKeyState { READY, PENDING_APPROVAL, MISSING, INVALIDATED, NO_BIOMETRICS }
