/*
 * Shows one URL in a WebView on a BaseFragment screen and keeps every followed link inside the
 * same view. A factory sets the URL plus either a title or whether the action bar shows, and
 * configUI then sets up the WebView and loads the URL once the view exists. The inner client calls
 * the onLoadUrl hook on each page start and keeps a progress dialog up from page start to page
 * finish.
 */
package com.meldetec.gangpiaojia.fragment;

import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.meldetec.gangpiaojia.R;

public class WebViewFragment extends BaseFragment
{
    private static String TAG = "WebViewFragment";

    protected String mUrl = "";
    protected String mPageTitle = "";
    protected WebView mWebView = null;
    ProgressDialog mDialog = null;
    protected boolean mIsShowActionBar = true;

    public static WebViewFragment getInstance(String url)
    {
        WebViewFragment frag = new WebViewFragment();
        frag.mUrl = url;
        return frag;
    }

    /**
     * Only this overload sets a title; the other two leave mPageTitle at its initial value.
     */
    public static WebViewFragment getInstance(String url, String pageTitle)
    {
        WebViewFragment frag = new WebViewFragment();
        frag.mUrl = url;
        frag.mPageTitle = pageTitle;
        return frag;
    }

    public static WebViewFragment getInstance(String url, boolean isShowActionBar)
    {
        WebViewFragment frag = new WebViewFragment();
        frag.mUrl = url;
        frag.mIsShowActionBar = isShowActionBar;
        return frag;
    }

    @Override
    public String getTitle()
    {
        return mPageTitle;
    }

    @Override
    public int layoutRes()
    {
        return R.layout.fragment_webview;
    }

    @Override
    public void configUI()
    {
        super.configUI();

        WebViewClient webViewClient = new MyBrowser();

        // Needs the fragment's view to exist already, since getView() is used to find the WebView.
        mWebView = (WebView) getView().findViewById(R.id.web);
        mWebView.getSettings().setLoadsImagesAutomatically(true);
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        mWebView.setWebViewClient(webViewClient);
        mWebView.setWebChromeClient(new WebChromeClient());
        mWebView.loadUrl(mUrl);
    }

    private class MyBrowser extends WebViewClient
    {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url)
        {
            // Loads every requested URL in this same WebView and returns true, so navigation never
            // hands off to another app.
            view.loadUrl(url);
            return true;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon)
        {
            super.onPageStarted(view, url, favicon);

            // Subclasses see each URL before the dialog appears.
            onLoadUrl(url);

            // Each page start creates a new dialog; one still shown from a redirected start is
            // dismissed first, so only the most recent one is ever open.
            if (mDialog != null) {
                mDialog.dismiss();
            }
            mDialog = new ProgressDialog(getActivity());
            mDialog.setMessage("");
            // Cancelable, so the user can close the dialog with back while the page keeps loading.
            mDialog.setCancelable(true);
            mDialog.show();
        }

        @Override
        public void onPageFinished(WebView view, String url)
        {
            super.onPageFinished(view, url);
            // Closes the dialog created by the most recent page start.
            mDialog.dismiss();
        }
    }

    // Called whenever a page starts loading; subclasses may override
    protected void onLoadUrl(String url)
    {

    }

    @Override
    protected void configLayoutActionBar()
    {
        // The back control is always made visible; the whole bar is removed from layout when the
        // fragment was built with isShowActionBar set to false.
        super.configLayoutActionBar();
        mLayoutActionBarContent.findViewById(R.id.layout_back).setVisibility(View.VISIBLE);
        mLayoutActionBar.setVisibility(mIsShowActionBar ? View.VISIBLE : View.GONE);
    }
}
