package app.ui.image.dialog

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.widget.ProgressBar

/**
 * A spinner over the screen while work runs; back does not close it.
 */
class LoadingDialog(context: Context) : Dialog(context) {

    init {
        setContentView(ProgressBar(context))
        setCancelable(false)
        // Transparent, so only the spinner shows.
        window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
    }

    /** true shows the dialog, false hides it. */
    fun showLoading(loading: Boolean) {
        if (loading) {
            // isShowing guards repeated calls: a second true does not show again, and false on a
            // hidden dialog does nothing.
            if (!isShowing) show()
        } else if (isShowing) {
            dismiss()
        }
    }
}
