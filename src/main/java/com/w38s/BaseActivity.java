/*
 * Every picker writes into the one field held in targetInput, and it reads that field when the
 * result arrives, not when the picker opens. A missing permission becomes a system request whose
 * answer returns through onRequestPermissionsResult. A picked contact returns through
 * onActivityResult, where the number is normalized before it is written. The scanner sheet's
 * camera starts when the sheet shows, stops on dismiss and on pause, and starts again on resume
 * while the sheet stays open.
 */
package com.w38s;

import android.Manifest;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.ContactsContract;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CalendarView;
import android.widget.EditText;
import android.widget.FrameLayout;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.zxing.Result;

import id.konter.R;

import me.dm7.barcodescanner.zxing.ZXingScannerView;

/**
 * Base of the shop screens that open the order dialog: it fills an input field from a picker.
 * The caller first names the field with setTargetInput and then calls showInputPicker. The
 * field's label picks the picker, with the same rule as the order screen: a barcode or QR code
 * label opens the camera scanner, a "tanggal" (date) label opens a calendar, and any other field
 * is filled from a phone contact.
 */
public abstract class BaseActivity extends FontActivity {
    /**
     * Distinct request codes let the two result callbacks tell these flows apart; a subclass
     * reusing one of them would have its results handled here.
     */
    private static final int CONTACTS_PERMISSION_REQUEST = 7301;
    private static final int CAMERA_PERMISSION_REQUEST = 7302;
    private static final int PICK_CONTACT_REQUEST = 7303;

    /**
     * Null until setTargetInput is called, yet showInputPicker and every result handler
     * dereference it. If it changes while a picker is open, the result goes to the new field.
     */
    private EditText targetInput;
    /**
     * Non-null only while the scanner sheet exists; the dismiss listener clears both, and onResume
     * and onPause test for that.
     */
    private ZXingScannerView inputScannerView;
    private BottomSheetDialog inputScannerDialog;

    private final ZXingScannerView.ResultHandler scanResultHandler = new ZXingScannerView.ResultHandler() {
        @Override
        public void handleResult(Result result) {
            targetInput.setText(result.getText());
            if (inputScannerDialog != null) {
                inputScannerDialog.dismiss();
            }
        }
    };

    public void setTargetInput(EditText target) {
        this.targetInput = target;
    }

    public void showInputPicker() {
        // A TextInputEditText reports the hint of its TextInputLayout, which holds the label.
        CharSequence hint = targetInput.getHint();
        // Lower-cased so case doesn't matter: "Scan QRCode" matches, but "QR Code" with a space
        // does not and falls through to the contact picker. A null hint becomes empty and also
        // goes to contacts.
        String label = hint == null ? "" : hint.toString().toLowerCase();
        // The scanner test comes first, so a label holding both a code word and "tanggal" opens
        // the scanner.
        if (label.contains("barcode") || label.contains("qrcode")) {
            // Below API 23, permissions are granted at install time, so the check applies only
            // from that level. Otherwise the request ends in onRequestPermissionsResult.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[]{Manifest.permission.CAMERA}, CAMERA_PERMISSION_REQUEST);
            } else {
                showInputScanner();
            }
        } else if (label.contains("tanggal")) {
            showInputCalendar();
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && checkSelfPermission(Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[]{Manifest.permission.READ_CONTACTS}, CONTACTS_PERMISSION_REQUEST);
            } else {
                launchContactPicker();
            }
        }
    }

    // Keeps digits and dots only and turns a leading "628" into the local "08" form
    public String normalizePhone(String phone) {
        // An empty string is returned as it is. Example: "+62 812-345" loses its plus, space and
        // dash to become "62812345", then its "628" prefix becomes "08", giving "0812345". Dots
        // survive, so "0812.3" stays unchanged.
        if (!phone.isEmpty()) {
            phone = phone.replaceAll("[^\\d.]", "");
            // The length test keeps substring from throwing on a short result such as "62".
            if (phone.length() >= 3 && phone.substring(0, 3).equals("628")) {
                phone = "08" + phone.substring(3);
            }
        }
        return phone;
    }

    private void launchContactPicker() {
        startActivityForResult(new Intent(Intent.ACTION_PICK, ContactsContract.CommonDataKinds.Phone.CONTENT_URI), PICK_CONTACT_REQUEST);
    }

    private void showInputCalendar() {
        final CalendarView view = new CalendarView(this);
        Dialog dialog = new MaterialAlertDialogBuilder(this).setView(view).create();
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(final DialogInterface dialogInterface) {
                view.setOnDateChangeListener(new CalendarView.OnDateChangeListener() {
                    @Override
                    public void onSelectedDayChange(CalendarView calendarView, int year, int month, int dayOfMonth) {
                        // dd/MM/yyyy, as the order screen writes it; the month is zero-based.
                        String day = String.valueOf(dayOfMonth);
                        String monthText = String.valueOf(month + 1);
                        // Pads to two digits: day 5 and zero-based month 2 give "05/03/" followed
                        // by the year.
                        if (day.length() == 1) {
                            day = "0" + day;
                        }
                        if (monthText.length() == 1) {
                            monthText = "0" + monthText;
                        }
                        targetInput.setText(day + "/" + monthText + "/" + year);
                        dialogInterface.dismiss();
                    }
                });
            }
        });
        dialog.show();
    }

    private void showInputScanner() {
        View view = View.inflate(this, R.layout.barcode_scanner, null);
        ViewGroup contentFrame = view.findViewById(R.id.content_frame);
        inputScannerView = new ZXingScannerView(this);
        contentFrame.addView(inputScannerView);
        inputScannerDialog = new BottomSheetDialog(this);
        inputScannerDialog.setContentView(view);
        inputScannerDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                // The Material sheet container is found by the library's own id; if it is missing,
                // the sheet keeps its default height and the camera still starts.
                FrameLayout bottomSheet = ((BottomSheetDialog) dialog).findViewById(R.id.design_bottom_sheet);
                if (bottomSheet != null) {
                    // The sheet opens to the full screen height, so the camera preview is whole.
                    DisplayMetrics displayMetrics = new DisplayMetrics();
                    getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
                    BottomSheetBehavior.from(bottomSheet).setPeekHeight(displayMetrics.heightPixels);
                }
                if (inputScannerView != null) {
                    inputScannerView.setResultHandler(scanResultHandler);
                    // The handler is set again here because a new scanner view is created for
                    // every sheet.
                    inputScannerView.startCamera();
                }
            }
        });
        inputScannerDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if (inputScannerView != null) {
                    // Clearing the view and the dialog stops onResume from restarting the camera
                    // after the sheet has closed.
                    inputScannerView.stopCamera();
                    inputScannerView = null;
                }
                inputScannerDialog = null;
            }
        });
        inputScannerDialog.show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled picks, missing data and other request codes leave the field as it was.
        if (requestCode == PICK_CONTACT_REQUEST && resultCode == RESULT_OK && data != null && data.getData() != null) {
            Uri uri = data.getData();
            Cursor cursor = getContentResolver().query(uri,
                    new String[]{ContactsContract.CommonDataKinds.Phone.NUMBER}, null, null, null);
            if (cursor != null) {
                // An empty result leaves the field unchanged; the cursor is closed whether or not
                // a row was read.
                if (cursor.moveToFirst()) {
                    String phone = cursor.getString(cursor.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Phone.NUMBER));
                    targetInput.setText(normalizePhone(phone));
                }
                cursor.close();
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // A denied permission leaves the field as it is.
        boolean granted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
        // An empty grantResults, which the system sends when the request is interrupted, counts as
        // denied.
        if (requestCode == CONTACTS_PERMISSION_REQUEST && granted) {
            launchContactPicker();
        } else if (requestCode == CAMERA_PERMISSION_REQUEST && granted) {
            showInputScanner();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The camera is released while the screen is paused and taken again on return, as long
        // as the scanner sheet is still open.
        if (inputScannerView != null) {
            inputScannerView.setResultHandler(scanResultHandler);
            inputScannerView.startCamera();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The view reference is kept on pause, unlike on dismiss, so onResume can tell that the
        // sheet is still open and restart the camera.
        if (inputScannerView != null) {
            inputScannerView.stopCamera();
        }
    }
}
