/*
 * Throws when external storage is unavailable, because the !! rejects a null folder; otherwise it
 * creates the folder when needed.
 */
package storage

import android.content.Context
import android.os.Environment
import java.io.File

object StorageDirs {
    /** The app's own ringtones folder on external storage, created if missing. */
    @JvmStatic
    fun getDirectory(context: Context): File =
        context.getExternalFilesDir(Environment.DIRECTORY_RINGTONES)!!.apply { mkdirs() }
}
