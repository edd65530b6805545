/*
 * Gives each installation one stable identifier: the first call builds it from manufacturer, model
 * and a random UUID and stores it in encrypted preferences, and every later call returns the
 * stored value.
 */
package mx.syrora.checador.data.device

import android.content.Context
import android.os.Build
import dagger.hilt.android.qualifiers.ApplicationContext
import java.util.UUID
import javax.inject.Inject
import javax.inject.Singleton
import mx.syrora.checador.data.local.PrefsCifradas

/** Identificador del dispositivo: se genera una sola vez (fabricante-modelo-UUID) y se guarda en preferencias cifradas. */
@Singleton
class DeviceIdProvider @Inject constructor(
    @ApplicationContext private val context: Context,
) {
    private val prefs by lazy { PrefsCifradas.abrir(context, "checador_device") }

    fun deviceId(): String {
        prefs.getString(KEY_DEVICE_ID, null)?.let { return it }
        val raw = "${Build.MANUFACTURER}-${Build.MODEL}-${UUID.randomUUID()}"
        // Any character other than a letter, digit, dot or hyphen becomes "_", and the result is
        // cut to 96 characters; for example, model "Pixel 7" yields "Pixel_7".
        val id = raw.replace(Regex("[^A-Za-z0-9.-]"), "_").take(96)
        // commit writes synchronously, so the id is stored before it is returned.
        prefs.edit().putString(KEY_DEVICE_ID, id).commit()
        return id
    }

    private companion object {
        const val KEY_DEVICE_ID = "device_id"
    }
}
