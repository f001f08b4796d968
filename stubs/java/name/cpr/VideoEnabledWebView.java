// Stand-in for the video-enabled WebView library, which is not served: a plain WebView.
package name.cpr;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

/**
 * This lacks the library's isVideoFullscreen() query.
 */
public class VideoEnabledWebView extends WebView {

    public VideoEnabledWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
