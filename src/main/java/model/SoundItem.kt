package model

/**
 * A bundled sound. resId is its raw resource, filename the name it is saved under, and background
 * a code from 257 to 261 that picks its indicator and preview background.
 */
class SoundItem(
    val title: String,
    val resId: Int,
    val filename: String,
    val background: Int,
    var isSelected: Boolean = false,
)
