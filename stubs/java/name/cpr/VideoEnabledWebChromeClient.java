// Stand-in for the video-enabled WebChromeClient library, which is not served. A page's video
// view is shown in the video layout in place of the non-video one, and the callback is told when
// fullscreen starts and ends.
package name.cpr;

import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;

public class VideoEnabledWebChromeClient extends WebChromeClient {

    public interface ToggledFullscreenCallback {
        void toggledFullscreen(boolean fullscreen);
    }

    private final View m_nonVideoLayout;
    private final ViewGroup m_videoLayout;
    private final View m_loadingView;

    private View m_videoView;
    private CustomViewCallback m_videoViewCallback;
    private ToggledFullscreenCallback m_toggledFullscreenCallback;

    /**
     * The web view is ignored here, while the library keeps it to catch the end of playback.
     */
    public VideoEnabledWebChromeClient(View nonVideoLayout, ViewGroup videoLayout, View loadingView,
                                       VideoEnabledWebView webView) {
        m_nonVideoLayout = nonVideoLayout;
        m_videoLayout = videoLayout;
        m_loadingView = loadingView;
    }

    public void setOnToggledFullscreen(ToggledFullscreenCallback callback) {
        m_toggledFullscreenCallback = callback;
    }

    /**
     * Unlike the library, no playback listeners are set, so a finished video does not leave
     * fullscreen by itself.
     */
    @Override
    public void onShowCustomView(View view, CustomViewCallback callback) {
        m_videoView = view;
        m_videoViewCallback = callback;
        m_videoLayout.addView(view, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        m_videoLayout.setVisibility(View.VISIBLE);
        m_nonVideoLayout.setVisibility(View.INVISIBLE);
        if (m_toggledFullscreenCallback != null) {
            m_toggledFullscreenCallback.toggledFullscreen(true);
        }
    }

    @Override
    public void onHideCustomView() {
        if (m_videoView == null) {
            return;
        }
        m_videoLayout.removeView(m_videoView);
        m_videoLayout.setVisibility(View.INVISIBLE);
        m_nonVideoLayout.setVisibility(View.VISIBLE);
        if (m_videoViewCallback != null) {
            m_videoViewCallback.onCustomViewHidden();
        }
        m_videoView = null;
        m_videoViewCallback = null;
        if (m_toggledFullscreenCallback != null) {
            m_toggledFullscreenCallback.toggledFullscreen(false);
        }
    }

    @Override
    public View getVideoLoadingProgressView() {
        return m_loadingView;
    }
}
