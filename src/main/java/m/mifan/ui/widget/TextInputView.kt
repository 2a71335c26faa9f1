package m.mifan.ui.widget

import android.content.Context
import android.graphics.Color
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.util.AttributeSet
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView

private const val ANDROID_NS = "http://schemas.android.com/apk/res/android"

/**
 * A text field with an error line under it. The field takes android:hint and android:inputType
 * from the layout; an error turns the field red until the user types again.
 */
class TextInputView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    LinearLayout(context, attrs) {

    private val edit = EditText(context)
    private val errorView = TextView(context)

    val text: String get() = edit.text.toString()

    init {
        orientation = VERTICAL
        // A hint given as a string resource is resolved; 0 means it is not a resource, so the
        // literal value is read instead.
        edit.hint = attrs?.getAttributeResourceValue(ANDROID_NS, "hint", 0)?.takeIf { it != 0 }
            ?.let { context.getString(it) } ?: attrs?.getAttributeValue(ANDROID_NS, "hint")
        // Without attrs or an inputType, the field is plain text.
        edit.inputType = attrs?.getAttributeIntValue(ANDROID_NS, "inputType", InputType.TYPE_CLASS_TEXT)
            ?: InputType.TYPE_CLASS_TEXT
        edit.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            // Any change, setText included, clears the error: black text and a hidden error line.
            override fun afterTextChanged(s: Editable?) {
                edit.setTextColor(Color.BLACK)
                errorView.visibility = View.GONE
            }
        })
        errorView.setTextColor(Color.RED)
        // Hidden until setErrorText shows it.
        errorView.visibility = View.GONE
        addView(edit, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
        addView(errorView)
    }

    fun setText(text: String) {
        edit.setText(text)
    }

    /** Marks the field as wrong. */
    fun error() {
        // Only the text colour changes; the error line keeps its current visibility.
        edit.setTextColor(Color.RED)
    }

    /** Marks the field as wrong and tells why. */
    fun setErrorText(msg: Int) {
        error()
        errorView.setText(msg)
        errorView.visibility = View.VISIBLE
    }
}
