/*
 * Provides Kotlin helpers for app-wide ViewModels, for clickable keyword highlighting and for
 * reading a superclass's generic argument. The getAppViewModel extensions fetch a ViewModel from
 * the provider that App exposes, for an activity or a fragment's host activity.
 */
package app.player

import android.graphics.Color
import android.text.SpannableString
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import cn.zs.tacam.App
import cn.zs.tacam.ex.MyClickSpan
import java.lang.reflect.ParameterizedType
import java.util.Objects
import java.util.regex.Matcher
import java.util.regex.Pattern

inline fun  <reified VM : androidx.lifecycle.ViewModel> AppCompatActivity.getAppViewModel(): VM {
    // If the application is not an App, the safe cast gives null and requireNonNull throws
    // NullPointerException with the message, so the !! never sees null.
    return (application as? App).apply {
        Objects.requireNonNull(this, "你的Application没有继承框架自带的BaseApp类，暂时无法使用getAppViewModel该方法")
    }!!.getAppViewModelProvider()
        .get(VM::class.java)
}

inline fun  <reified VM : androidx.lifecycle.ViewModel> Fragment.getAppViewModel(): VM {
    // requireActivity throws when the fragment is not attached, so call this only while attached.
    return (requireActivity().application as? App).apply {
        Objects.requireNonNull(this, "你的Application没有继承框架自带的BaseApp类，暂时无法使用getAppViewModel该方法")
    }!!.getAppViewModelProvider()
        .get(VM::class.java)
}



/**
 * 在一段文本(text)的基础上，高亮其中的关键字(keyWord)，并给关键字设置的点击事件(listener)。
 *
 * @param text           原始文本
 * @param keyWord        需要处理的关键字
 * @param listener       关键字点击事件
 * @return 处理后的SpannableString对象
 */
fun highlightKeywords(
    text: String,
    keyWord: String,
    listener: View.OnClickListener,
    keyWord1: String,
    listener1: View.OnClickListener
): SpannableString {
    val sp = SpannableString(text)
    // Both keywords are matched as literal text, brackets and dots included.
    val ps: Pattern = Pattern.compile(Pattern.quote(keyWord))
    val ps1: Pattern = Pattern.compile(Pattern.quote(keyWord1))
    val ms: Matcher = ps.matcher(sp)
    val ms1: Matcher = ps1.matcher(sp)
    // Each occurrence gets a click span and a blue foreground span; for example, text "read Terms
    // and Terms" with keyword "Terms" gets spans over 5–10 and 15–20.
    while (ms.find()) {

        val start = ms.start()
        val end = ms.end()
        val cs = ForegroundColorSpan(Color.BLUE)

        sp.setSpan(MyClickSpan(listener), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        sp.setSpan(cs, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)

    }
    // The second keyword is scanned separately over the same text, so a region matched by both
    // keywords receives spans from both passes.
    while (ms1.find()) {

        val start = ms1.start()
        val end = ms1.end()
        val cs = ForegroundColorSpan(Color.BLUE)

        sp.setSpan(MyClickSpan(listener1), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        sp.setSpan(cs, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)

    }
    return sp
}

/**
 * 返回obj父类的第一个泛型参数类型。
 */
fun <VM> resolveViewModelType(obj: Any): VM {
    // Works only when obj's class directly extends a parameterized type, otherwise the cast throws
    // ClassCastException; for class A : Base<FooVM>() it returns FooVM's Class, unchecked as VM.
    return (obj.javaClass.genericSuperclass as ParameterizedType).actualTypeArguments[0] as VM
}
