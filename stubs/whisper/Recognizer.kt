// Stand-in for the on-device speech recogniser (whisper.cpp with the downloaded ggml weights).
// No registry serves those weights, so nothing can transcribe here: it checks the model file and
// answers with a short text computed from the audio it is given, its length in seconds.
package whisper

import java.io.File
import java.util.Locale

class Recognizer(model: File) {
    init { require(model.isFile && model.canRead()) { "Can't read model ${model.name}" } }

    /** [samples] are 16 kHz mono floats; [language] is a language tag or "auto". */
    fun transcribe(samples: FloatArray, language: String): String =
        String.format(Locale.ROOT, "%.1f seconds of speech", samples.size / 16000.0)
}
