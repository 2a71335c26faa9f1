/*
 * Maps a preference name to a localized label by finding a matching string resource, and returns
 * the name unchanged when nothing resolves.
 */
package m.mifan.acase.core.preferences

import android.content.Context
import java.util.Locale

object Translate {

    // Looks up the string resource "pref_<name>" and falls back to the name itself
    fun getText(context: Context, prefName : String) : String {
        if(prefName.isEmpty()) return ""
        // Example: "Dark Mode" becomes "pref_dark_mode".
        val keyName = "pref_${prefName.lowercase(Locale.ROOT).replace(" ", "_")}"
        // The result if no resource matches or the lookup throws.
        var text = prefName
        val identifier = context.resources.getIdentifier(
            keyName,
            "string",
            context.applicationContext.packageName
        )
        if(identifier != -1){
            try {
                text = context.resources.getString(identifier)
            }catch (e:Exception){

            }

        }
        return text
    }
}
