package app.ui.image.base

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment

/**
 * Base of the app's fragments: inflates getLayoutId(), then, once the view exists, calls
 * initViewModel() and initViews().
 */
abstract class BaseFragment : Fragment() {

    abstract fun getLayoutId(): Int

    open fun initViewModel() {
    }

    open fun initViews() {
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // attachToRoot is false because the fragment manager adds the view itself.
        return inflater.inflate(getLayoutId(), container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The view model is set up first, so initViews can use it.
        initViewModel()
        initViews()
    }
}
