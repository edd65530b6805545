package mx.syrora.checador.data.local

import androidx.room.TypeConverter
import java.nio.ByteBuffer
import java.nio.ByteOrder

/** Embedding <-> BLOB: float32 little-endian, 4 bytes per value; null stays null. */
class FloatArrayConverters {
    @TypeConverter
    fun toBytes(floats: FloatArray?): ByteArray? = floats?.let { f ->
        ByteBuffer.allocate(f.size * 4).order(ByteOrder.LITTLE_ENDIAN).apply { asFloatBuffer().put(f) }.array()
    }

    @TypeConverter
    fun toFloats(bytes: ByteArray?): FloatArray? = bytes?.let { b ->
        FloatArray(b.size / 4).also { ByteBuffer.wrap(b).order(ByteOrder.LITTLE_ENDIAN).asFloatBuffer().get(it) }
    }
}
