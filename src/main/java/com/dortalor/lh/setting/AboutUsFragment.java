/*
 * Shows a static about screen with a back button that pops it off the back stack and a text view
 * holding one tappable web link. The views are looked up in onActivityCreated, after onCreateView
 * has inflated the layout, and then the listener and the link are set up.
 */
package com.dortalor.lh.setting;

import android.app.Fragment;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dortalor.lh.R;

public class AboutUsFragment extends Fragment
{
	View.OnClickListener clickListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			switch (v.getId())
			{
			case R.id.about_aboutus_layout_btn_back:
				getFragmentManager().popBackStack();
				break;
			default:
				break;
			}
		}
	};

	private RelativeLayout backButton;
	private TextView hyperlinkText;

	private void setListeners()
	{
		backButton.setOnClickListener(clickListener);
	}

	private void findViews()
	{
		backButton = (RelativeLayout) getView().findViewById(R.id.about_aboutus_layout_btn_back);
		hyperlinkText = (TextView) getView().findViewById(R.id.about_aboutus_text_hyperlink);
	}

	/**
	 * Html.fromHtml turns the anchor tag into a link span, and LinkMovementMethod is what lets a
	 * tap on that span open the link.
	 */
	private void setupHyperlink()
	{
		hyperlinkText.setClickable(true);
		hyperlinkText.setMovementMethod(LinkMovementMethod.getInstance());
		String text = "<a href='https://www.vendor.example'> www.vendor.example </a>";
		hyperlinkText.setText(Html.fromHtml(text));
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
		findViews();
		setListeners();
		setupHyperlink();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		return inflater.inflate(R.layout.fragment_about_aboutus, container, false);
	}
}
