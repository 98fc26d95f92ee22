/*
 * Stores one boolean per sound title in a private preferences file. A title never written reads as
 * unselected, and writes are applied asynchronously.
 */
package storage

import android.content.Context

/** Favourite marks, keyed by sound title, kept in the app's SharedPreferences. */
class SelectionStore(context: Context) {
    private val preferences = context.getSharedPreferences("selections", Context.MODE_PRIVATE)

    fun isSelected(title: String): Boolean = preferences.getBoolean(title, false)

    fun setSelected(title: String, selected: Boolean) {
        preferences.edit().putBoolean(title, selected).apply()
    }
}
