/*
 * Keeps nine profile strings and writes each one into its TextView in the inflated layout. Each
 * setter stores its value and writes it at once if the view exists. onCreateView writes every
 * stored value after inflating, so values set before the view exists still appear. onDestroyView
 * drops the view reference, so setters called afterwards only store their value until the next
 * onCreateView.
 */
package com.w38s.account;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import id.konter.R;

/**
 * The read-only "Profile" tab of the account screen. The values may arrive before or after the
 * view exists: each is kept and shown when the view is (re)built.
 */
public class AccountProfileFragment extends Fragment {

    /**
     * Non-null only between onCreateView and onDestroyView. show checks it, so a setter called
     * outside that window only stores its value.
     */
    private View rootView;

    private String fullName;
    private String username;
    private String email;
    private String gender;
    private String address;
    private String phone;
    private String accountStatus;
    private String accountType;
    private String joinDate;

    /**
     * Each setter stores before it shows, so the value survives a rebuild of the view even if the
     * view is absent now.
     */
    public void setFullName(String fullName) {
        this.fullName = fullName;
        show(R.id.profileFullName, fullName);
    }

    public void setUsername(String username) {
        this.username = username;
        show(R.id.profileUsername, username);
    }

    public void setEmail(String email) {
        this.email = email;
        show(R.id.profileEmail, email);
    }

    public void setGender(String gender) {
        this.gender = gender;
        show(R.id.profileGender, gender);
    }

    public void setAddress(String address) {
        this.address = address;
        show(R.id.profileAddress, address);
    }

    public void setPhone(String phone) {
        this.phone = phone;
        show(R.id.profilePhone, phone);
    }

    public void setAccountStatus(String accountStatus) {
        this.accountStatus = accountStatus;
        show(R.id.profileStatus, accountStatus);
    }

    public void setAccountType(String accountType) {
        this.accountType = accountType;
        show(R.id.profileType, accountType);
    }

    public void setJoinDate(String joinDate) {
        this.joinDate = joinDate;
        show(R.id.profileJoinDate, joinDate);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.account_profile_fragment, container, false);
        // Replays every stored value into the new view. A field that is still null leaves the
        // layout's own text in place.
        show(R.id.profileFullName, fullName);
        show(R.id.profileUsername, username);
        show(R.id.profileEmail, email);
        show(R.id.profileGender, gender);
        show(R.id.profileAddress, address);
        show(R.id.profilePhone, phone);
        show(R.id.profileStatus, accountStatus);
        show(R.id.profileType, accountType);
        show(R.id.profileJoinDate, joinDate);
        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Clearing it stops show from writing into views of a destroyed layout.
        rootView = null;
    }

    private void show(int viewId, String value) {
        // A null value is skipped, so passing null to a setter does not clear text that is already
        // shown.
        if (rootView != null && value != null) {
            ((TextView) rootView.findViewById(viewId)).setText(value);
        }
    }
}
