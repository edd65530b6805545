// Stand-in for TensorFlow Lite's org.tensorflow.lite.Interpreter (org.tensorflow:tensorflow-lite), written
// for the JVM/Robolectric build. It is not the real library and runs no model: only the members this
// app calls. The model file must exist, but its content is not read. run() takes the FaceNet-shaped
// tensors the app uses - input float32 [1,160,160,3] (NHWC) in a ByteBuffer, output [1][128] - and
// computes a fixed 128-D embedding from the input: the input's red and blue channels averaged over an
// 8x8 grid of 20x20-pixel cells (64 values per channel), each channel's 64 values then centred on
// their mean. The same pixels give the same vector; a resized view of the same face gives a close
// one; a face of another colour or shape gives a clearly different one.
package org.tensorflow.lite

import java.io.File
import java.nio.ByteBuffer

class Interpreter(modelFile: File, options: Options) {

    class Options {
        fun setNumThreads(numThreads: Int): Options = apply {
            require(numThreads >= -1) { "numThreads must be -1 or more" }
        }
    }

    init {
        require(modelFile.isFile) { "model file not found: $modelFile" }
    }

    fun run(input: Any, output: Any) {
        require(input is ByteBuffer) { "input must be a float32 ByteBuffer" }
        val buf = input.duplicate().order(input.order())
        buf.rewind()
        require(buf.remaining() == SIDE * SIDE * CHANNELS * 4) {
            "input has ${buf.remaining()} bytes; the model takes ${SIDE * SIDE * CHANNELS * 4} (float32 1x${SIDE}x${SIDE}x$CHANNELS)"
        }
        val out = (output as? Array<*>)?.singleOrNull() as? FloatArray
        require(out != null && out.size == DIM) { "output must be Array(1) { FloatArray($DIM) }" }
        val floats = buf.asFloatBuffer()
        val cell = SIDE / GRID
        for ((k, channel) in intArrayOf(0, 2).withIndex()) { // red, blue
            var mean = 0f
            for (gy in 0 until GRID) for (gx in 0 until GRID) {
                var sum = 0f
                for (y in gy * cell until (gy + 1) * cell) for (x in gx * cell until (gx + 1) * cell) {
                    sum += floats.get((y * SIDE + x) * CHANNELS + channel)
                }
                val v = sum / (cell * cell)
                out[k * GRID * GRID + gy * GRID + gx] = v
                mean += v / (GRID * GRID)
            }
            for (i in k * GRID * GRID until (k + 1) * GRID * GRID) out[i] -= mean
        }
    }

    private companion object {
        const val SIDE = 160
        const val CHANNELS = 3
        const val GRID = 8
        const val DIM = 2 * GRID * GRID
    }
}
