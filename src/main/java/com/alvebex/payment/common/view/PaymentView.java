/*
 * Builds the payment dialog layout in code. One RelativeLayout stacks four children in the order
 * they are added: the WebView, a white progress overlay with a centred spinner, a white error
 * panel with a message and a Retry button, and the CircleView close button at the top right. Later
 * children draw over earlier ones, so either panel covers the page while it is visible, and the
 * close button stays on top. BossGameBaseFragment gets the children through the getters and
 * toggles their visibility.
 */
package com.alvebex.payment.common.view;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alvebex.payment.common.BossGameHelper;
import com.alvebex.payment.util.Utils;

/**
 * Create paymentView
 */
public class PaymentView extends LinearLayout {

    private Button btnRetry;
    private TextView tvError;
    private RelativeLayout pBarLayout;
    private LinearLayout layoutError;
    private WebView webView;
    private View viewClose;

    public View getPbBar() {
        return pBarLayout;
    }

    public WebView getWebView() {
        return webView;
    }

    public LinearLayout getLayoutError() {
        return layoutError;
    }

    public TextView getTvError() {
        return tvError;
    }

    public Button getBtnRetry() {
        return btnRetry;
    }

    public View getClose() {
        return viewClose;
    }

    public PaymentView(Context context) {
        super(context);
        setOrientation(VERTICAL);
        // Transparent, so the margins around the inset content show what lies behind the view.
        setBackgroundColor(getResources().getColor(android.R.color.transparent));
        init(context);
    }

    private void init(Context context) {
        // Every size below derives from this one value: margins of padding/3, button side padding
        // of padding/2, a button height of padding and a button top margin of padding/4.
        final int padding = Utils.getDip(context, 40);

        RelativeLayout relativeLayout = new RelativeLayout(context);
        LayoutParams rlParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);

        relativeLayout.setLayoutParams(rlParams);

        //Web view
        webView = new WebView(context);

        RelativeLayout.LayoutParams webviewParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);

        // The inset leaves room for the close button, which sits at the corner of the parent over
        // the margin.
        webviewParams.setMargins(padding / 3, padding / 3, padding / 3, padding / 3);

        webView.setLayoutParams(webviewParams);

        relativeLayout.addView(webView);

        //Progress bar
        pBarLayout = new RelativeLayout(context);

        RelativeLayout.LayoutParams plParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);

        pBarLayout.setLayoutParams(plParams);
        pBarLayout.setBackgroundColor(getResources().getColor(android.R.color.white));
        // This still takes effect after setLayoutParams, because the view keeps this same params
        // object and reads the margins when it is laid out. The same holds for the error panel
        // below.
        plParams.setMargins(padding / 3, padding / 3, padding / 3, padding / 3);

        ProgressBar pbBar = new ProgressBar(context);
        RelativeLayout.LayoutParams pbParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        pbParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        pbBar.setLayoutParams(pbParams);
        pBarLayout.addView(pbBar);

        relativeLayout.addView(pBarLayout);


        // Error page
        layoutError = new LinearLayout(context);
        layoutError.setOrientation(LinearLayout.VERTICAL);
        // It starts hidden, so only the loading overlay covers the page until an error occurs.
        layoutError.setVisibility(View.GONE);
        layoutError.setGravity(Gravity.CENTER);
        layoutError.setBackgroundColor(getResources().getColor(android.R.color.white));


        RelativeLayout.LayoutParams errorParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        layoutError.setLayoutParams(errorParams);

        errorParams.setMargins(padding / 3, padding / 3, padding / 3, padding / 3);

        tvError = new TextView(context);
        tvError.setTextSize(16);
        tvError.setTextColor(getResources().getColor(android.R.color.black));
        // The default text matches the fallback message the fragment uses when it has no specific
        // error.
        tvError.setText(BossGameHelper.MSG_NETWORK_SLOW);
        LinearLayout.LayoutParams tvParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);

        tvError.setLayoutParams(tvParams);
        layoutError.addView(tvError);

        btnRetry = new Button(context);
        btnRetry.setBackgroundColor(getResources().getColor(android.R.color.holo_green_dark));
        btnRetry.setPadding(padding / 2, 0, padding / 2, 0);
        btnRetry.setTextColor(getResources().getColor(android.R.color.white));
        btnRetry.setText(BossGameHelper.TEXT_RETRY);

        LinearLayout.LayoutParams btnParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, padding);
        btnParams.setMargins(0, padding / 4, 0, 0);

        btnRetry.setLayoutParams(btnParams);

        layoutError.addView(btnRetry);

        relativeLayout.addView(layoutError);

        //Close button
        viewClose = new CircleView(context);

        RelativeLayout.LayoutParams ivParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);

        // With no vertical rule the view stays at the top, so it lands in the top-right corner.
        ivParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        viewClose.setLayoutParams(ivParams);

        relativeLayout.addView(viewClose);

        addView(relativeLayout);
    }

}
