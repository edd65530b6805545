package mx.syrora.checador.data.local

import android.content.Context
import android.content.SharedPreferences
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import java.security.KeyStore

/**
 * SharedPreferences cifradas que se recuperan de un archivo o una master key corruptos.
 *
 * Estrategia, por nivel:
 *  1) abrir con MasterKey (AES256_GCM);
 *  2) si falla, borrar el archivo de prefs y reintentar;
 *  3) si vuelve a fallar, borrar la master key del KeyStore y las prefs,
 *     y reintentar una última vez.
 */
object PrefsCifradas {

    /**
     * Any recovery deletes the stored prefs, so their values are lost. A failure on the third
     * attempt is not caught and reaches the caller.
     */
    fun abrir(context: Context, nombre: String): SharedPreferences {
        try {
            return crear(context, nombre)
        } catch (_: Throwable) {
            // 2) prefs corruptas: borrarlas y reintentar.
            runCatching { context.deleteSharedPreferences(nombre) }
            try {
                return crear(context, nombre)
            } catch (_: Throwable) {
                // 3) última red: borrar la master key del alias por defecto
                //    "_androidx_security_master_key_" y las prefs, y dejar que
                //    MasterKey regenere una limpia.
                runCatching {
                    // AndroidKeyStore has to be loaded before entries can be deleted.
                    val ks = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
                    // Every EncryptedSharedPreferences file using this default alias becomes
                    // unreadable, not only this one.
                    ks.deleteEntry("_androidx_security_master_key_")
                }
                runCatching { context.deleteSharedPreferences(nombre) }
                return crear(context, nombre)
            }
        }
    }

    /**
     * MasterKey.Builder creates the key when the alias has none, which lets level 3 start with a
     * fresh key.
     */
    private fun crear(context: Context, nombre: String): SharedPreferences =
        EncryptedSharedPreferences.create(
            context,
            nombre,
            MasterKey.Builder(context).setKeyScheme(MasterKey.KeyScheme.AES256_GCM).build(),
            EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
            EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
        )
}
