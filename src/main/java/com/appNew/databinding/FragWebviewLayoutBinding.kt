/*
 * Binds a layout whose root view is itself a WebView: inflate inflates the layout with no parent
 * and hands the view to bind, which keeps it as both the root and webView.
 */
package com.appNew.databinding

import android.view.LayoutInflater
import android.view.View
import android.webkit.WebView
import androidx.viewbinding.ViewBinding
import com.appNew.R

/** View binding of res/layout/frag_webview_layout.xml, a fragment's page: one WebView. */
class FragWebviewLayoutBinding private constructor(@JvmField val webView: WebView) : ViewBinding {

    /** The layout's root is its WebView. */
    override val root: WebView
        get() = webView

    companion object {
        @JvmStatic
        fun inflate(inflater: LayoutInflater): FragWebviewLayoutBinding =
            bind(inflater.inflate(R.layout.frag_webview_layout, null, false))

        @JvmStatic
        fun bind(rootView: View): FragWebviewLayoutBinding {
            // A root that is not a WebView gives null here, so bind throws NullPointerException.
            val webView = rootView as? WebView
                ?: throw NullPointerException("rootView")
            return FragWebviewLayoutBinding(webView)
        }
    }
}
