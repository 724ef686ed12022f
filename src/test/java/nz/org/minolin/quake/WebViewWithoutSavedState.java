package nz.org.minolin.quake;

import android.os.Bundle;
import android.webkit.WebBackForwardList;
import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/**
 * Android's WebView takes restoreState(null) as "nothing to restore" (HtmlFragment calls it so on
 * a first start); Robolectric's WebView throws there.
 */
@Implements(WebView.class)
public class WebViewWithoutSavedState extends ShadowWebView {
    @Implementation
    @Override
    protected WebBackForwardList restoreState(Bundle inState) {
        // Only a null bundle is answered here; any other still goes to Robolectric's restoreState.
        return inState == null ? null : super.restoreState(inState);
    }
}
