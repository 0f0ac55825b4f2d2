/*
 * Shows a page from the shop's site in a WebView and hands navigation to native screens where it
 * can. onCreate sends a "url" extra on another host to an outside app; a shop URL is loaded as
 * given if it is already an autologin URL, and otherwise is first wrapped by the session.
 * PageClient tracks load state, swaps between the page and an error layout, and routes each
 * followed link through handleRequest, which maps shop paths to activities. The JavaScript bridge
 * lets the page ask for a contact's phone number, a barcode scan or a date. Each request stores
 * pendingInputId, and the answer is written into that input through a javascript: URL.
 */
package com.w38s;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.JavascriptInterface;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.CalendarView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.core.widget.NestedScrollView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.zxing.Result;
import com.blog.model.Session2;
import com.w38s.utils.Toaster;

import id.konter.R;

import me.dm7.barcodescanner.zxing.ZXingScannerView;

import org.json.JSONObject;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class WebViewActivity extends FontActivity implements ZXingScannerView.ResultHandler {

    /**
     * Decides which page origins get device permissions, and runs the page's file picker under
     * activity request code 4.
     */
    private class ChromeClient extends WebChromeClient {
        // Location, camera and microphone go only to the shop's own pages, not to other sites' frames
        private boolean fromShop(Uri origin) {
            String from = origin.getHost();
            if (from == null) return false;
            from = from.toLowerCase();
            return (from.startsWith("www.") ? from.substring(4) : from).equals(host);
        }

        @Override
        public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
            // The third argument, false, stops WebView from remembering the answer, so each later
            // request is checked again.
            callback.invoke(origin, fromShop(Uri.parse(origin)), false);
        }

        @Override
        public void onPermissionRequest(PermissionRequest request) {
            // Every resource the shop page asks for is granted. Requests from other origins are
            // denied, and so are all requests below Lollipop.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && fromShop(request.getOrigin()))
                request.grant(request.getResources());
            else request.deny();
        }

        @Override
        public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> callback, FileChooserParams params) {
            // Only one chooser can be pending. An unanswered earlier callback is completed with
            // null so that its page request ends before the new one replaces it.
            if (filePathCallback != null) {
                filePathCallback.onReceiveValue(null);
                filePathCallback = null;
            }

            filePathCallback = callback;

            Intent intent = params.createIntent();
            try {
                // The choice comes back in onActivityResult under code 4, which passes the Uri to
                // filePathCallback and clears it.
                startActivityForResult(intent, 4);
            } catch (ActivityNotFoundException e) {
                // Returning false tells WebView that no chooser was shown. Clearing the callback
                // stops a stray later result from being delivered to it.
                filePathCallback = null;
                return false;
            }

            return true;
        }
    }

    /**
     * Methods exposed to page scripts. WebView calls them on its own background thread, so the
     * dialog work is posted with runOnUiThread.
     */
    private class WebAppBridge extends com.w38s.utils.JsBridge {
        WebAppBridge(Activity activity) {
            super(activity);
        }

        @JavascriptInterface
        public void pickContact(String id) {
            // The target element id is kept on the activity because the answer arrives later, in a
            // separate callback.
            pendingInputId = id;
            // If the permission is missing, the answer comes to onRequestPermissionsResult under
            // code 3, which opens the picker once it is granted.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && checkSelfPermission(Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
                WebViewActivity.this.requestPermissions(new String[] { Manifest.permission.READ_CONTACTS }, 3);
            } else launchContactPicker();
        }

        @JavascriptInterface
        public void scanBarcode(String id) {
            pendingInputId = id;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                // Permission code 4 is answered in onRequestPermissionsResult. It is separate from
                // activity-result code 4, which the file chooser uses.
                WebViewActivity.this.requestPermissions(new String[] { Manifest.permission.CAMERA }, 4);
            } else {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showScanner();
                    }
                });
            }
        }

        @JavascriptInterface
        public void showCalendar(String id) {
            pendingInputId = id;
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    final CalendarView view = new CalendarView(context);
                    Dialog dialog = new MaterialAlertDialogBuilder(context).setView(view).create();
                    dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                        @Override
                        public void onShow(final DialogInterface dialog) {
                            // Tapping a day writes the date into the pending input and closes the
                            // dialog.
                            view.setOnDateChangeListener(new CalendarView.OnDateChangeListener() {
                                @Override
                                public void onSelectedDayChange(CalendarView view, int year, int month, int dayOfMonth) {
                                    String day = String.valueOf(dayOfMonth);
                                    // CalendarView months are zero-based, so 1 is added; single
                                    // digits get a leading zero. Day 5 in month index 2 gives
                                    // "05-03-" followed by the year.
                                    String monthText = String.valueOf(month + 1);
                                    String yearText = String.valueOf(year);

                                    if (day.length() == 1) {
                                        day = "0" + day;
                                    }

                                    if (monthText.length() == 1) {
                                        monthText = "0" + monthText;
                                    }

                                    String date = day + "-" + monthText + "-" + yearText;

                                    // The element id goes through jsString. The date holds only
                                    // digits and dashes, so it is placed in single quotes
                                    // directly. Firing a change event lets the page's own scripts
                                    // react as if the user had typed the value.
                                    webView.loadUrl("javascript:(function(){" +
                                            "var e = document.getElementById(" + jsString(pendingInputId) + ");" +
                                            " e.value = '" + date + "';" +
                                            "e.dispatchEvent(new Event('change'));" +
                                            "})()"
                                    );

                                    dialog.dismiss();
                                }
                            });
                        }
                    });
                    dialog.show();
                }
            });
        }
    }

    private class PageClient extends WebViewClient {
        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);

            // After a failed main-frame load the toolbar shows the app name instead of the page
            // title.
            if (WebViewActivity.this.hasError) WebViewActivity.this.toolbar.setTitle(getString(R.string.app_name));
            else toolbar.setTitle(view.getTitle());

            hideProgress();

            // The page is shown again and the error layout hidden only when the load finished
            // without an error.
            if (swipeRefresh.isRefreshing()) swipeRefresh.setRefreshing(false);
            if (!hasError && errorLayout.getVisibility() == View.VISIBLE) errorLayout.setVisibility(View.GONE);
            if (!hasError && scrollView.getVisibility() == View.GONE) scrollView.setVisibility(View.VISIBLE);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            // The flag is reset at each start so that a reload after a failure can bring the page
            // back; onPageFinished and the title logic read it.
            WebViewActivity.this.hasError = false;
        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            // Failures of sub-resources and frames are ignored. Only a main-frame failure replaces
            // the page with the error layout.
            if (!request.isForMainFrame()) return;
            hasError = true;
            scrollView.setVisibility(View.GONE);
            ((TextView) findViewById(R.id.message)).setText(
                    Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? error.getDescription().toString() : getString(R.string.webview_error_message)
            );
            errorLayout.setVisibility(LinearLayout.VISIBLE);
            hideProgress();
        }

        @Override
        public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
            if (!request.isForMainFrame()) return;
            hasError = true;
            scrollView.setVisibility(View.GONE);
            ((TextView) findViewById(R.id.message)).setText(getString(R.string.webview_error_message));
            errorLayout.setVisibility(LinearLayout.VISIBLE);
            hideProgress();
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            // Indeterminate progress also works as a busy flag: both refresh handlers refuse to
            // reload while it is set, and hideProgress clears it.
            progressBar.setIndeterminate(true);
            progressBar.setVisibility(View.VISIBLE);
            // Following any link closes an open scanner sheet, which stops the camera through its
            // dismiss listener.
            if (scannerDialog != null) WebViewActivity.this.scannerDialog.dismiss();
            // Returning true means the app has taken the link and WebView does not load it.
            return handleRequest(request.getUrl());
        }

        /**
         * Overload used on older WebView versions; it goes through the same steps with the URL
         * parsed.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            progressBar.setIndeterminate(true);
            progressBar.setVisibility(View.VISIBLE);
            if (scannerDialog != null) WebViewActivity.this.scannerDialog.dismiss();
            return handleRequest(Uri.parse(url));
        }
    }

    /**
     * onBackPressed runs first, stepping the WebView back one page or closing the activity when
     * there is no history. The link then opens in another app; if no app can take it, an error
     * toast is shown.
     */
    final private void openExternal(Uri url) {
        onBackPressed();
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, url));
        } catch (ActivityNotFoundException e) {
            Toaster.make(context, "Tidak ada aplikasi untuk membuka tautan ini", Toast.LENGTH_SHORT, Toaster.ERROR).show();
        }
    }

    /**
     * Returns true when the link was taken over and false to let WebView load it. Links with no
     * host or on another host go outside. Shop paths are tested in order, and most start a native
     * screen and finish this activity.
     */
    private boolean handleRequest(Uri url) {
        String host = url.getHost();

        if (host != null) {
            host = host.toLowerCase().replaceFirst("www.", "");
            if (host.equals(this.host)) {
                // A shop link without a path opens the home screen.
                if (url.getPath() == null) {
                    onBackPressed();
                    startActivity(new Intent(context, HomeActivity.class));
                    return true;
                }

                String path = url.getPath().toLowerCase();

                // Any path containing "gps" still loads in the WebView (the result is false). The
                // location permission (code 1) and the GPS service are checked first.
                if (path.contains("gps")) {
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)
                        checkLocationService();
                    else requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 1);
                } else if (path.startsWith("/user/login")) {
                    startActivity(new Intent(context, LoginActivity.class));
                    finish();
                    return true;
                } else if (path.startsWith("/user/forgot-password")) {
                    startActivity(new Intent(context, PasswordActivity.class));
                    finish();
                    return true;
                } else if (path.startsWith("/faq")) {
                    startActivity(new Intent(context, FaqActivity.class));
                    finish();
                    return true;
                } else if (path.startsWith("/akun/verifikasi")) {
                    startActivity(new Intent(context, VerificationsActivity.class));
                    finish();
                    return true;
                } else if (path.startsWith("/akun/profil") || path.startsWith("/user/logout")) {
                    startActivity(new Intent(context, AccountActivity.class));
                    finish();
                    return true;
                } else if (path.startsWith("/akun/riwayat-saldo")) {
                    startActivity(new Intent(context, BalanceActivity.class));
                    finish();
                    return true;
                } else if (path.startsWith("/akun/notifikasi")) {
                    startActivity(new Intent(context, NotificationsActivity.class));
                    finish();
                    return true;
                } else if (path.startsWith("/akun/transfer-saldo")) {
                    startActivity(new Intent(context, BalanceActivity.class).putExtra("transfer", true));
                    finish();
                    return true;
                } else if (path.equals("/akun/deposit")) {
                    startActivity(new Intent(context, DepositActivity.class).putExtra("transfer", true));
                    finish();
                    return true;
                } else if (path.equals("/akun/riwayat-transaksi")) {
                    startActivity(new Intent(context, TransactionsActivity.class).putExtra("transfer", true));
                    finish();
                    return true;
                } else if (path.startsWith("/akun/pengaturan")) {
                    startActivity(new Intent(context, SettingsActivity.class));
                    finish();
                    return true;
                } else if (path.startsWith("/testimonial")) {
                    startActivity(new Intent(context, TestimonialActivity.class));
                    finish();
                    return true;
                } else if (path.startsWith("/blog")) return openBlog(path);
                else if (path.equals("/")) {
                    startActivity(new Intent(context, HomeActivity.class));
                    finish();
                    return true;
                } else if (path.matches("^/produk/([-a-z0-9_]+)/([-a-z0-9]+)/([-a-z0-9#]*-[0-9]+)$")) {
                    String[] split = path.split("-");
                    Intent intent = new Intent(context, ProductDetailsActivity.class);
                    intent.putExtra("id", Integer.valueOf(split[split.length - 1]));
                    context.startActivity(intent);
                    hideProgress();
                    return true;
                }
            } else {
                openExternal(url);
                return true;
            }
        } else {
            openExternal(url);
            return true;
        }

        // Shop paths with no native screen load in the WebView.
        return false;
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void setupWebView(String url) {
        // The client, bridge and listeners are attached before loadUrl, so the first page already
        // has them.
        webView.setWebViewClient(new PageClient());

        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        // The whole user-agent string is replaced by this fixed value.
        settings.setUserAgentString("WebView");
        settings.setGeolocationEnabled(true);
        settings.setAllowFileAccess(true);
        settings.setAllowContentAccess(true);

        // Page scripts reach the bridge as the global object w38s.
        webView.addJavascriptInterface(new WebAppBridge(this), "w38s");
        webView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimeType, long contentLength) {
                // A download is handed to another app through a VIEW intent, after first stepping
                // back.
                hideProgress();
                onBackPressed();
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(url));
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    Toaster.make(context, "Tidak ada aplikasi untuk membuka tautan ini", Toast.LENGTH_SHORT, Toaster.ERROR).show();
                }
            }
        });
        webView.setWebChromeClient(new ChromeClient());
        webView.loadUrl(url);

        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // While a load is running the pull gesture is cancelled and a wait toast is shown
                // instead of reloading.
                if (progressBar.isIndeterminate()) {
                    swipeRefresh.setRefreshing(false);
                    Toaster.make(context, getResources().getString(R.string.please_wait_), Toast.LENGTH_SHORT, Toaster.WARNING).show();
                } else webView.reload();
            }
        });

        findViewById(R.id.buttonRefresh).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (progressBar.isIndeterminate()) {
                    Toaster.make(context, getResources().getString(R.string.please_wait_), Toast.LENGTH_SHORT, Toaster.WARNING).show();
                } else webView.reload();
            }
        });
    }

    /**
     * "/blog/some-post" opens the single post with slug "some-post". "/blog/" also matches, with
     * group 1 null as the slug. Any other blog path opens the list. The activity always finishes.
     */
    private boolean openBlog(String path) {
        Pattern pattern = Pattern.compile("^/blog/([-a-z0-9]+)?$");
        Matcher matcher = pattern.matcher(path);
        if (matcher.matches()) {
            startActivity(new Intent(context, BlogSinglePostActivity.class).putExtra("slug", matcher.group(1)));
        } else startActivity(new Intent(context, BlogActivity.class));
        finish();
        return true;
    }

    private void checkLocationService() {
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // A dialog appears only when the GPS provider is off. It cannot be dismissed, so the user
        // must either open the settings (code 2) or cancel and leave the page.
        if (!lm.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            MaterialAlertDialogBuilder alertBuilder = new MaterialAlertDialogBuilder(context);
            alertBuilder.setIcon(R.drawable.ic_location_on_black_24dp);
            alertBuilder.setTitle("Layanan Lokasi");
            alertBuilder.setMessage("Untuk melanjutkan silakan aktifkan layanan lokasi");
            alertBuilder.setPositiveButton("Aktifkan", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    startActivityForResult(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), 2);
                }
            });
            alertBuilder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    Toaster.make(context, "Layanan lokasi tidak diaktifkan", Toast.LENGTH_SHORT, Toaster.ERROR).show();
                    onBackPressed();
                }
            });
            alertBuilder.setCancelable(false);
            alertBuilder.create().show();
        }
    }

    private void launchContactPicker() {
        // Picks a phone row; the result arrives in onActivityResult under code 3.
        startActivityForResult(new Intent(Intent.ACTION_PICK, ContactsContract.CommonDataKinds.Phone.CONTENT_URI), 3);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        if (requestCode == 2) {
            // Coming back from the location settings reloads the page only when the result is
            // RESULT_OK.
            if (resultCode == RESULT_OK) webView.reload();
        } else if (requestCode == 3) {
            if (resultCode != RESULT_OK) return;
            if (pendingInputId == null) return;

            Uri uri = intent.getData();
            if (uri == null) return;

            // The last path segment of the picked Phone URI is the row's _ID, used to query its
            // number.
            String id = uri.getLastPathSegment();

            Cursor phones = getContentResolver().query(
                    ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                    new String[] { ContactsContract.CommonDataKinds.Phone.NUMBER },
                    ContactsContract.CommonDataKinds.Phone._ID + "=?",
                    new String[]{id},
                    null
                    );
            if (phones == null) return;
            if (phones.getCount() > 0) {
                phones.moveToFirst();
                // The number is taken from the first matching row and normalized. It then goes
                // inside single quotes, with the element id quoted by jsString.
                String phone = normalizePhone(phones.getString(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER)));
                webView.loadUrl("javascript:(function(){" +
                        "var e = document.getElementById(" + jsString(pendingInputId) + ");" +
                        " e.value = '" + phone + "';" +
                        "e.dispatchEvent(new Event('change'));" +
                        "})()"
                );
            }
            // The cursor is closed whether or not a row was found.
            phones.close();
        } else if (requestCode == 4) {
            // If the pick was cancelled or returned no data, the page gets a one-element array
            // holding null.
            if (filePathCallback == null) return;
            Uri result = null;
            if (intent != null && resultCode == RESULT_OK) {
                result = intent.getData();
            }

            filePathCallback.onReceiveValue(new Uri[] { result });
            filePathCallback = null;
        }
    }

    NestedScrollView scrollView;
    LinearLayout errorLayout;
    Toolbar toolbar;
    /**
     * Set when the main frame fails, and reset when a new page starts loading.
     */
    boolean hasError = false;
    ProgressBar progressBar;
    Context context;
    WebView webView;
    SwipeRefreshLayout swipeRefresh;

    /**
     * pendingInputId names the page element that receives the next picker, calendar or scan
     * result. host is the shop host read from the session in onCreate.
     */
    String pendingInputId, host;
    Session2 session;
    BottomSheetDialog scannerDialog;
    ZXingScannerView scannerView;
    /**
     * The page's pending file-chooser callback, completed and cleared in onActivityResult.
     */
    ValueCallback<Uri[]> filePathCallback;

    private void hideProgress() {
        // Clearing indeterminate is what lets the refresh handlers reload again.
        progressBar.setIndeterminate(false);
        progressBar.setVisibility(View.GONE);
    }

    @Override
    public void onBackPressed() {
        // Back moves through the WebView history first and leaves the activity only when there is
        // none.
        if (webView.canGoBack()) webView.goBack();
        else super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.web_view_activity);
        setSupportActionBar(toolbar = findViewById(R.id.toolbar));
        if (getSupportActionBar() != null) getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        progressBar = findViewById(R.id.progressBar);
        context = this;

        session = Session2.getInstance(this);
        host = session.getHost();

        // Every stored WebView cookie is removed asynchronously before the page loads (the
        // callback ignores the result); cookies are accepted again afterwards.
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.removeAllCookies(new ValueCallback<Boolean>() {
            @Override
            public void onReceiveValue(Boolean value) {
            }
        });
        cookieManager.setAcceptCookie(true);

        webView = findViewById(R.id.webView);
        swipeRefresh = findViewById(R.id.swipeRefreshLayout);
        scrollView = findViewById(R.id.nestedScrollView);
        errorLayout = findViewById(R.id.errorLayout);

        String url = getIntent().getStringExtra("url");
        // Without a url extra, the activity leaves at once.
        if (url == null) {
            onBackPressed();
            return;
        }
        final Uri parsed = Uri.parse(url);
        String host = parsed.getHost();
        if (host == null) {
            openExternal(parsed);
            return;
        }
        // Normalized the same way as in handleRequest, before comparing with the session host.
        host = host.toLowerCase().replaceFirst("www.", "");
        if (!host.equals(this.host)) {
            openExternal(parsed);
        } else {
            // If it is a web view authentication request
            if (parsed.getPath() != null && parsed.getPath().toLowerCase().contains("/api/v2/autologin")) {
                setupWebView(url);
            } else {
                // Other shop URLs are passed through the session's toAutoLoginUrl before loading.
                setupWebView(session.toAutoLoginUrl(url));
            }
        }
    }

    /**
     * Builds the scanner sheet. The camera starts in onShow, after the peek height is set to the
     * full display height. Dismissing the sheet stops the camera and nulls scannerView, so
     * onResume will not restart it.
     */
    public void showScanner() {
        View view = View.inflate(this, R.layout.barcode_scanner, null);
        ViewGroup contentFrame = view.findViewById(R.id.content_frame);
        scannerView = new ZXingScannerView(context);
        contentFrame.addView(scannerView);
        scannerDialog = new BottomSheetDialog(context);
        scannerDialog.setContentView(view);
        scannerDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                FrameLayout bottomSheet = ((BottomSheetDialog) dialog)
                        .findViewById(R.id.design_bottom_sheet);
                if (bottomSheet != null) {
                    BottomSheetBehavior behavior = BottomSheetBehavior.from(bottomSheet);
                    DisplayMetrics displayMetrics = new DisplayMetrics();

                    getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

                    int height = displayMetrics.heightPixels;

                    behavior.setPeekHeight(height);

                    scannerView.setResultHandler(WebViewActivity.this);
                    scannerView.startCamera();
                }
            }
        });
        scannerDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if (scannerView != null) {
                    scannerView.stopCamera();
                    scannerView = null;
                }
            }
        });
        scannerDialog.show();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // While the scanner is open, the camera is released in onPause and restarted here.
        if (scannerView != null) {
            scannerView.setResultHandler(this);
            scannerView.startCamera();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (scannerView != null) {
            scannerView.stopCamera();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Permission codes: 1 is location, 3 is contacts and 4 is camera. A denied contacts or
        // camera request does nothing.
        if (requestCode == 1) {
            if (grantResults.length == 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                Toaster.make(context, "Akses lokasi tidak diijinkan", Toast.LENGTH_SHORT, Toaster.ERROR).show();
                onBackPressed();
            } else {
                checkLocationService();
            }
        } else if (requestCode == 3) {
            if (grantResults.length == 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) ;
            else launchContactPicker();
        } else if (requestCode == 4) {
            if (grantResults.length == 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) ;
            else {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        WebViewActivity.this.showScanner();
                    }
                });
            }
        }
    }

    // Quotes a value as a JavaScript string literal for use inside a javascript: URL
    private static String jsString(String value) {
        return JSONObject.quote(value).replace("%", "\\u0025");
    }

    // Keeps digits and dots only and turns a leading "628" into the local "08" form
    public String normalizePhone(String phone) {
        // An empty string is returned unchanged. For example, "+62 812-345" becomes "62812345" and
        // then "0812345".
        if (!phone.isEmpty()) {
            phone = phone.replaceAll("[^\\d.]", "");
            if (phone.length() >= 3 && phone.substring(0, 3).equals("628")) {
                phone = "08" + phone.substring(3);
            }
        }
        return phone;
    }

    @Override
    public void handleResult(Result result) {
        // The scanned text is quoted by jsString, so it goes into the script without added quotes.
        String normalized = jsString(result.getText());

        webView.loadUrl("javascript:(function(){" +
                "var e = document.getElementById(" + jsString(pendingInputId) + ");" +
                " e.value = " + normalized + ";" +
                "e.dispatchEvent(new Event('change'));" +
                "})()"
        );

        // Dismissing the sheet fires its dismiss listener, which stops the camera.
        if (scannerDialog != null) {
            scannerDialog.dismiss();
        }
    }
}
