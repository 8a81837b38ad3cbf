/*
 * Binds a layout whose FrameLayout root holds a WebView with id R.id.webView: inflate inflates it
 * with no parent and passes the root to bind, which looks up the WebView and keeps both views.
 */
package com.appNew.databinding

import android.view.LayoutInflater
import android.view.View
import android.webkit.WebView
import android.widget.FrameLayout
import androidx.viewbinding.ViewBinding
import com.appNew.R

/**
 * View binding of res/layout/webvieiw_layout.xml, an activity's page: the FrameLayout
 * R.id.webview_container that holds the fragments, and its WebView.
 */
class WebvieiwLayoutBinding private constructor(
    override val root: FrameLayout,
    @JvmField val webView: WebView
) : ViewBinding {

    companion object {
        @JvmStatic
        fun inflate(inflater: LayoutInflater): WebvieiwLayoutBinding =
            bind(inflater.inflate(R.layout.webvieiw_layout, null, false))

        @JvmStatic
        fun bind(rootView: View): WebvieiwLayoutBinding {
            // findViewById searches the root and its descendants; when nothing matches, the error
            // names the missing id.
            val webView = rootView.findViewById<WebView>(R.id.webView)
                ?: throw NullPointerException("Missing required view with ID: " + rootView.resources.getResourceName(R.id.webView))
            // The cast throws ClassCastException if the root is not a FrameLayout.
            return WebvieiwLayoutBinding(rootView as FrameLayout, webView)
        }
    }
}
