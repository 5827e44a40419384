/*
 * Shows a radar map page in a WebView for the location passed in the intent extras, with an
 * overlay-type menu, a reload button and a banner ad. onCreate reads the stored radar type and the
 * ADDRESS_NAME, ADDRESS_LAT and ADDRESS_LNG extras, passes them to RadarPresenter, and then loads
 * the page. Later layer and location changes are sent to the loaded page as javascript: URLs
 * instead of reloading it. The WebViewClient hides the WebView and shows a progress panel at each
 * page start. A Handler-posted timeout stops the load after 90 seconds unless onPageFinished
 * removes it first.
 */
package com.zalvinix.weather.forecast.channel.radar;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.http.SslError;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.google.android.gms.ads.AdListener;
import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.zalvinix.weather.forecast.channel.FeatureFlags;
import com.zalvinix.weather.forecast.channel.R;
import com.zalvinix.weather.forecast.channel.activities.BaseActivity;
import com.zalvinix.weather.forecast.channel.database.PreferenceHelper;
import com.zalvinix.weather.forecast.channel.format.AdHelper;
import com.zalvinix.weather.forecast.channel.format.radar.RadarTypes;
import com.zalvinix.weather.forecast.channel.models.AppSettings;
import com.zalvinix.weather.forecast.channel.models.radar.RadarType;
import com.zalvinix.weather.forecast.channel.radar.menu.RadarDropMenu;
import com.zalvinix.weather.forecast.channel.weather.FeedbackConfig;
import com.utility.DebugLog;
import com.utility.UtilsLib;

public class RadarActivity extends BaseActivity implements RadarView  {
    @BindView(R.id.fr_drop_menu_radar)
    FrameLayout frDropMenuRadar;

    @BindView(R.id.web_view_radar)
    WebView webViewRadar;
    @BindView(R.id.btn_radar_reload)
    ImageView btnRadarReload;
    @BindView(R.id.iv_drop_menu)
    ImageView ivDropMenu;
    @BindView(R.id.rl_content_radar)
    RelativeLayout rlContentRadar;
    @BindView(R.id.iv_close_radar)
    ImageView ivCloseRadar;
    @BindView(R.id.progressBar)
    ProgressBar progressBar;
    @BindView(R.id.btn_radar_gift)
    ImageView btnRadarGift;
    @BindView(R.id.btn_drop_menu_radar)
    LinearLayout btnDropMenuRadar;
    @BindView(R.id.tv_type_radar)
    TextView tvTypeRadar;
    @BindView(R.id.tv_address_radar)
    TextView tvAddressRadar;
    @BindView(R.id.btn_back_radar)
    LinearLayout btnBackRadar;
    @BindView(R.id.view_title_radar)
    LinearLayout viewTitleRadar;
    @BindView(R.id.tv_progress)
    TextView tvProgress;
    @BindView(R.id.rl_progress)
    RelativeLayout rlProgress;

    /**
     * Created in onCreate after readArguments so it receives the location from the extras; its
     * view is cleared in onDestroy.
     */
    private RadarPresenter radarController;
    private Context context;

    private RadarDropMenu overlayMenu;
    private boolean overlayMenuOpen = false; // whether the overlay menu is currently open
    /**
     * Cleared by each page start and set when that page finishes; later finish calls of the same
     * page, such as after javascript: calls, do not re-show the WebView.
     */
    private boolean firstPageLoaded = false;
    /**
     * Both stay 0.0 when the intent has no ADDRESS_NAME extra, so the page then opens at latitude
     * 0 and longitude 0.
     */
    private double latitude = 0.0;
    private double longitude = 0.0;

    private String addressName;

    @BindView(R.id.ll_ads_radar)
    LinearLayout llAdsRadar;

    /**
     * Replaced in onCreate by the stored preference and by each onRadarTypeSelected; loadLocation
     * applies it again after every move.
     */
    private String radarType = RadarTypes.DEFAULT_TYPE;
    /**
     * Created lazily by scheduleLoadTimeout or onPageFinished on the UI thread, so the timeout
     * task and the reveal step use the same queue.
     */
    private Handler handler;
    // stops a page load that is still running when the timeout fires
    Runnable loadTimeoutTask = new Runnable() {
        @Override
        public void run() {
            if (webViewRadar != null) {
                webViewRadar.stopLoading();
                rlProgress.setVisibility(View.GONE);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_radar);
        ButterKnife.bind(this);
        context = this;
        // The type must be read before loadRadarPage, because the initial URL carries its overlay
        // key and metric.
        radarType = PreferenceHelper.getRadarType(context);
        readArguments();
        radarController = new RadarPresenter(context, addressName, latitude, longitude);
        radarController.setView(this);
        radarController.loadRadar();
        loadAds();
        loadRadarPage();
        tvTypeRadar.setText(RadarTypes.getTitle(context, radarType));
    }

    private void readArguments() {
        Bundle arguments = getIntent().getExtras();
        // The coordinates are read only when ADDRESS_NAME is present; a missing ADDRESS_LAT or
        // ADDRESS_LNG still defaults to 0.0.
        if (arguments != null && arguments.containsKey("ADDRESS_NAME")) {
            addressName = getIntent().getStringExtra("ADDRESS_NAME");
            latitude = getIntent().getDoubleExtra("ADDRESS_LAT", 0.0);
            longitude = getIntent().getDoubleExtra("ADDRESS_LNG", 0.0);
        }
    }

    private void toggleOverlayMenu() {
        // Network is checked only when opening. Offline with the menu closed, this shows a toast
        // and leaves the state unchanged; offline with the menu open, the menu still closes.
        if (!overlayMenuOpen && !UtilsLib.isNetworkConnect(context)) {
            UtilsLib.showToast(context, context.getString(R.string.network_not_found));
            return;
        }
        overlayMenuOpen = !overlayMenuOpen;
        if (overlayMenuOpen) openOverlayMenu();
        else closeOverlayMenu();
    }

    private void openOverlayMenu() {
        frDropMenuRadar.setVisibility(View.VISIBLE);
        ivCloseRadar.setVisibility(View.VISIBLE);
        ivDropMenu.setVisibility(View.GONE);
        if (frDropMenuRadar != null) {
            // A new menu is built on each opening, and closeOverlayMenu removes it with
            // removeAllViews, so each opening starts fresh.
            overlayMenu = new RadarDropMenu(getContext(), this);
            frDropMenuRadar.addView(overlayMenu);
        }
    }

    private void closeOverlayMenu() {
        frDropMenuRadar.removeAllViews();
        frDropMenuRadar.setVisibility(View.GONE);
        ivCloseRadar.setVisibility(View.GONE);
        ivDropMenu.setVisibility(View.VISIBLE);
    }

    @OnClick(R.id.btn_back_radar)
    void onBack() {
        onBackPressed();
    }

    @OnClick(R.id.btn_radar_reload)
    void onReload() {
        // Reloading re-sends the current coordinates and layer to the loaded page rather than
        // loading the URL again.
        loadLocation(latitude, longitude);
    }

    @OnClick({R.id.btn_drop_menu_radar, R.id.iv_close_radar})
    void onShowMenuRadarOverlayType() {
        toggleOverlayMenu();
    }

    @OnClick(R.id.btn_radar_gift)
    void onShowGift(){
    }

    @Override
    public void showSettings(AppSettings appSettings) {

    }

    @Override
    public void onRadarTypeSelected(RadarType forecastLayer) {
        // The flag is reset here because closeOverlayMenu changes only the views, not
        // overlayMenuOpen.
        overlayMenuOpen = false;
        tvTypeRadar.setText(forecastLayer.title);
        closeOverlayMenu();
        radarType = forecastLayer.type;
        loadOverlayLayer(forecastLayer.type);
    }

    void loadOverlayLayer(String overlay) {
        StringBuilder js = new StringBuilder();
        // For an overlay key k, the script becomes W.store.set('overlay', 'k').
        js.append("W.store.set('overlay', '")
                .append(RadarTypes.getOverlayKey(overlay))
                .append("')");
        // The javascript: prefix makes loadUrl run the script in the current page instead of
        // navigating away.
        String javascript = "javascript:" + js.toString();
        webViewRadar.loadUrl(javascript);
        DebugLog.loge("changeLayer\n" + js.toString());
        loadOverlayMetric(overlay);
    }

    void loadOverlayMetric(String overlay) {
        final String metric = RadarTypes.getMetric(getContext(), overlay);
        // Overlays whose metric is empty keep the page's own metric, and no script is sent.
        if (metric.isEmpty()) return;
        StringBuilder js = new StringBuilder();
        js.append("W.overlays." + RadarTypes.getOverlayKey(overlay) + ".setMetric('")
                .append(metric)
                .append("')");
        String javascript = "javascript:" + js.toString();
        webViewRadar.loadUrl(javascript);
        DebugLog.loge("changeMetric:\n" + js.toString());
    }

    @Override
    public void showUrl(String url) {
        tvAddressRadar.setText(url);
        // The title is read again from preferences, not from the radarType field.
        tvTypeRadar.setText(RadarTypes.getTitle(context, PreferenceHelper.getRadarType(context)));
    }

    public void loadLocation(double latitude, double longitude) {
        try {
            // The coordinates are stored before any script runs, so a later reload uses them even
            // if the calls below throw.
            this.latitude = latitude;
            this.longitude = longitude;

            StringBuilder js = new StringBuilder();
            // Doubles concatenate in Java's default format; for example, 21.03 and 105.85 give
            // W.maps.setView([21.03,105.85]).
            js.append("W.maps.setView([" + latitude + "," + longitude + "])");
            String javascript = "javascript:" + js.toString();
            webViewRadar.loadUrl(javascript);
            loadOverlayLayer(radarType);
        } catch (Exception e) {
            ThrowableExtension.printStackTrace(e);
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    public void loadRadarPage() {
        // The URL is built from the fields, so readArguments and radarType must already be set
        // when this runs.
        final String beginUrl = "http://radar.example/en/radar-mobile?lat=" + latitude + "&lng=" + longitude + "&overlay=" + RadarTypes.getOverlayKey(radarType) + RadarTypes.getMetricParam(getContext(), radarType);
        // JavaScript must be enabled for the javascript: calls in loadLocation and
        // loadOverlayLayer to run.
        webViewRadar.getSettings().setJavaScriptEnabled(true);
        webViewRadar.loadUrl(beginUrl);
        webViewRadar.setBackgroundColor(Color.TRANSPARENT);
        webViewRadar.getSettings().setSupportZoom(true);
        webViewRadar.getSettings().setAllowContentAccess(true);
        try {
            webViewRadar.onResume();
        } catch (Exception e) {
            ThrowableExtension.printStackTrace(e);
        }
        webViewRadar.setWebChromeClient(new WebChromeClient() {
            @Override
            @SuppressLint("DefaultLocale")
            public void onProgressChanged(WebView view, int progress) {
                try {
                    // For progress 42 this shows "42%"; %% produces a literal percent sign.
                    tvProgress.setText(String.format("%d%%", progress));
                } catch (Exception ignored) {
                }
            }
        });
        webViewRadar.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                // The WebView is hidden during every load and shown again when that page
                // finishes.
                webViewRadar.setVisibility(View.INVISIBLE);
                firstPageLoaded = false;
                rlProgress.setVisibility(View.VISIBLE);
                // Every page start restarts the 90-second timeout.
                scheduleLoadTimeout();
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                try {
                    if (handler == null)
                        handler = new Handler();
                    // Removing the pending timeout on finish keeps it from stopping a page that
                    // has already loaded.
                    handler.removeCallbacks(loadTimeoutTask);
                } catch (Exception ignored) {
                }
                if (!firstPageLoaded) {
                    firstPageLoaded = true;
                    // A zero delay still posts the task, so the reveal runs after the callbacks
                    // already queued on the UI thread.
                    handler.postDelayed(() -> {
                        if (rlProgress != null) {
                            rlProgress.setVisibility(View.GONE);
                            webViewRadar.setVisibility(View.VISIBLE);
                        }
                    }, 0);
                }
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                super.onReceivedSslError(view, handler, error);
                // Cancelling makes the load stop when the certificate check fails.
                handler.cancel();
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);
                DebugLog.loge("");
            }

            @Override
            public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
                super.onReceivedHttpError(view, request, errorResponse);
                DebugLog.loge("");
            }
        });
    }

    private void scheduleLoadTimeout() {
        if (handler == null) {
            handler = new Handler();
        }
        handler.removeCallbacks(loadTimeoutTask);
        // 90000 ms is 90 seconds; removeCallbacks above keeps only one timeout pending at a time.
        handler.postDelayed(loadTimeoutTask, 90000);
    }

    public void loadAds() {
        // The gift button is hidden whether or not an ad is requested.
        btnRadarGift.setVisibility(View.GONE);
        if (FeatureFlags.adsEnabled && UtilsLib.isNetworkConnect(context)) {
            // The banner goes into the static FeedbackConfig.bannerAdView, and the listener reads
            // that field, so it shows or hides whichever banner is stored there when the callback
            // fires.
            FeedbackConfig.bannerAdView = AdHelper.createResourceBannerAd(getContext(),
                    new AdListener() {
                        @Override
                        public void onAdFailedToLoad(int i) {
                            super.onAdFailedToLoad(i);
                            if (FeedbackConfig.bannerAdView != null)
                                FeedbackConfig.bannerAdView.setVisibility(View.GONE);
                        }

                        @Override
                        public void onAdLoaded() {
                            super.onAdLoaded();
                            if (FeedbackConfig.bannerAdView != null)
                                FeedbackConfig.bannerAdView.setVisibility(View.VISIBLE);
                        }
                    });
            AdHelper.attachAdView(llAdsRadar, FeedbackConfig.bannerAdView);
        }
    }

    @Override
    protected void onDestroy() {
        try {
            // Loading stops, the presenter is detached and the timeout is removed before destroy,
            // so loadTimeoutTask cannot run against a destroyed WebView. Exceptions are swallowed
            // so that super.onDestroy still runs.
            webViewRadar.stopLoading();
            radarController.clearView();
            if (handler != null) handler.removeCallbacks(loadTimeoutTask);
            webViewRadar.destroy();
        } catch (Exception e) {
        }
        super.onDestroy();
    }
}
