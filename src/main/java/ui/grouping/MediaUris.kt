package ui.grouping

import android.content.Context
import android.net.Uri
import androidx.core.content.FileProvider
import java.io.File

/**
 * Shareable content Uris for album files, through the app's FileProvider
 * (authority "<package>.fileprovider", paths in res/xml/file_paths.xml).
 */
object MediaUris {

    /** A content Uri other apps may read for the file at [path]; null when it can't be shared. */
    fun getUri(context: Context, path: String): Uri? = try {
        FileProvider.getUriForFile(context, context.packageName + ".fileprovider", File(path))
    } catch (e: IllegalArgumentException) {
        // getUriForFile throws IllegalArgumentException for a file outside the configured paths;
        // that gives null.
        null
    }
}
