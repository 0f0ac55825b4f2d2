/*
 * Tests cover how the in-app browser and a blog post's web view route URLs: they call
 * WebViewClient and WebChromeClient callbacks directly with hand-made requests and check which
 * screen starts, what the view loads and which permissions are granted. Shop paths with a native
 * screen open it, other shop pages stay in WebViewActivity, and other hosts go to an outside
 * activity. The last test acts as the page's script through the "w38s" JavaScript bridge: it asks
 * for a contact, a barcode scan and a date. The test then answers the permission prompts, the
 * picker result, the scanner and the calendar, and reads the javascript: URL the activity loads to
 * fill each field.
 */
package com.w38s;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.ReflectionHelpers.ClassParameter.from;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.CalendarView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Method;
import java.util.Map;

import id.konter.R;

public class WebViewActivityTest extends ShopperTestBase {

    /** A link the user follows in the page. */
    static WebResourceRequest link(String url) {
        // A followed link targets the main frame, the case the routing tests need.
        return request(url, true);
    }

    /** A request the page makes: the page itself (main frame) or an image, script or frame in it. */
    static WebResourceRequest request(String url, boolean mainFrame) {
        // Only the getters are given; headers are null, the method is always GET and hasGesture is
        // always true.
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return mainFrame; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return null; }
        };
    }

    @Test
    public void shopLinkOpensInTheInAppBrowserThroughAutoLogin() throws Exception {
        loginAs("budi", "rahasia123");
        // a link in a blog post, on the shop's host
        BlogSinglePostActivity post = launch(BlogSinglePostActivity.class, new Intent().putExtra("slug", "promo-akhir-tahun"));
        waitFor("post shown", () -> post.findViewById(R.id.content).getVisibility() == View.VISIBLE);
        WebView postView = post.findViewById(R.id.webView);
        String page = session().getFullUrl("/akun/riwayat-transaksi/view/101");
        // The single-string overload is used here; true means the post handled the link itself
        // instead of loading it.
        assertTrue(shadowOf(postView).getWebViewClient().shouldOverrideUrlLoading(postView, page));
        // The intent is read from the application's record of started activities.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), intent.getComponent().getClassName());

        WebView view = launch(WebViewActivity.class, intent).findViewById(R.id.webView);
        // through the auto-login URL: the server signs the web view in, then sends it on to the page
        assertEquals(session().toAutoLoginUrl(page), shadowOf(view).getLastLoadedUrl());
    }

    @Test
    public void shopPathsWithANativeScreenOpenItOtherPagesStayOtherHostsGoToTheBrowser() throws Exception {
        loginAs("budi", "rahasia123");
        WebViewActivity web = launch(WebViewActivity.class, new Intent().putExtra("url", session().getFullUrl("/akun")));
        WebView view = web.findViewById(R.id.webView);
        WebViewClient client = shadowOf(view).getWebViewClient();
        // screens and paths are matched by index, so both arrays must keep the same order and
        // length.
        Class<?>[] screens = {LoginActivity.class, PasswordActivity.class, FaqActivity.class, VerificationsActivity.class,
                AccountActivity.class, AccountActivity.class, BalanceActivity.class, NotificationsActivity.class, BalanceActivity.class,
                DepositActivity.class, TransactionsActivity.class, SettingsActivity.class, TestimonialActivity.class, BlogActivity.class,
                BlogSinglePostActivity.class, HomeActivity.class, ProductDetailsActivity.class};
        // Some screens repeat: /akun/profil and /user/logout both open AccountActivity, and
        // riwayat-saldo and transfer-saldo both open BalanceActivity.
        String[] paths = {"/user/login", "/user/forgot-password", "/faq", "/akun/verifikasi", "/akun/profil", "/user/logout",
                "/akun/riwayat-saldo", "/akun/notifikasi", "/akun/transfer-saldo", "/akun/deposit", "/akun/riwayat-transaksi",
                "/akun/pengaturan", "/testimonial", "/blog", "/blog/tips-hemat-kuota", "/", "/produk/pulsa/telkomsel/telkomsel-5000-2"};
        Intent[] opened = new Intent[paths.length];
        for (int i = 0; i < paths.length; i++) {
            // Each path's check also names the path in a failure message.
            assertTrue(paths[i], client.shouldOverrideUrlLoading(view, link(session().getFullUrl(paths[i]))));
            opened[i] = shadowOf(web).getNextStartedActivity();
            assertEquals(paths[i], screens[i].getName(), opened[i].getComponent().getClassName());
        }
        // Opening native screens finishes the browser activity.
        assertTrue(web.isFinishing());
        // Index 8 is /akun/transfer-saldo, told apart from the balance history by the transfer
        // extra.
        assertTrue(opened[8].getBooleanExtra("transfer", false));
        assertEquals("tips-hemat-kuota", opened[14].getStringExtra("slug"));
        // The product path ends in "-2" and the started screen gets id 2.
        assertEquals(2, opened[16].getIntExtra("id", 0));

        // A transaction details page has no native route in this list, so it loads in the web
        // view.
        assertFalse(client.shouldOverrideUrlLoading(view, link(session().getFullUrl("/akun/riwayat-transaksi/view/101"))));
        // A link to another host is handled by starting an activity that carries the URL as its
        // data.
        assertTrue(client.shouldOverrideUrlLoading(view, link("https://example.com/promo")));
        assertEquals(Uri.parse("https://example.com/promo"), shadowOf(web).getNextStartedActivity().getData());
    }

    private WebViewActivity openShopPage() throws Exception {
        loginAs("budi", "rahasia123");
        return launch(WebViewActivity.class, new Intent().putExtra("url", session().getFullUrl("/akun")));
    }

    @Test
    public void aProductLinkWithoutAnIdStaysInTheBrowser() throws Exception {
        WebViewActivity web = openShopPage();
        WebView view = web.findViewById(R.id.webView);
        // With no trailing id segment the product path is left to the web view and the activity
        // stays open.
        assertFalse(shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, link(session().getFullUrl("/produk/pulsa/telkomsel/"))));
        assertFalse(web.isFinishing());
    }

    @Test
    public void aLinkNoAppOpensShowsAMessage() throws Exception {
        WebViewActivity web = openShopPage();
        WebView view = web.findViewById(R.id.webView);
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true); // as the device: only installed apps take an intent
        // The scheme is still reported as handled; with no activity to take it, the user only sees
        // the toast.
        assertTrue(shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, link("whatsapp://send?phone=6281234567890")));
        assertEquals("Tidak ada aplikasi untuk membuka tautan ini", toast());
    }

    @Test
    public void aFailedImageLeavesThePageShownAFailedPageShowsTheError() throws Exception {
        WebViewActivity web = openShopPage();
        WebView view = web.findViewById(R.id.webView);
        WebViewClient client = shadowOf(view).getWebViewClient();
        String page = session().getFullUrl("/akun");
        client.onPageStarted(view, page, null);
        // A 404 for a subresource request (mainFrame false), as a missing favicon gives.
        client.onReceivedHttpError(view, request(session().getFullUrl("/favicon.ico"), false),
                new WebResourceResponse("text/html", "utf-8", 404, "Not Found", null, null));
        client.onPageFinished(view, page);
        // Such an error leaves the page visible and the error layout hidden.
        assertEquals(View.VISIBLE, web.findViewById(R.id.nestedScrollView).getVisibility());
        assertEquals(View.GONE, web.findViewById(R.id.errorLayout).getVisibility());
        // An HTTP error on the main frame shows the error layout.
        client.onReceivedHttpError(view, request(page, true), new WebResourceResponse("text/html", "utf-8", 500, "Error", null, null));
        assertEquals(View.VISIBLE, web.findViewById(R.id.errorLayout).getVisibility());
    }

    @Test
    public void onlyTheShopsOwnPagesGetLocationAndCamera() throws Exception {
        WebView view = openShopPage().findViewById(R.id.webView);
        WebChromeClient chrome = shadowOf(view).getWebChromeClient();
        // Each slot starts with the opposite of its expected answer, so the assertion proves both
        // callbacks answered.
        boolean[] allowed = {false, true};
        chrome.onGeolocationPermissionsShowPrompt(session().getFullUrl("/"), (origin, allow, retain) -> allowed[0] = allow);
        chrome.onGeolocationPermissionsShowPrompt("https://maps.example.com/", (origin, allow, retain) -> allowed[1] = allow);
        assertTrue(allowed[0] && !allowed[1]);
        String[] answers = new String[2];
        for (int i = 0; i < 2; i++) {
            final int n = i;
            chrome.onPermissionRequest(new PermissionRequest() {
                // Request 0 comes from the shop's own origin and request 1 from another host; both
                // ask for video capture.
                public Uri getOrigin() { return Uri.parse(n == 0 ? session().getFullUrl("/") : "https://video.example.com/"); }
                public String[] getResources() { return new String[]{RESOURCE_VIDEO_CAPTURE}; }
                public void grant(String[] resources) { answers[n] = "grant"; }
                public void deny() { answers[n] = "deny"; }
            });
        }
        assertEquals("grant/deny", answers[0] + "/" + answers[1]);
    }

    /** The phone's contacts (the host's part): one number, _ID 7. */
    public static class Contacts extends ContentProvider {
        public boolean onCreate() { return true; }
        /**
         * The cursor's columns come from the caller's projection, so the one-value row only fits a
         * projection of exactly one column.
         */
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(projection);
            // args[0] is the selection argument; only contact id "7" yields a row, any other id an
            // empty cursor.
            if ("7".equals(args[0])) cursor.addRow(new Object[]{"+62 812-3456-7890"});
            return cursor;
        }
        public String getType(Uri uri) { return null; }
        public Uri insert(Uri uri, ContentValues values) { return null; }
        public int delete(Uri uri, String s, String[] args) { return 0; }
        public int update(Uri uri, ContentValues values, String s, String[] args) { return 0; }
    }

    /** The page's script calls window.w38s.method(fieldId). */
    private static void pageCalls(Object bridge, String method, String fieldId) throws Exception {
        Method call = bridge.getClass().getMethod(method, String.class);
        // The annotation must be present, since without it a WebView would not expose the method
        // to script.
        assertNotNull(method, call.getAnnotation(JavascriptInterface.class));
        // The bridge's class may not be public, so the method is made accessible before it is
        // invoked.
        call.setAccessible(true);
        call.invoke(bridge, fieldId);
    }

    private static void grant(WebViewActivity web, String permission) {
        // The latest request must ask for exactly this permission first.
        ShadowActivity.PermissionsRequest ask = shadowOf(web).getLastRequestedPermission();
        assertEquals(permission, ask.requestedPermissions[0]);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permission);
        // the system's answer, as it reaches the activity (which then takes further requests)
        ReflectionHelpers.callInstanceMethod(Activity.class, web, "dispatchRequestPermissionsResult", from(int.class, ask.requestCode),
                from(Intent.class, new Intent().putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", ask.requestedPermissions)
                        .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[]{PackageManager.PERMISSION_GRANTED})));
    }

    /** The page's field got the value (the script the activity ran in the page). */
    private static void fieldGot(WebView view, String fieldId, String value) {
        // The activity answers the page by loading a javascript: URL; the value is matched with
        // its quotes, which differ per field.
        String js = shadowOf(view).getLastLoadedUrl();
        assertTrue(js, js.startsWith("javascript:") && js.contains("getElementById(\"" + fieldId + "\"); e.value = " + value + ";"));
    }

    @Test
    public void pageAsksForAContactAScanAndADateAndGetsEachIntoItsField() throws Exception {
        loginAs("budi", "rahasia123");
        WebViewActivity web = launch(WebViewActivity.class, new Intent().putExtra("url", session().getFullUrl("/akun/deposit/form")));
        WebView view = web.findViewById(R.id.webView);
        Object bridge = shadowOf(view).getJavascriptInterface("w38s");

        pageCalls(bridge, "pickContact", "phone");
        // Picking a contact first asks for READ_CONTACTS; only after it is granted does the pick
        // intent start.
        grant(web, Manifest.permission.READ_CONTACTS);
        ShadowActivity.IntentForResult pick = shadowOf(web).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        // The provider is registered before the result arrives, since the activity queries it to
        // read the number.
        Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
        shadowOf(web).receiveResult(pick.intent, Activity.RESULT_OK,
                new Intent().setData(Uri.withAppendedPath(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, "7")));
        // The stored "+62 812-3456-7890" reaches the field as '081234567890': the +62 prefix
        // becomes 0 and spaces and dashes are dropped.
        fieldGot(view, "phone", "'081234567890'");

        pageCalls(bridge, "scanBarcode", "meter");
        // The scanner needs CAMERA; after the grant and a short pass of time its dialog is
        // showing.
        grant(web, Manifest.permission.CAMERA);
        pass(10);
        Dialog scanner = ShadowDialog.getLatestDialog();
        assertTrue(scanner.isShowing());
        // Feeding the result straight to the activity stands for the camera reading a CODE_128
        // code.
        web.handleResult(new Result("14234567890", null, null, BarcodeFormat.CODE_128)); // the scanner read a code
        fieldGot(view, "meter", "\"14234567890\"");
        // A read code closes the scanner dialog.
        assertFalse(scanner.isShowing());

        pageCalls(bridge, "showCalendar", "date");
        pass(10);
        Dialog calendarDialog = ShadowDialog.getLatestDialog();
        // The calendar is the first child of the dialog's custom frame.
        CalendarView calendar = (CalendarView) ((ViewGroup) calendarDialog.findViewById(R.id.custom)).getChildAt(0);
        // the user picks 5 December 2026 (what the calendar's day grid calls)
        ((CalendarView.OnDateChangeListener) ReflectionHelpers.getField(ReflectionHelpers.getField(calendar, "mDelegate"),
                "mOnDateChangeListener")).onSelectedDayChange(calendar, 2026, 11, 5);
        fieldGot(view, "date", "'05-12-2026'");
        // Choosing a day also closes the calendar dialog.
        assertFalse(calendarDialog.isShowing());
    }
}
