package mx.syrora.checador.domain.model

/**
 * Proof of identity attached to a punch.
 */
sealed interface IdentityProof {
    /** Face capture together with its liveness challenge result. */
    data class Face(
        val capture: FaceCapture,
        val challengeId: String,
        val livenessPassed: Boolean,
        /** Optional device signature, base64. */
        val deviceSignatureBase64: String? = null,
        /** Payload covered by the device signature. */
        val deviceSignedPayload: String? = null,
    ) : IdentityProof {
        /**
         * Always "face", even when a device signature is attached; the optional signature fields
         * do not change the wire name.
         */
        override val wireMethod: String = "face"
    }

    /** Supervisor PIN proof. */
    data class SupervisorPin(
        val supervisorId: String,
    ) : IdentityProof {
        override val wireMethod: String = "pin_supervisor"
    }

    /**
     * Device biometric proof: a base64 signature together with the payload
     * it was made over.
     */
    data class DeviceBiometric(
        val signatureBase64: String,
        val signedPayload: String,
    ) : IdentityProof {
        /**
         * Here the signature and its payload are required, unlike the optional pair on Face.
         */
        override val wireMethod: String = "device_biometric"
    }

    /** Wire name of the proof method. */
    val wireMethod: String
}
