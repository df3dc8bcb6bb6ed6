/*
 * Toolbar helpers. One removes the navigation icon, and the other sets a back arrow tinted with
 * the secondary color.
 */
package app.remote.session

import android.graphics.drawable.Drawable
import androidx.appcompat.widget.Toolbar
import androidx.core.content.res.ResourcesCompat
import com.garvimex.sdk.support.R

internal fun Toolbar.clearNavigationIcon() {
    navigationIcon = null
}

internal fun Toolbar.setBackNavigationIcon() {
    val drawable: Drawable? = ResourcesCompat.getDrawable(resources,
        R.drawable.ic_back, null)?.also {
        it.setTint(ResourcesCompat.getColor(resources, R.color.pocket_geek_support_secondary_color, null))
    }
    // If the drawable cannot be loaded, it falls back to the resource id, which shows the arrow
    // untinted.
    drawable?.let { setNavigationIcon(it) } ?: setNavigationIcon(R.drawable.ic_back)
}
