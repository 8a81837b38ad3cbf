// Stand-in for androidx.viewbinding:viewbinding, which no registry reachable here serves: the one
// member that the bindings and JsResponse use.
package androidx.viewbinding

import android.view.View

/** A binding of a layout's views; [root] is the layout's outermost view. */
interface ViewBinding {
    val root: View
}
