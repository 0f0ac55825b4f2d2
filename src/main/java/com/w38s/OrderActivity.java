/*
 * Shows the vouchers for one product, named by an intent extra, and lets the user enter a phone
 * number or customer id and pick a provider before ordering. onCreate reads the product and the
 * cached vouchers and validators from Session2. After a 200 ms delay it builds the list, inputs
 * and buttons, fills the provider dropdown and fetches whichever cache is empty. A typed phone
 * number is matched against validator regexes to pick a provider, and filterByProvider sorts and
 * shows only that provider's vouchers; tapping one opens ProductDetailsActivity or an OrderDialog.
 * Depending on the product label, the customer id field gets a barcode scanner or a date picker,
 * and handleResult writes scanned text into pendingInput.
 */
package com.w38s;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.CalendarView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.zxing.Result;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.w38s.adapters.HorizontalProductAdapter;
import com.blog.util.MessageUtil;
import com.blog.util.OrderDialog;
import com.blog.model.Location2;
import com.blog.model.Session2;
import com.blog.model.Transaction;
import com.w38s.utils.ApiClient;
import com.w38s.utils.DatabaseHelper;
import com.w38s.utils.Toaster;
import com.w38s.widgets.LoadingDialog;

import me.dm7.barcodescanner.zxing.ZXingScannerView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements ZXingScannerView.ResultHandler so the scanner bottom sheet hands each decoded code
 * back to handleResult.
 */
public class OrderActivity extends BaseActivity implements ZXingScannerView.ResultHandler {

    Session2 settings;
    HorizontalProductAdapter productAdapter;

    GridLayoutManager gridManager;
    RecyclerView recyclerView;
    Context context;
    /**
     * The product chosen by the intent; its getCity value is the key under which vouchers are
     * cached and requested.
     */
    Location2 product;
    TextInputEditText phoneInput, customerIdInput;
    /**
     * The field the next scan result is written into; it is assigned just before every
     * startScanner call, since handleResult writes to it without a null check.
     */
    EditText pendingInput;
    /**
     * Vouchers for product.getCity(); filterByProvider sorts this list in place, so the chosen
     * order persists between filters.
     */
    ArrayList<Transaction> products;
    /**
     * Set only when the intent carries a nonzero provider_id; it disables the provider field and
     * stops phone typing from changing the provider.
     */
    boolean providerLocked = false;
    /**
     * The provider currently shown; 0 means none, and filterByProvider does nothing for 0.
     */
    int providerId = 0;
    /**
     * Maps a provider id, as a decimal string, to its display name; detectProvider accepts only
     * ids present here, so only providers that have vouchers can be picked.
     */
    HashMap<String, String> providerNames;
    AutoCompleteTextView providerInput;
    ProviderAdapter providerAdapter;
    /**
     * The last phone that matched a validator regex; detectProvider skips any phone that starts
     * with it, so typing more digits does not redo detection.
     */
    String lastPhone;
    /**
     * The pending debounce timer for provider detection; every keystroke cancels it.
     */
    Timer searchTimer;
    /**
     * Array of objects, each with a "regex" string and a "providers" array of integer ids.
     */
    JSONArray validators;
    ZXingScannerView scannerView;
    BottomSheetDialog sheet;
    SQLiteDatabase database;
    TextInputLayout phoneLayout, customerIdLayout;
    /**
     * Set once by setupInputs from the product label, at most one of them true; they choose the
     * customer id icon and action here and in OrderDialog.
     */
    boolean barcodeMode, dateMode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Uses the "key" extra if present, otherwise the "id" extra, otherwise null.
        String selectedProduct = getIntent().getStringExtra("key") == null ? getIntent().getStringExtra("id") == null ? null : getIntent().getStringExtra("id") : getIntent().getStringExtra("key");
        if (selectedProduct == null) {
            // With no product key the activity backs out before any layout is set, and the rest of
            // onCreate is skipped.
            onBackPressed();
        } else {
            this.context = this;
            this.settings = Session2.getInstance(this);
            this.product = this.settings.getProductInfo(selectedProduct);
            if (this.product == null) {
                onBackPressed();
            } else {
                // The extra defaults to 0, so 0 is treated as no provider given.
                if (getIntent().getIntExtra("provider_id", 0) != 0) {
                    this.providerLocked = true;
                    this.providerId = getIntent().getIntExtra("provider_id", 0);
                }
                setContentView(id.konter.R.layout.order_activity);
                Toolbar toolbar = findViewById(id.konter.R.id.toolbar);
                this.setSupportActionBar(toolbar);
                if (this.getSupportActionBar() != null) {
                    this.getSupportActionBar().setTitle("");
                    this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                    toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            onBackPressed();
                        }
                    });

                }
                toolbar.setTitle(this.product.getCountry());
                this.database = new DatabaseHelper(context).getReadableDatabase();
                this.providerNames = new HashMap<>();
                this.providerAdapter = new ProviderAdapter();
                this.products = this.settings.getVouchers(this.product.getCity());
                this.validators = settings.getValidators();
                customerIdInput = findViewById(id.konter.R.id.customerID);
                // The cast relies on the TextInputLayout being the input's grandparent in the
                // layout; the phone field below relies on the same nesting.
                customerIdLayout = (TextInputLayout) customerIdInput.getParent().getParent();
                phoneInput = findViewById(id.konter.R.id.phoneNumber);
                phoneLayout = (TextInputLayout) phoneInput.getParent().getParent();
                providerInput = findViewById(id.konter.R.id.provider);

                // Setup is deferred 200 ms. setupRecycler has to run first because setupInputs may
                // call detectProvider, which uses productAdapter. populateProviders runs only when
                // cached vouchers exist, and loadData then fetches whatever is still empty.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {

                        setupRecycler();
                        setupInputs();
                        setupButtons();

                        if (products.size() != 0) {
                            populateProviders();
                        }
                        loadData();
                    }
                }, 200L);

                ((SwipeRefreshLayout) findViewById(id.konter.R.id.swipeRefreshLayout)).setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                    @Override
                    public void onRefresh() {
                        // Pull to refresh clears the cache and restarts this activity with the
                        // same intent, so loadData finds empty caches and requests everything
                        // again.
                        settings.clearCache();
                        startActivity(getIntent());
                        finish();
                    }
                });
            }
        }
    }

    /**
     * Shows a CalendarView in a Material dialog and writes the picked day into text as
     * day/month/year, then dismisses the dialog.
     */
    private void showDatePicker(final EditText text) {
        final CalendarView view = new CalendarView(context);
        Dialog sheet = new MaterialAlertDialogBuilder(this.context).setView(view).create();
        sheet.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(final DialogInterface dialogInterface) {
                view.setOnDateChangeListener(new CalendarView.OnDateChangeListener() {
                    @Override
                    public void onSelectedDayChange(CalendarView calendarView, int selectedYear, int selectedMonth, int selectedDay) {
                        String day = String.valueOf(selectedDay);
                        // CalendarView months are zero-based, so 1 is added; the next lines pad a
                        // single-digit day or month with a leading zero.
                        String month = String.valueOf((selectedMonth + 1));
                        String year = String.valueOf(selectedYear);


                        String finalDay = day.length() == 1 ? "0".concat(day) : day;
                        String finalMonth = month.length() == 1 ? "0".concat(month) : month;
                        String date = finalDay.concat("/").concat(finalMonth).concat("/").concat(year);

                        text.setText(date);
                        dialogInterface.dismiss();
                    }
                });
            }
        });
        sheet.show();
    }

    private void setupInputs() {

        // The customer id field is configured only when the product has a label, which also
        // becomes its hint.
        if (product.getLabel() != null) {
            customerIdLayout.setHint(product.getLabel());
            customerIdLayout.setVisibility(View.VISIBLE);
            // The label is checked case-insensitively, and "barcode" or "qrcode" takes precedence
            // over "tanggal". Any other label gets the generic input picker.
            if (product.getLabel().toLowerCase().contains("barcode") || product.getLabel().toLowerCase().contains("qrcode")) {
                barcodeMode = true;
                customerIdLayout.setEndIconDrawable(id.konter.R.drawable.ic_crop_free_primary_24dp);
                customerIdLayout.setEndIconOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Tells handleResult which field receives the scanned text.
                        pendingInput = customerIdInput;
                        startScanner();
                    }
                });
            } else if (product.getLabel().toLowerCase().contains("tanggal")) {
                dateMode = true;
                customerIdLayout.setEndIconDrawable(id.konter.R.drawable.ic_date_range_primary_24dp);
                customerIdLayout.setEndIconOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        showDatePicker(customerIdInput);
                    }
                });
            } else {
                customerIdLayout.setEndIconOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Hands this field to setTargetInput before showInputPicker, so the picker
                        // fills the customer id rather than the phone.
                        setTargetInput(customerIdInput);
                        showInputPicker();
                    }
                });
            }
        }

        TextInputLayout providerLayout = (TextInputLayout) providerInput.getParent().getParent();
        // The provider field's hint comes from product.getZipCode().
        providerLayout.setHint(product.getZipCode());
        // A locked provider cannot be changed by the user.
        if (providerLocked && providerId != 0) {
            providerLayout.setEnabled(false);
        }

        TextView voucherLabel = findViewById(id.konter.R.id.voucherLabel);
        voucherLabel.setText(product.getStreet());

        phoneLayout.setEndIconOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setTargetInput(phoneInput);
                showInputPicker();
            }
        });

        // At this point providerNames is still empty, because only populateProviders fills it.
        // Detection from the phone extra therefore finds no known provider and clears the field;
        // populateProviders detects it again once the providers are known.
        if (getIntent().getStringExtra("phone") != null) {
            phoneInput.setText(getIntent().getStringExtra("phone"));
            if (!this.providerLocked) {
                detectProvider(normalizePhone(getIntent().getStringExtra("phone")));
            }
        }

        if (getIntent().getStringExtra("customer_id") != null) {
            customerIdInput.setText(getIntent().getStringExtra("customer_id"));
        }

        phoneInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // onTextChanged runs before afterTextChanged, so the previous timer is cancelled
                // before a new one is made; only the last edit's timer survives.
                if (searchTimer != null) {
                    searchTimer.cancel();
                }
            }

            @Override
            public void afterTextChanged(final Editable editable) {
                // Typing never changes a locked provider.
                if (providerLocked && providerId != 0) {
                    return;
                }
                // Debounce provider detection while the number is being typed
                searchTimer = new Timer();
                // Detection runs 400 ms after the last edit. TimerTask runs on a background
                // thread, so the work is posted back to the UI thread before touching views.
                searchTimer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                detectProvider(normalizePhone(editable.toString()));
                            }
                        });
                    }
                }, 400L);
            }
        });
    }

    /**
     * Tries every validator regex with find, so a match anywhere in the number counts. For each
     * matching validator it takes the first listed provider id that is in providerNames, and the
     * first id found wins across all validators. Example: providers [5, 7] with only "7" known
     * gives provider 7.
     */
    private void detectProvider(String phone) {
        // Example: after "1234" matched, "12345" returns here and keeps the current provider,
        // while "124" is checked again.
        if (this.lastPhone != null && phone.startsWith(this.lastPhone)) {
            return;
        }

        // This local shadows the field; the field changes only when a known provider is found.
        int providerId = 0;
        try {
            for (int j = 0; j < this.validators.length(); j++) {
                JSONObject validator = this.validators.getJSONObject(j);
                Pattern p = Pattern.compile(validator.getString("regex"));
                Matcher m = p.matcher(phone);
                if (m.find()) {
                    // lastPhone is set on any regex match, even when none of that validator's
                    // providers is known; the else branch below resets it in that case.
                    this.lastPhone = phone;
                    JSONArray providerIds = validator.getJSONArray("providers");
                    for (int i = 0; i < providerIds.length(); i++) {
                        String pId = String.valueOf(providerIds.getInt(i));
                        if (this.providerNames.containsKey(pId) && providerId == 0) {
                            providerId = providerIds.getInt(i);
                        }
                    }
                }
            }

            if (providerId != 0) {
                this.providerId = providerId;
                this.providerInput.setText(this.providerNames.get(String.valueOf(providerId)));
                filterByProvider(this.providerId);
            } else {
                // Clearing lastPhone lets the next number be checked from scratch, and the list is
                // emptied because no provider applies.
                lastPhone = null;
                this.providerInput.setText("");
                this.productAdapter.clear();
            }
        } catch (JSONException exception) {
            // A validator missing "regex" or "providers" stops the loop here, and neither the
            // provider field nor the list is changed.
            exception.printStackTrace();
        }
    }

    private void setupRecycler() {

        this.recyclerView = findViewById(id.konter.R.id.recyclerView);
        // The layout manager depends on the show-image setting, so setupButtons rebuilds it
        // whenever that setting flips.
        this.gridManager = this.settings.createLayoutManager(this.settings.isShowImage());
        this.recyclerView.setLayoutManager(this.gridManager);

        this.recyclerView.setItemAnimator(new DefaultItemAnimator());
        this.productAdapter = new HorizontalProductAdapter(this.context);
        this.productAdapter.setClickListener(new HorizontalProductAdapter.HorizontalProductClickListener() {
            @Override
            public void onItemClick(int position) {
                // Tapping a voucher opens its details, carrying the current phone and customer id
                // along with the product.
                Intent detail = new Intent(context, ProductDetailsActivity.class);
                if (phoneInput.getText() != null) {
                    detail.putExtra("phoneNumber", phoneInput.getText().toString());
                }
                if (customerIdInput.getText() != null) {
                    detail.putExtra("customerId", customerIdInput.getText().toString());
                }
                detail.putExtra("productModel", productAdapter.getProduct(position));
                startActivity(detail);
            }

            @Override
            public void onOrderClick(int position) {
                // The order button opens an OrderDialog prefilled with the product, phone and
                // customer id.
                OrderDialog orderer = new OrderDialog(OrderActivity.this);
                orderer.setProduct(productAdapter.getProduct(position));
                if (phoneInput.getText() != null) {
                    orderer.setPhone(phoneInput.getText().toString());
                }
                if (customerIdInput.getText() != null) {
                    orderer.setCustomerId(customerIdInput.getText().toString());
                    // In plain label mode no payment icon is set.
                    if (
                            barcodeMode
                    ) {
                        orderer.setPaymentIcon(getDrawable(id.konter.R.drawable.ic_crop_free_primary_24dp));
                    } else if (
                            dateMode
                    ) {
                        orderer.setPaymentIcon(getDrawable(id.konter.R.drawable.ic_date_range_primary_24dp));
                    }
                }
                orderer.setListener(new OrderDialog.OrderListener() {
                    @Override
                    public void onOrderCreated(int transactionId) {
                        Intent details = new Intent(context, TransactionDetailsActivity.class);
                        details.putExtra("id", transactionId);
                        startActivity(details);
                        // Finishing here means Back from the transaction details does not return
                        // to this order form.
                        finish();
                    }

                    @Override
                    public void onPhoneIconClick(TextInputEditText editText) {
                        setTargetInput(editText);
                        showInputPicker();
                    }

                    @Override
                    public void onError(String message) {
                        MessageUtil.showMessage(context, message, false);
                    }

                    @Override
                    public void onCustomerIdIconClick(TextInputEditText editText) {
                        setTargetInput(editText);
                        if (
                                barcodeMode
                        ) {
                            // The scan result goes into the dialog's own field rather than this
                            // activity's customer id field.
                            pendingInput = editText;
                            startScanner();
                        } else {
                            if (dateMode) {
                                showDatePicker(editText);
                            } else {
                                showInputPicker();
                            }
                        }
                    }
                });
                orderer.show();
            }
        });
        this.recyclerView.setAdapter(this.productAdapter);

    }

    private void setupButtons() {
        // The image toggle flips the setting, rebuilds the grid layout manager for the new mode
        // and tells the adapter.
        if (this.settings.isImageToggleEnabled()) {
            findViewById(id.konter.R.id.showHideImage).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (settings.isShowImage()) {
                        settings.setShowImage(false);
                        Toaster.make(OrderActivity.this.context, getString(id.konter.R.string.image_hidden), Toast.LENGTH_SHORT, Toaster.INFO).show();
                    } else {
                        settings.setShowImage(true);
                        Toaster.make(OrderActivity.this.context, getString(id.konter.R.string.image_showing), Toast.LENGTH_SHORT, Toaster.INFO).show();
                    }
                    gridManager = settings.createLayoutManager(settings.isShowImage());
                    recyclerView.setLayoutManager(gridManager);
                    productAdapter.setShowImages(settings.isShowImage());
                }
            });
        } else {
            findViewById(id.konter.R.id.showHideImage).setVisibility(View.GONE);
        }
        findViewById(id.konter.R.id.sort).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (settings.isSortByPrice()) {
                    settings.setSortByPrice(false);
                    Toaster.make(context, getString(id.konter.R.string.sort_by_name), Toast.LENGTH_SHORT, Toaster.INFO).show();
                } else {
                    settings.setSortByPrice(true);
                    Toaster.make(context, getString(id.konter.R.string.sort_by_low_price), Toast.LENGTH_SHORT, Toaster.INFO).show();
                }
                // Re-sorts and redraws the current provider's vouchers in the new order; nothing
                // is shown while no provider is chosen.
                filterByProvider(providerId);
            }
        });
    }

    private void loadData() {
        // Requests data only when the voucher or validator cache is empty. Balance is always
        // requested, validators only if missing, and vouchers only if missing, keyed by
        // product.getCity().
        if (this.products.size() == 0 || this.validators.length() == 0) {
            LoadingDialog.LoadingDialogBuilder builder = new LoadingDialog.LoadingDialogBuilder(this.context);
            builder.setMessage(getString(id.konter.R.string.loading));
            builder.setCancelable(false);
            final LoadingDialog loadingDialog = builder.build();
            // The loading dialog cannot be cancelled and is dismissed in both callbacks, so the
            // screen stays blocked until the request ends.
            loadingDialog.show();
            Map<String, String> params = this.settings.getBaseParams();
            params.put("requests[0]", "balance");
            if (this.validators.length() == 0) {
                params.put("requests[2]", "validators");
            }
            if (this.products.size() == 0) {
                params.put("requests[vouchers][product]", this.product.getCity());
            }
            new ApiClient(this).request(this.settings.getApiUrl("get"), params, new ApiClient.ApiCallback() {
                @Override
                public void onError(
                        String message
                ) {
                    loadingDialog.dismiss();
                    MessageUtil.showMessage(context, message, false);
                }

                @Override
                public void onSuccess(
                        String response
                ) {
                    loadingDialog.dismiss();
                    try {

                        JSONObject jResponse = new JSONObject(response);
                        // When success is false, the server's "message" is shown and neither cache
                        // changes.
                        if (jResponse.getBoolean("success")) {
                            if (jResponse.has("validators")) {
                                validators = jResponse.getJSONObject("validators").getJSONArray("results");
                                // Validators are saved so later visits skip this request.
                                settings.saveValidators(validators);
                            }
                            if (jResponse.has("vouchers")) {
                                settings.saveVouchers(product.getCity(), jResponse.getJSONObject("vouchers").getJSONArray("results"));
                                // Vouchers are saved and read back through getVouchers, then
                                // populateProviders rebuilds the dropdown and may trigger
                                // detection for a phone already entered.
                                products = settings.getVouchers(product.getCity());
                                populateProviders();
                            }
                        } else {
                            MessageUtil.showMessage(context, jResponse.getString("message"), false);
                        }
                    } catch (JSONException exception) {
                        // A malformed response shows the parser's message to the user.
                        MessageUtil.showMessage(context, exception.getMessage(), false);
                    }
                }
            });
        }
    }

    private void startScanner() {
        // Below API 23 the camera permission is granted at install time; otherwise the request
        // uses code 101, and onRequestPermissionsResult opens the scanner if it is granted.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            showScanner();
        } else {
            requestPermissions(new String[]{Manifest.permission.CAMERA}, 101);
        }
    }

    private void showScanner() {
        View contentView = View.inflate(this.context, id.konter.R.layout.barcode_scanner, null);
        ViewGroup contentFrame = contentView.findViewById(id.konter.R.id.content_frame);
        // A new scanner view is built every time the sheet opens; the dismiss listener stops and
        // drops it.
        this.scannerView = new ZXingScannerView(this);
        contentFrame.addView(this.scannerView);

        this.sheet = new BottomSheetDialog(this.context);
        this.sheet.setContentView(contentView);
        this.sheet.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                FrameLayout bottomSheet = ((BottomSheetDialog) dialogInterface).findViewById(id.konter.R.id.design_bottom_sheet);
                if (bottomSheet != null) {
                    BottomSheetBehavior<FrameLayout> behavior = BottomSheetBehavior.from(bottomSheet);
                    DisplayMetrics dm = new DisplayMetrics();
                    getWindowManager().getDefaultDisplay().getMetrics(dm);
                    int height = dm.heightPixels;
                    // A peek height equal to the screen height makes the sheet open fully
                    // expanded.
                    behavior.setPeekHeight(height);
                    // The camera starts only once the sheet is showing, and the result handler is
                    // attached first so no decoded code is missed.
                    scannerView.setResultHandler(OrderActivity.this);
                    scannerView.startCamera();
                }
            }
        });
        this.sheet.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                if (scannerView != null) {
                    scannerView.stopCamera();
                    // Nulling scannerView keeps onPause and onResume from touching a camera whose
                    // sheet is closed.
                    scannerView = null;
                }
            }
        });
        this.sheet.show();
    }

    private void populateProviders() {
        // A fresh adapter is attached on each call, and only ids not already in providerNames are
        // added to it.
        this.providerAdapter = new ProviderAdapter();
        this.providerInput.setAdapter(this.providerAdapter);
        for (int i = 0; i < this.products.size(); i++) {
            // Providers are keyed by the getProviderId value of each voucher. The first getProviderName
            // seen for an id becomes its display name, and later duplicates are ignored.
            if (!this.providerNames.containsKey(String.valueOf(this.products.get(i).getProviderId()))) {
                this.providerNames.put(String.valueOf(this.products.get(i).getProviderId()), this.products.get(i).getProviderName());
                ProviderItem item = new ProviderItem();
                item.setId(this.products.get(i).getProviderId());
                item.setName(this.products.get(i).getProviderName());
                item.setSelected(false);
                this.providerAdapter.addItem(item);
            }
        }
        this.providerInput.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long itemId) {
                // getItemId returns the provider id, and the list is refiltered only when the
                // chosen provider actually changes.
                int providerId = (int) providerAdapter.getItemId(position);
                if (OrderActivity.this.providerId != providerId) {
                    OrderActivity.this.providerId = providerId;
                    filterByProvider(providerId);
                }
            }
        });
        // A locked provider is shown only if some voucher belongs to it; otherwise the field and
        // list stay empty.
        if (this.providerLocked && this.providerNames.containsKey(String.valueOf(this.providerId))) {
            this.providerInput.setText(this.providerNames.get(String.valueOf(this.providerId)));
            this.filterByProvider(this.providerId);
        } else if (!this.providerLocked && this.phoneInput.length() > 0) {
            // A phone given or typed before the providers were known is detected again now.
            detectProvider(normalizePhone(this.phoneInput.getText().toString()));
        }
    }

    private void filterByProvider(
            int providerId
    ) {
        // 0 means no provider, so the list is left as it is.
        if (providerId == 0) {
            return;
        }
        if (this.settings.isSortByPrice()) {
            Collections.sort(this.products, new Comparator<Transaction>() {
                @Override
                public int compare(Transaction o1, Transaction o2) {
                    // With price sorting, vouchers are ordered ascending by getPrice;
                    // otherwise they are ordered by getName text.
                    return o1.getPrice() - o2.getPrice();
                }
            });
        } else {
            Collections.sort(this.products, new Comparator<Transaction>() {
                @Override
                public int compare(Transaction o1, Transaction o2) {
                    return o1.getName().compareTo(o2.getName());
                }
            });
        }
        this.providerInput.setAdapter(this.providerAdapter);
        // The list is rebuilt from scratch on every filter.
        this.productAdapter.clear();
        // Only vouchers whose getProviderId equals the provider id are shown, in the sorted order.
        for (int i = 0; i < this.products.size(); i++) {
            if (this.products.get(i).getProviderId() == providerId) {
                this.productAdapter.addProduct(this.products.get(i));
            }
        }
    }

    /**
     * Backs the provider dropdown with its own ProviderItem list. getItem returns the name, which
     * ArrayAdapter's getView places in the R.id.name text view, and getItemId returns the provider
     * id read by the click listener.
     */
    class ProviderAdapter extends ArrayAdapter {

        private ArrayList<ProviderItem> items = new ArrayList<>();

        ProviderAdapter() {
            super(context, id.konter.R.layout.order_provider_list, id.konter.R.id.name);
        }

        private void addItem(ProviderItem item) {
            items.add(item);
            // Notifies the dropdown after each addition so it shows the new provider.
            notifyDataSetChanged();

        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int i) {
            return items.get(i).getName();
        }

        @Override
        public long getItemId(int i) {
            return items.get(i).getId();
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            View v = super.getView(i, view, viewGroup);
            // Only the first row shows the divider.
            if (i == 0) {
                v.findViewById(id.konter.R.id.divider).setVisibility(View.VISIBLE);
            } else {
                v.findViewById(id.konter.R.id.divider).setVisibility(View.GONE);
            }
            return v;
        }
    }

    /**
     * Holds a provider's id and display name for ProviderAdapter.
     */
    private class ProviderItem {

        public int getId() {
            return this.id;
        }

        private void setSelected(boolean b) {
        }

        public void setId(int id) {
            this.id = id;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getName() {
            return this.name;
        }

        private String name;
        private int id;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Releases the camera while the activity is paused if the scanner sheet is open; onResume
        // restarts it.
        if (this.scannerView != null) {
            this.scannerView.stopCamera();
        }
    }

    @Override
    public void onRequestPermissionsResult(
            int requestCode,
            String[] permissions,
            int[] grantResults
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 101) {
            // The scanner opens only if the camera permission was granted; a denial leaves the
            // screen unchanged.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                showScanner();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // scannerView is non-null only while the scanner sheet is open, so the camera restarts
        // only in that case.
        if (this.scannerView != null) {
            this.scannerView.setResultHandler(this);
            this.scannerView.startCamera();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Closes the readable database opened in onCreate.
        if (this.database != null) {
            this.database.close();
        }
    }

    @Override
    public void handleResult(Result result) {
        // Writes the decoded text into the field chosen before scanning, then dismisses the sheet,
        // whose dismiss listener stops the camera.
        this.pendingInput.setText(result.getText());
        if (this.sheet != null) {
            this.sheet.dismiss();
        }
    }
}
