/*
 * Runs the app's launch sequence: it shows an optional built-in splash drawable, makes sure a push
 * token is stored, asks for fine location and for the GPS provider to be on, then gates entry
 * behind a stored PIN before fetching remote configuration. Control moves forward through
 * onCreate, requestLocation, the permission or settings callbacks, checkLocation, setupPinLock,
 * loadAfterLayout, fetchConfig and openNextScreen, with each step calling the next when it
 * finishes, or goToLogin when no credentials are stored. Session2 carries the shared state:
 * credentials, PIN, the remembered location rejection, and the catalogue, payment and layout data
 * the fetch stores. The launching intent's action and data extras can send the user to a detail
 * screen instead of home.
 */
package com.w38s;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.widget.NestedScrollView;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import com.google.android.material.button.MaterialButton;
import com.google.firebase.iid.FirebaseInstanceId;
import com.squareup.picasso.Target;
import com.squareup.picasso.Picasso;
import com.blog.model.Session2;
import com.w38s.utils.ApiClient;
import com.w38s.utils.Toaster;

import id.konter.R;

import in.arjsna.passcodeview.PassCodeView;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class StartupActivity extends FontActivity {

    ProgressBar progressBar;
    RelativeLayout splashLayout;
    NestedScrollView pinLayout;
    /**
     * Extras of the launching intent, possibly null; openNextScreen routes to a detail screen only
     * when both are set.
     */
    String action, data;
    ImageView splashImage;
    LinearLayout rootLayout;
    Context context;
    Session2 session;
    PassCodeView passCodeView;
    Target splashTarget;
    /**
     * One request code is shared by the runtime permission request and the location settings
     * screen, so onRequestPermissionsResult and onActivityResult both key on it.
     */
    protected int locationRequestCode = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.startup_activity);
        if (getSupportActionBar() != null) getSupportActionBar().hide();

        progressBar = findViewById(R.id.progressBar);
        splashLayout = findViewById(R.id.splashLayout);
        pinLayout = findViewById(R.id.pinLayout);
        splashImage = findViewById(R.id.imageView);
        rootLayout = findViewById(R.id.linear);
        rootLayout.requestLayout();

        // Looks up an optional drawable named splash at run time; getIdentifier returns 0 when no
        // such resource exists, and then only the navigation bar colour is set.
        int resId = getResources().getIdentifier("splash", "drawable", getPackageName());

        if (resId != 0) {
            Drawable drawable;
            // The themed getDrawable overload exists only from Lollipop on, so older versions use
            // the plain one.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                drawable = getResources().getDrawable(resId, getTheme());
            } else {
                drawable = getResources().getDrawable(resId);
            }
            getWindow().setNavigationBarColor(getResources().getColor(R.color.colorPrimary));
            splashLayout.setBackground(drawable);
            // With a built-in splash, the progress bar is hidden and the splash background is
            // shown until a later step swaps the views.
            progressBar.setVisibility(View.GONE);
            splashLayout.setVisibility(View.VISIBLE);
        } else {
            getWindow().setNavigationBarColor(getResources().getColor(R.color.white));
        }

        action = getIntent().getStringExtra("action");
        data = getIntent().getStringExtra("data");

        context = this;
        session = Session2.getInstance(this);
        // Removes the stored testimonial_alert preference on every launch, so it starts out unset
        // each time the app starts.
        session.getPreferences().edit().remove("testimonial_alert").apply();
        passCodeView = findViewById(R.id.pass_code_view);

        // A push token is fetched only when none is stored; both the success and the failure
        // listener continue into requestLocation, so a token failure does not stop startup.
        if (session.getFcmToken().isEmpty()) {
            Task<com.google.firebase.iid.InstanceIdResult> task;
            task = FirebaseInstanceId.getInstance().getInstanceId();
            task.addOnSuccessListener(new OnSuccessListener<com.google.firebase.iid.InstanceIdResult>() {

                @Override
                public void onSuccess(com.google.firebase.iid.InstanceIdResult instanceIdResult) {
                    String token = instanceIdResult.getToken();
                    session.setFcmToken(token);
                    requestLocation();
                }

            });
            task.addOnFailureListener(new OnFailureListener() {

                @Override
                public void onFailure(Exception e) {
                    requestLocation();
                }

            });
        } else {
            requestLocation();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == locationRequestCode) {
            // an empty result means the request was cancelled, which counts as a rejection
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                checkLocation(true);
            } else {
                session.getPreferences().edit().putBoolean("share_location_rejected", true).apply();
                setupPinLock();
            }
        }
    }

    @SuppressLint("MissingPermission")
    private void checkLocation(boolean withAlert) {
        LocationManager manager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        SharedPreferences.Editor editor;
        if (!manager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            if (withAlert) {
                MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(this);
                builder.setIcon(R.drawable.ic_location_on_black_24dp);
                builder.setTitle("Layanan Lokasi");
                builder.setCancelable(false);
                builder.setMessage("Untuk melanjutkan silakan aktifkan layanan lokasi.");
                builder.setPositiveButton("Aktifkan", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        startActivityForResult(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), locationRequestCode);
                    }
                });
                builder.setCancelable(false);
                builder.create().show();
                return;
            } else {
                editor = session.getPreferences().edit().putBoolean("share_location_rejected", true);
            }
        } else {
            // GPS being on writes false, clearing any earlier rejection.
            editor = session.getPreferences().edit().putBoolean("share_location_rejected", false);
        }

        editor.apply();
        setupPinLock();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == locationRequestCode) {
            checkLocation(false);
        }
    }

    /**
     * Once a rejection is stored, all location prompts are skipped. Otherwise fine location is
     * requested at run time on Android 6 and later, where dangerous permissions must be asked for,
     * while older versions, which grant permissions at install, go straight to the provider check.
     */
    private void requestLocation() {
        if (session.getPreferences().getBoolean("share_location_rejected", false)) {
            setupPinLock();
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                            locationRequestCode);
                } else {
                    checkLocation(true);
                }
            } else {
                checkLocation(true);
            }
        }
    }

    /**
     * Users without both a stored email and a stored password go to login. With a stored PIN, the
     * PIN screen is shown and loading waits for a match; with an empty PIN, loading starts
     * immediately.
     */
    private void setupPinLock() {
        String email = session.getEmail();
        String password = session.getPassword();
        if (email.isEmpty() || password.isEmpty()) {
            goToLogin();
        } else {
            final String pinCode = session.getPin();
            if (!pinCode.isEmpty()) {
                passCodeView.setTypeFace(getTypeface());
                // Example: with stored PIN 12345, typing 1234 does nothing, 12345 proceeds to
                // loading, and a different six-digit entry sets the error state. A stored
                // four-digit PIN matches at length 4.
                passCodeView.setOnTextChangeListener(new PassCodeView.TextChangeListener() {
                    @Override
                    public void onTextChanged(String text) {
                        // 4 and 5 digit entries are only accepted on a match; a wrong 6 digit entry is flagged
                        switch (text.length()) {
                            case 4:
                            case 5:
                                if (text.equals(pinCode)) {
                                    // Swaps the PIN screen for the progress bar while the
                                    // configuration request runs.
                                    progressBar.setVisibility(View.VISIBLE);
                                    splashLayout.setVisibility(View.GONE);
                                    pinLayout.setVisibility(View.GONE);
                                    loadAfterLayout();
                                }
                                break;
                            case 6:
                                if (text.equals(pinCode)) {
                                    progressBar.setVisibility(View.VISIBLE);
                                    splashLayout.setVisibility(View.GONE);
                                    pinLayout.setVisibility(View.GONE);
                                    loadAfterLayout();
                                } else {
                                    passCodeView.setError(true);
                                }
                                break;
                        }
                    }
                });
                // Shows the PIN screen on a white navigation bar, hiding both the progress bar and
                // the splash.
                getWindow().setNavigationBarColor(getResources().getColor(R.color.white));
                progressBar.setVisibility(View.GONE);
                splashLayout.setVisibility(View.GONE);
                pinLayout.setVisibility(View.VISIBLE);
                // A re-login is offered as the way out of a forgotten PIN; the negative button
                // only closes the dialog.
                findViewById(R.id.forgot_pin).setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        new MaterialAlertDialogBuilder(context)
                                .setTitle(R.string.forgot_pin)
                                .setMessage(getString(R.string.reset_pin_message))
                                .setPositiveButton(R.string.relogin, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int which) {
                                        // Finishing here removes this activity from the back
                                        // stack, so back from login does not return to the PIN
                                        // screen.
                                        startActivity(new Intent(context, LoginActivity.class));
                                        finish();
                                    }
                                })
                                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int which) {
                                    }
                                }).show();
                    }
                });
            } else {
                loadAfterLayout();
            }
        }
    }

    // the splash request needs the screen size, so wait until the layout has been measured
    private void loadAfterLayout() {
        if (rootLayout.getWidth() != 0) {
            fetchConfig(rootLayout.getWidth(), rootLayout.getHeight());
        } else {
            // The listener can fire on several layout passes; it unregisters itself at the first
            // one with a non-zero width, so fetchConfig runs only once.
            rootLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

                @Override
                public void onGlobalLayout() {
                    if (rootLayout.getWidth() != 0) {
                        rootLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        fetchConfig(rootLayout.getWidth(), rootLayout.getHeight());
                    }
                }
            });
        }
    }

    private void goToLogin() {
        // finish removes this activity from the back stack, so back from login does not reopen
        // startup.
        startActivity(new Intent(StartupActivity.this, LoginActivity.class));
        finish();
    }

    /**
     * Builds one batched request from the session's base parameters, where each requests[n] names
     * a dataset to return and the splash_screen entry passes the measured root size. The callback
     * stores the results in the session and then picks the next screen, or shows an error dialog.
     */
    private void fetchConfig(int width, int height) {
        Map<String, String> params = session.getBaseParams();
        params.put("requests[0]", "products");
        params.put("requests[1]", "main_page");
        // requests[2] is added only when no regionals are cached; onSuccess checks for that same
        // key to decide whether to clear the stored regionals.
        if (session.getRegionals().size() == 0)
            params.put("requests[2]", "regional");
        params.put("requests[3]", "product_layout");
        params.put("requests[4]", "payments");
        params.put("requests[5]", "show_hide_image");
        params.put("requests[6]", "max_cart_item");
        params.put("requests[7]", "main_page_bgcolor");
        // Example: a root measured at 1080 by 2000 sends screen_width 1080 and screen_height 2000,
        // so the server can size the splash image.
        params.put("requests[splash_screen][screen_width]", String.valueOf(width));
        params.put("requests[splash_screen][screen_height]", String.valueOf(height));

        new ApiClient(this).request(session.getApiUrl("get"), params, new ApiClient.ApiCallback() {

            @Override
            public void onError(String error) {
                View view = View.inflate(context, R.layout.error_dialog, null);
                ((TextView) view.findViewById(R.id.message)).setText(error);
                final MaterialButton closeButton = view.findViewById(R.id.close);
                closeButton.setText(R.string.exit);
                final MaterialButton actionButton = view.findViewById(R.id.button);
                actionButton.setText(R.string.keep_logged_in);
                if (session.getRegionals().size() == 0)
                    actionButton.setVisibility(View.GONE);
                MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(context);
                builder.setView(view);
                builder.setCancelable(false);
                final Dialog dialog = builder.create();
                // Button listeners are attached once the dialog is shown, and each dismisses the
                // dialog before it acts.
                dialog.setOnShowListener(new DialogInterface.OnShowListener() {

                    @Override
                    public void onShow(final DialogInterface dialogInterface) {
                        closeButton.setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View button) {
                                dialogInterface.dismiss();
                                ExitActivity.exitApplication(context);
                            }
                        });
                        actionButton.setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View button) {
                                dialogInterface.dismiss();
                                openNextScreen(null);
                            }
                        });
                    }
                });
                dialog.show();
            }

            @Override
            public void onSuccess(String response) {
                // Stored data is cleared before parsing; if parsing fails partway, the next screen
                // opens with only what was stored before the failure. Stored regionals stay when
                // they were not asked for.
                session.clearMainPage();
                if (params.containsKey("requests[2]"))
                    session.clearRegionals();
                session.clearPayments();
                session.clearProducts();
                try {
                    JSONObject object = new JSONObject(response);
                    // With success true, main_page, products and payments must be present: a
                    // missing one throws JSONException and the catch opens the next screen without
                    // a splash, with only the data stored before that point. The remaining
                    // sections are optional.
                    if (object.getBoolean("success")) {
                        session.setMainPage(object.getJSONObject("main_page").getJSONArray("results"));
                        session.setProducts(object.getJSONObject("products").getJSONArray("results"));
                        if (object.has("regional"))
                            session.setRegionals(object.getJSONObject("regional").getJSONArray("results"));
                        // A false image switch also turns off the stored show-image setting; true
                        // only enables images and leaves show-image as it was.
                        if (object.has("show_hide_image")) {
                            boolean image = object.getJSONObject("show_hide_image").getBoolean("result");
                            session.setImageEnabled(image);
                            if (!image) {
                                session.setShowImage(false);
                            }
                        }
                        // A missing background colour stores null, replacing any value kept from
                        // an earlier launch.
                        if (object.has("main_page_bgcolor")) {
                            session.setMainPageBgColor(object.getJSONObject("main_page_bgcolor").getString("result"));
                        } else {
                            session.setMainPageBgColor(null);
                        }
                        // The server's product layout is used only on Android 7.0 and later; older
                        // versions, and responses without the section, get list.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            if (object.has("product_layout")) {
                                session.setProductLayout(object.getJSONObject("product_layout").getString("result"));
                            } else {
                                session.setProductLayout("list");
                            }
                        } else {
                            session.setProductLayout("list");
                        }
                        // A splash is built only when its section is present and reports success;
                        // otherwise splash stays null and openNextScreen skips the splash image.
                        SplashScreen splash = null;
                        if (object.has("splash_screen")) {
                            if (object.getJSONObject("splash_screen").getBoolean("success")) {
                                JSONObject result = object.getJSONObject("splash_screen").getJSONObject("results");
                                splash = new SplashScreen();
                                splash.setImageUrl(result.getString("image_url"));
                                splash.setTimeout(result.getInt("timeout"));
                                splash.setExpired(result.getInt("expired"));
                            }
                        }
                        session.setPaymentMethods(object.getJSONObject("payments").getJSONArray("results"));
                        openNextScreen(splash);
                    } else if (object.has("error_code") && object.getString("error_code").equals("unverified")) {
                        Toaster.make(context, object.getString("message"), Toast.LENGTH_SHORT, Toaster.ERROR).show();
                        startActivity(new Intent(context, VerificationsActivity.class));
                    } else {
                        // Any other failure shows the server message with the choice to exit or to
                        // log in again.
                        String message = object.getString("message");
                        View view = View.inflate(context, R.layout.error_dialog, null);
                        ((TextView) view.findViewById(R.id.message)).setText(message);
                        final MaterialButton closeButton = view.findViewById(R.id.close);
                        closeButton.setText(R.string.exit);
                        final MaterialButton actionButton = view.findViewById(R.id.button);
                        actionButton.setText(R.string.relogin);
                        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(context);
                        builder.setView(view);
                        builder.setCancelable(false);
                        final Dialog dialog = builder.create();
                        dialog.setOnShowListener(new DialogInterface.OnShowListener() {

                            @Override
                            public void onShow(final DialogInterface dialogInterface) {
                                closeButton.setOnClickListener(new View.OnClickListener() {

                                    @Override
                                    public void onClick(View button) {
                                        dialogInterface.dismiss();
                                        ExitActivity.exitApplication(context);
                                    }
                                });
                                actionButton.setOnClickListener(new View.OnClickListener() {

                                    @Override
                                    public void onClick(View button) {
                                        dialogInterface.dismiss();
                                        goToLogin();
                                    }
                                });
                            }
                        });
                        dialog.show();
                    }
                } catch (JSONException e) {
                    // A malformed or incomplete response still moves on, with no splash.
                    openNextScreen(null);
                }
            }

        });
    }

    /**
     * Picks the destination. When both intent extras are set, the action chooses transaction
     * details, deposit details or home, and for the detail screens data is parsed as the numeric
     * id. Example: action transaction_details with data 42 opens that screen with id 42. The
     * splash is not used on this path. Without both extras, a received splash is loaded first;
     * otherwise home opens directly with FLAG_ACTIVITY_CLEAR_TASK added.
     */
    private void openNextScreen(SplashScreen splash) {
        final Intent intent;
        if (action != null && data != null) {
            switch (action) {
                case "transaction_details":
                    intent = new Intent(context, TransactionDetailsActivity.class).putExtra("id", Integer.parseInt(data));
                    break;
                case "deposit_details":
                    intent = new Intent(context, DepositDetailsActivity.class).putExtra("id", Integer.parseInt(data));
                    break;
                default:
                    intent = new Intent(context, HomeActivity.class).putExtra("startup", true);
                    break;
            }
        } else {
            if (splash != null) {
                // Loading is asynchronous; the return skips the startActivity below, and the
                // listener opens home instead.
                SplashLoader loader = new SplashLoader(splash);
                loader.setListener(new SplashCallback() {

                    @Override
                    public void onLoaded(Bitmap bitmap, final int timeout, long expired) {
                        getWindow().setNavigationBarColor(getResources().getColor(R.color.colorPrimary));
                        splashImage.setImageBitmap(bitmap);
                        splashLayout.setBackgroundColor(getResources().getColor(R.color.colorPrimary));
                        splashLayout.setVisibility(View.VISIBLE);
                        splashImage.animate().setDuration(300).alpha(1.0f).start();
                        progressBar.setVisibility(View.GONE);
                        pinLayout.setVisibility(View.GONE);
                        new Handler().postDelayed(new Runnable() {

                            @Override
                            public void run() {
                                startActivity(new Intent(context, HomeActivity.class).
                                        putExtra("startup", true).
                                        addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK));
                                finish();
                            }
                        }, timeout * 1000);
                    }

                    @Override
                    public void onError() {
                        startActivity(new Intent(context, HomeActivity.class).putExtra("startup", true).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK));
                        finish();
                    }
                });
                loader.load();
                return;
            } else {
                intent = new Intent(context, HomeActivity.class).putExtra("startup", true).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
            }
        }
        startActivity(intent);
        finish();
    }

    /**
     * Outcome of SplashLoader.load: onLoaded with the bitmap and the splash's timeout and expiry,
     * or onError when no image will be shown.
     */
    interface SplashCallback {

        void onLoaded(Bitmap bitmap, int timeOut, long expired);

        void onError();

    }

    /**
     * Loads the splash image with Picasso and reports through the listener. setListener must be
     * called before load, because every path through load calls the listener.
     */
    class SplashLoader {

        private SplashScreen splash;

        private SplashCallback listener;

        SplashLoader(SplashScreen splash) {
            this.splash = splash;
        }

        void load() {
            if (!splash.getImageUrl().isEmpty()) {
                // Current time in epoch seconds, the unit the expiry is compared in; for example,
                // an expiry of 100 with a current time of 200 skips the image.
                long date = System.currentTimeMillis() / 1000;
                // an expiry of 0 means the splash image never expires
                if (splash.getExpired() == 0 || splash.getExpired() >= date) {
                    // Picasso keeps only a weak reference to the Target, so the activity holds it
                    // in splashTarget.
                    Picasso.get().load(splash.getImageUrl()).into(splashTarget = new Target() {
                        @Override
                        public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                            // Passes the bitmap on together with the stored timeout and expiry
                            // values.
                            listener.onLoaded(bitmap, splash.getTimeout(), splash.getExpired());
                        }

                        @Override
                        public void onBitmapFailed(Exception e, Drawable errorDrawable) {
                            listener.onError();
                        }

                        @Override
                        public void onPrepareLoad(Drawable placeHolderDrawable) {
                        }
                    });
                    return;
                }
            }
            // Reached for an empty URL or a past expiry, so the caller opens home without a
            // splash.
            listener.onError();
        }

        void setListener(SplashCallback listener) {
            this.listener = listener;
        }

    }

    /**
     * Holder for the parsed splash_screen result: image URL, display time in seconds, and expiry
     * in epoch seconds.
     */
    private class SplashScreen {

        long getExpired() {
            return expired;
        }

        private String imageUrl;

        private int timeout;

        private long expired;

        void setTimeout(int timeout) {
            this.timeout = timeout;
        }

        void setExpired(long expired) {
            this.expired = expired;
        }

        void setImageUrl(String imageUrl) {
            this.imageUrl = imageUrl;
        }

        String getImageUrl() {
            return imageUrl;
        }

        int getTimeout() {
            return timeout;
        }

    }

}
