/*
 * Loads a URL into a WebView and handles its fullscreen video and outside links. onCreateView
 * configures the WebView, reads the two-pane flag, LINK and TITLE from the arguments, and loads
 * the page. A fragment tagged with the news title also gets info and share buttons. The
 * WebViewClient tells MainActivity when a page starts and finishes loading, and sends links that
 * are not valid WebView URLs to other apps. WebView history is saved into the instance state
 * bundle and restored when the view is recreated.
 */
package nz.org.minolin.quake.fragment;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.URLUtil;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import nz.org.minolin.quake.R;
import nz.org.minolin.quake.activity.MainActivity;
import nz.org.minolin.quake.util.DialogUtil;
import nz.org.minolin.quake.util.SystemServiceUtil;

public class HtmlFragment extends Fragment {

    private static final String TAG = "HtmlFragment";

    private WebView webView;

    /**
     * Protected so subclasses such as FaqFragment can choose their action bar layout from it.
     */
    protected boolean mTwoPaneView;

    private String link;
    private String title;

    /**
     * True when this fragment's tag equals the news drawer title. It controls the extra buttons
     * and action bar options.
     */
    private boolean isNewsPage;

    /**
     * Implements WebView fullscreen by adding the video view directly on top of the window's decor
     * view, which is cast to FrameLayout.
     */
    private class WebChromeClientCustom extends WebChromeClient {
        private View mCustomView;
        private CustomViewCallback mCustomViewCallback;
        private int mOriginalSystemUiVisibility;
        private int mOriginalOrientation;
        private static final int FULL_SCREEN_SETTING = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_FULLSCREEN;

        @Override
        public Bitmap getDefaultVideoPoster() {
            // Supplies a blank 10 by 10 bitmap as the poster shown before a video starts.
            return Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888);
        }

        /**
         * Reverses onShowCustomView: removes the view, restores the saved system UI flags and
         * tells the WebView through its callback that the custom view is gone. A custom view must
         * be showing, since the callback is dereferenced.
         */
        @Override
        public void onHideCustomView() {
            ((FrameLayout) getActivity().getWindow().getDecorView()).removeView(this.mCustomView);
            this.mCustomView = null;
            getActivity().getWindow().getDecorView()
                    .setSystemUiVisibility(this.mOriginalSystemUiVisibility);
            this.mCustomViewCallback.onCustomViewHidden();
            this.mCustomViewCallback = null;
        }

        @Override
        public void onShowCustomView(View view,
                                     CustomViewCallback callback) {
            // A second show request while one is already visible closes the current view instead
            // of stacking another.
            if (this.mCustomView != null) {
                onHideCustomView();
                return;
            }
            this.mCustomView = view;
            // Saved so onHideCustomView can restore the system bars afterwards.
            this.mOriginalSystemUiVisibility = getActivity().getWindow().getDecorView()
                    .getSystemUiVisibility();
            this.mOriginalOrientation = getActivity().getRequestedOrientation();
            this.mCustomViewCallback = callback;
            ((FrameLayout) getActivity().getWindow().getDecorView()).addView(this.mCustomView,
                    new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            getActivity().getWindow().getDecorView().setSystemUiVisibility(FULL_SCREEN_SETTING);

            // Whenever the system UI visibility changes, the custom view's layout is reset to fill
            // the window.
            View.OnSystemUiVisibilityChangeListener listener =
                    new View.OnSystemUiVisibilityChangeListener() {
                        @Override
                        public void onSystemUiVisibilityChange(int visibility) {
                            updateControls();
                        }
                    };
            this.mCustomView.setOnSystemUiVisibilityChangeListener(listener);
        }

        private void updateControls() {
            Log.i(TAG, "### updateControls " + FULL_SCREEN_SETTING);
            // Stretch the custom view over the whole window
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) this.mCustomView.getLayoutParams();
            params.bottomMargin = 0;
            params.topMargin = 0;
            params.leftMargin = 0;
            params.rightMargin = 0;
            params.height = ViewGroup.LayoutParams.MATCH_PARENT;
            params.width = ViewGroup.LayoutParams.MATCH_PARENT;
            this.mCustomView.setLayoutParams(params);
        }
    }

    private final WebChromeClient mWebChromeClient = new WebChromeClientCustom();

    private final WebViewClient mWebViewClient = new WebViewClient() {
        @Override
        public void onPageFinished(WebView view, String url) {
            // Guarded because a page can finish after the fragment is detached. The idle flag is
            // set true when a page starts and false when it finishes.
            if (HtmlFragment.this.getActivity() != null) {
                ((MainActivity) HtmlFragment.this.getActivity()).setIdling4Testing(false);
            }
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            if (HtmlFragment.this.getActivity() != null) {
                ((MainActivity) HtmlFragment.this.getActivity()).setIdling4Testing(true);
            }
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Example: a tel: link fails URLUtil.isValidUrl and is not ftp, so it is opened with
            // ACTION_VIEW in another app, and returning true stops the WebView from loading it. If
            // no activity handles it, the exception is logged and false lets the WebView try.
            // Valid URLs such as http ones stay in the WebView.
            if (!URLUtil.isValidUrl(url) && !url.startsWith("ftp://")) {
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    view.getContext().startActivity(intent);
                    return true;
                } catch (Exception e) {
                    Log.e(TAG, "##shouldOverrideUrlLoading Exception:" + e);
                }
            } else {
                Log.i(TAG, "##isValidUrl");
            }
            return false;
        }
    };

    /**
     * Does nothing before webView exists, so it must be called after the view is inflated.
     */
    private void loadHtml() {
        if (webView != null) {
            webView.loadUrl(link);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_htmlview, null);
        webView = (WebView) v.findViewById(R.id.webView);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setSupportZoom(true);
        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setUseWideViewPort(true);
        // Devices matched by isSamSungOAbove get a font size from a dimension resource, truncated
        // from a pixel float to int.
        if (SystemServiceUtil.isSamSungOAbove()) {
            int textSize = (int) getResources().getDimension(R.dimen.text_size_web_samsung);
            webView.getSettings().setDefaultFontSize(textSize);
        }
        webView.setHorizontalScrollBarEnabled(false);
        webView.setWebViewClient(mWebViewClient);
        webView.setWebChromeClient(mWebChromeClient);

        // Without arguments nothing is loaded and link stays null.
        Bundle b = getArguments();
        if (b != null) {
            mTwoPaneView = b.getBoolean(QuakesListFragment.IS_TWO_PANE_VIEW);
            link = b.getString("LINK");
            title = b.getString("TITLE");
            loadHtml();
        }
        isNewsPage = getString(R.string.drawer_item_news).equals(getTag());
        if (isNewsPage) {
            DialogUtil.showInfoButton(getActivity(), getResources().getString(R.string.news_info_text));
            DialogUtil.showShareButton(getActivity(), title, link);
        }

        // A saved bundle restores the WebView's own history and page. Otherwise onStart is invoked
        // directly.
        if (savedInstanceState != null) {
            webView.restoreState(savedInstanceState);
        } else {
            this.onStart();
        }
        return v;
    }


    @Override
    public void onResume() {
        super.onResume();
        if (getActivity() instanceof MainActivity) {
            MainActivity activity = (MainActivity) getActivity();
            // The fragment tag doubles as the title, and news pages enable the extra action bar
            // items.
            if (mTwoPaneView) {
                activity.showSecondActionBarTitle(getTag(), true, isNewsPage);
            } else
                activity.setupActionBar(getTag(), true, isNewsPage, isNewsPage);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (webView != null) {
            // Stores the WebView state in the same bundle that onCreateView and
            // onViewStateRestored pass to restoreState.
            webView.saveState(outState);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        AppCompatActivity appCompatActivity = (AppCompatActivity) getActivity();
        // Hides the up arrow on leaving. This assumes the fragment is still attached to an
        // activity.
        appCompatActivity.getSupportActionBar().setDisplayHomeAsUpEnabled(false);
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        if (webView != null) {
            webView.restoreState(savedInstanceState);
        }
    }

}
