/*
 * Shows either the terms of use or the privacy page in a WebView, chosen by the "type" argument.
 * It builds a request address from the API base and the device language, asks RequestDispatcher
 * for the page URL, and receives the answer through a handler that rebuilds the address on the API
 * base and loads it. A loading area stays visible until the page finishes.
 */
package com.dortalor.lh.setting;

import android.annotation.SuppressLint;
import android.app.Fragment;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dortalor.api.RequestDispatcher;
import com.dortalor.api.ServerApi;
import com.dortalor.util.WeakHandler;
import com.dortalor.lh.R;

import java.util.Locale;

public class TermsFragment extends Fragment {
	String url = "";
	private String type;

	/**
	 * Static, so it is shared by every instance: set in loadContent and cleared in onDestroy,
	 * letting the handler drop replies that arrive after the fragment is destroyed.
	 */
	private static boolean isActive;

	private RequestDispatcher requestDispatcher = new RequestDispatcher();
	@SuppressLint("HandlerLeak")
	private WeakHandler<TermsFragment> responseHandler = new WeakHandler<TermsFragment>(this) {
		@Override
		protected void onMessage(TermsFragment activity, Message msg) {
			if (!isActive)
				return;

			// -4 marks a failed request
			if (msg.what == -4) {
				getFragmentManager().popBackStack();
				Toast.makeText(getActivity(), getString(R.string.server_fail_hint), Toast.LENGTH_LONG)
						.show();
				return;
			}

			url = msg.obj.toString();
			String[] urlSplit = url.split("/");
			// Rebuild the address on the API base, keeping the path after the original host
			url = ServerApi.getLhApiUrl();
			for (int i = 3; i < urlSplit.length; i++) {
				url += i == urlSplit.length - 1 ? urlSplit[i] : (urlSplit[i] + "/");
			}

			webView.getSettings().setJavaScriptEnabled(true);
			webView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
			webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);

			webView.setWebViewClient(new WebViewClient() {
				// Lets onPageFinished hide the loading area only after this client has seen a page
				// start.
				boolean pageStarted = false;

				@Override
				public void onPageFinished(WebView view, String url) {
					if (pageStarted)
						loadingArea.setVisibility(View.INVISIBLE);
				}

				@Override
				public void onPageStarted(WebView view, String url, Bitmap favicon) {
					super.onPageStarted(view, url, favicon);
					pageStarted = true;
					loadingArea.setVisibility(View.VISIBLE);
				}

				@Override
				public boolean shouldOverrideUrlLoading(WebView view, String url) {
					view.loadUrl(url);
					return false;
				}

			});

			webView.loadUrl(url);

		}
	};

	private void loadContent() {
		isActive = true;
		url = ServerApi.getLhApiUrl();
		type = getArguments().getString("type");
		backButton = (RelativeLayout) getView().findViewById(R.id.about_terms_layout_btn_back);
		loadingArea = (RelativeLayout) getView().findViewById(R.id.about_terms_lay_loading_area);
		loadingArea.setVisibility(View.VISIBLE);
		webView = (WebView) getView().findViewById(R.id.about_terms_webview);
		titleText = (TextView) getView().findViewById(R.id.about_terms_text_title);
		// Any type other than "terms" shows the privacy page.
		if (type.equals("terms")) {
			titleText.setText(getString(R.string.register_terms));
			url += "TermsOfService/TermsOfUsePage_android.php?lang=" + Locale.getDefault().getLanguage()
					+ "&update_mode=false";
		} else {
			titleText.setText(getString(R.string.register_privacy));
			url += "TermsOfService/DataPrivacyPage_android.php?lang=" + Locale.getDefault().getLanguage()
					+ "&update_mode=false";

		}
		
		// The reply comes back to responseHandler, either as a failure code or as a message whose
		// obj holds the page URL.
		requestDispatcher.requestPageUrl(getActivity(), responseHandler, url);
	}

	View.OnClickListener backClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.about_terms_layout_btn_back:
				// Pops only when a fragment is registered under one of these two tags; otherwise
				// the back button does nothing.
				if (getFragmentManager().findFragmentByTag("setting_fragment_terms_privacy") != null
						|| getFragmentManager().findFragmentByTag("register_fragment_terms_privacy") != null)
					getFragmentManager().popBackStack();
				break;
			default:
				break;
			}
		}
	};

	private RelativeLayout backButton;
	private TextView titleText;
	private RelativeLayout loadingArea;
	private WebView webView;

	private void setListeners() {
		backButton.setOnClickListener(backClickListener);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		loadContent();
		setListeners();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_about_terms, container, false);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		isActive = false;
	}

}
