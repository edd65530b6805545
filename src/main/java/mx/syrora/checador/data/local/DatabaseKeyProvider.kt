/*
 * Supplies the database passphrase: 32 SecureRandom bytes created on the first call and stored
 * Base64-encoded (NO_WRAP) in the encrypted "checador_db" preferences, then decoded on every later
 * call, so all calls return the same bytes.
 */
package mx.syrora.checador.data.local

import android.content.Context
import android.util.Base64
import dagger.hilt.android.qualifiers.ApplicationContext
import java.security.SecureRandom
import javax.inject.Inject
import javax.inject.Singleton

@Singleton
class DatabaseKeyProvider @Inject constructor(
    @ApplicationContext private val context: Context,
) {
    /** Passphrase de la base de datos: 32 bytes aleatorios generados una vez y guardados en preferencias cifradas. */
    fun passphrase(): ByteArray {
        // The preferences are opened again on every call.
        val prefs = PrefsCifradas.abrir(context, "checador_db")

        val existing = prefs.getString(KEY_PASSPHRASE, null)
        if (existing != null) return Base64.decode(existing, Base64.NO_WRAP)

        val bytes = ByteArray(32).also(SecureRandom()::nextBytes)
        // apply writes in the background, while the new bytes are returned at once.
        prefs.edit().putString(KEY_PASSPHRASE, Base64.encodeToString(bytes, Base64.NO_WRAP)).apply()
        return bytes
    }

    private companion object {
        const val KEY_PASSPHRASE = "db_passphrase"
    }
}
