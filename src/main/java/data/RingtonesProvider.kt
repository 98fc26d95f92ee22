/*
 * Builds a fresh list of the five bundled sounds on every call, so a caller may mutate its copy
 * without affecting others. Each background code from 257 to 261 appears once.
 */
package data

import com.belvotia.soundboard.R
import model.SoundItem

/** The sounds bundled in res/raw, one for each background code. */
class RingtonesProvider {
    fun getRingtones(): ArrayList<SoundItem> = arrayListOf(
        SoundItem("Low Tone", R.raw.tone_low, "tone_low.wav", 257),
        SoundItem("Soft Tone", R.raw.tone_soft, "tone_soft.wav", 258),
        SoundItem("Mid Tone", R.raw.tone_mid, "tone_mid.wav", 259),
        SoundItem("High Tone", R.raw.tone_high, "tone_high.wav", 260),
        SoundItem("Bright Tone", R.raw.tone_bright, "tone_bright.wav", 261),
    )
}
