/*
 * Shows the signed-in user's transactions in five status tabs, filtered by a search form in a
 * bottom sheet. onCreate sends the user to login when the session lacks a token or user id;
 * otherwise it builds one SearchFilter from the intent extras and passes that same instance to
 * every tab's fragment. The search sheet edits the shared filter through text watchers and a
 * dropdown listener. Applying or resetting writes the values back into this activity's own intent
 * as extras and restarts it, so onCreate is where an applied filter takes effect.
 */
package com.w38s;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.CalendarView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.tabs.TabLayout;
import com.google.android.material.textfield.TextInputEditText;
import com.w38s.f.TransactionsFragment;
import com.blog.model.Location2;
import com.blog.model.SearchFilter;
import com.blog.model.Session2;
import com.w38s.utils.MenuNavigator;
import com.w38s.utils.Toaster;

import id.konter.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

public class TransactionsActivity extends FontActivity {
	Context context;
	Session2 session;
	String animation;
	ArrayList<Location2> transactions;
	SearchFilter filter;

	/**
	 * Plays the reverse of the entry transition: an activity opened with "right" leaves with the
	 * left-hand animations, and the other way round.
	 */
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		if (animation.equals("right"))
			overridePendingTransition(R.anim.trans_left_in, R.anim.trans_left_out);
		else if (animation.equals("left"))
			overridePendingTransition(R.anim.trans_right_in, R.anim.trans_right_out);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.transactions_activity);
		context = TransactionsActivity.this;
		session = Session2.getInstance(this);
		// Both a token and a user id are needed; otherwise the activity closes and login opens,
		// and none of the fields below are set.
		if (session.getToken().isEmpty() || session.getUserId().isEmpty()) {
			finish();
			startActivity(new Intent(this,LoginActivity.class));
		} else {
			animation = getIntent().getStringExtra("animation");
			// A missing extra becomes "none", and restarts put "", so neither case matches a
			// branch below and neither plays a custom transition.
			if (animation == null)
				animation = "none";
			if (animation.equals("right"))
				overridePendingTransition(R.anim.trans_right_in, R.anim.trans_right_out);
			else if (animation.equals("left"))
				overridePendingTransition(R.anim.trans_left_in, R.anim.trans_left_out);

			Toolbar toolbar = findViewById(R.id.toolbar);
			setupToolbar(toolbar);
			// These entries feed the product dropdown in the search sheet: getCountry gives the
			// shown text and getCity the filter key.
			transactions = session.getCategories();
			// The filter is rebuilt from extras on every creation; the search sheet's apply and
			// reset buttons restart the activity with these same extra names.
			filter = new SearchFilter();
			filter.setKey(getIntent().getStringExtra("s_key"));
			filter.setName(getIntent().getStringExtra("s_name"));
			filter.setSid(getIntent().getStringExtra("s_sid"));
			filter.setFromDate(getIntent().getStringExtra("s_from_date"));
			filter.setToDate(getIntent().getStringExtra("s_to_date"));

			BottomNavigationView navigation = findViewById(R.id.navigation_bottom);
			Menu menu = navigation.getMenu();
			menu.findItem(R.id.navb_transaksi).setChecked(true);
			// applyBoldTitle is applied to every top-level item and to each item of any submenu.
			for (int i = 0; i < menu.size(); i++) {
				MenuItem menuItem = menu.getItem(i);
				SubMenu subMenu = menuItem.getSubMenu();
				if ( subMenu != null && subMenu.size() > 0 )
					for (int j=0; j<subMenu.size(); j++)
						applyBoldTitle(subMenu.getItem(j));
				applyBoldTitle(menuItem);
			}

			ViewPager viewPager = findViewById(R.id.pager);
			TabLayout tabLayout = findViewById(R.id.tabs);

			// All five pages share the filter and differ only by status code; tabs appear in the
			// order they are added here.
			TransactionsPagerAdapter adapter = new TransactionsPagerAdapter(getSupportFragmentManager());
			adapter.addFragment(new TransactionsFragment("all", filter), getString(R.string.all));
			adapter.addFragment(new TransactionsFragment("ok", filter), getString(R.string.status_ok));
			adapter.addFragment(new TransactionsFragment("ip", filter), getString(R.string.status_ip));
			adapter.addFragment(new TransactionsFragment("wp", filter), getString(R.string.status_wp));
			adapter.addFragment(new TransactionsFragment("cl", filter), getString(R.string.status_cl));

			viewPager.setAdapter(adapter);
			tabLayout.setupWithViewPager(viewPager);

			// Make the tab titles bold
			ViewGroup vg = (ViewGroup)tabLayout.getChildAt(0);

			// The tab strip holds one view per tab, and only the TextView children of each tab are
			// made bold, so this relies on TabLayout's internal view nesting.
			int tabsCount = vg.getChildCount();
			for ( int j = 0; j < tabsCount; j++ ) {
				ViewGroup vgTab = (ViewGroup)vg.getChildAt(j);
				int tabChildsCount = vgTab.getChildCount();
				for ( int i = 0; i < tabChildsCount; i++ ) {
					View tabViewChild = vgTab.getChildAt(i);
					if ( tabViewChild instanceof TextView ) {
						((TextView)tabViewChild).setTypeface(getBoldTypeface(), Typeface.BOLD);
					}
				}
			}
		}
	}

	/**
	 * Parses a "dd-MM-yyyy" string in the current locale and returns 0 when parsing fails, for
	 * example on an empty string. Callers read 0 as "no usable date".
	 */
	private long parseDateMillis(String date) {
		Locale locale = getResources().getConfiguration().locale;
		SimpleDateFormat formatter = new SimpleDateFormat("dd-MM-yyyy", locale);
		try {
			return formatter.parse(date).getTime();
		} catch (ParseException ignored) {
		}
		return 0L;
	}

	/**
	 * Opens a calendar dialog for one date field of the search sheet. The label decides the role:
	 * a label equal to the from_date string gives the start-date behaviour, and any other label is
	 * treated as the end date.
	 */
	class DatePickerClickListener implements View.OnClickListener {
		TextInputEditText input;
		String label;
		DatePickerClickListener(TextInputEditText _input, String _label) {
			input = _input;
			label = _label;
		}
		@Override
		public void onClick(View v) {
			CalendarView calendar = new CalendarView(context);
			// Days after today can't be selected.
			calendar.setMaxDate(Calendar.getInstance().getTimeInMillis());
			long date;
			if ( label.equals(getResources().getString(R.string.from_date)) ) {
				if (!filter.getFromDate().isEmpty()) {
					date = parseDateMillis(filter.getFromDate());
					if ( date != 0 ) calendar.setDate(date);
				}
			} else {
				// For the end date, the start date becomes the minimum so the range can't be
				// reversed. An empty or unparsable start date parses to 0, and then no minimum is
				// set.
				date = parseDateMillis(filter.getFromDate());
				if ( date != 0 ) calendar.setMinDate(date);
				if (!filter.getToDate().isEmpty()) {
					date = parseDateMillis(filter.getToDate());
					if ( date != 0 ) calendar.setDate(date);
				}
			}
			// Cleared once the calendar has the earlier date, so closing the dialog without a pick
			// leaves the field empty. Through the watcher, the filter date is cleared too.
			input.setText("");
			final Dialog dialog = new MaterialAlertDialogBuilder(context)
					.setTitle(label)
					.setView(calendar)
					.create();
			// Picking a day writes the date into the field and closes the dialog; the field's
			// watcher then copies the text into the filter.
			dialog.setOnShowListener(new DialogInterface.OnShowListener() {
				@Override
				public void onShow(final DialogInterface dialogInterface) {
					calendar.setOnDateChangeListener(new CalendarView.OnDateChangeListener() {
						@Override
						public void onSelectedDayChange(CalendarView view, int year, int month, int day) {
							String dayStr = String.valueOf(day);
							// CalendarView months are zero-based, hence the +1. Day 7 in month
							// index 0 becomes "07-01-" plus the year, the same pattern that
							// parseDateMillis reads.
							String monthStr = String.valueOf(month + 1);
							String yearStr = String.valueOf(year);
							if (dayStr.length() == 1) dayStr = "0" + dayStr;
							if (monthStr.length() == 1) monthStr = "0" + monthStr;
							String dateStr = dayStr + "-" + monthStr + "-" + yearStr;
							input.setText(dateStr);
							dialogInterface.dismiss();
						}
					});
				}
			});
			dialog.show();
		}
	}

	/**
	 * Builds the search bottom sheet; all field wiring waits for onShow, when the inflated views
	 * are attached to the shown dialog.
	 */
	private void showSearchDialog() {
		final View searchView = View.inflate(context, R.layout.transactions_search_dialog, null);
		final BottomSheetDialog dialog = new BottomSheetDialog(context);
		dialog.setContentView(searchView);
		dialog.setOnShowListener(new DialogInterface.OnShowListener() {
			@Override
			public void onShow(DialogInterface dialogInterface) {
				BottomSheetDialog d = (BottomSheetDialog) dialogInterface;
				FrameLayout bottomSheet = d.findViewById(R.id.design_bottom_sheet);
				if (bottomSheet != null) {
					BottomSheetBehavior bottomSheetBehavior = BottomSheetBehavior.from(bottomSheet);
					// Using the content height as the peek height lets the sheet open with the
					// whole form visible instead of partly collapsed.
					bottomSheetBehavior.setPeekHeight(searchView.getHeight());
				}
				final AutoCompleteTextView sProduk = searchView.findViewById(R.id.sProduk);
				final TextInputEditText sNomor = searchView.findViewById(R.id.sNomor);
				final TextInputEditText sDate1 = searchView.findViewById(R.id.sDate1);
				final TextInputEditText sDate2 = searchView.findViewById(R.id.sDate2);
				// The fields are filled before the watchers are added at the end of onShow, so
				// these setText calls don't feed back into the filter.
				sProduk.setText(filter.getName());
				sNomor.setText(filter.getSid());
				sDate1.setText(filter.getFromDate());
				sDate2.setText(filter.getToDate());
				// Entry 0 is the "all" label, and entry i+1 shows transactions.get(i); with 3
				// entries the array has 4 slots.
				if ( transactions.size() != 0 ) {
					String[] dropDownItems = new String[transactions.size()+1];
					dropDownItems[0] = getString(R.string.__all__);
					for (int i = 0; i< transactions.size(); i++)
						dropDownItems[i+1] = transactions.get(i).getCountry();
					ArrayAdapter<String> dropDownAdapter = new ArrayAdapter<String>(context,
							android.R.layout.simple_spinner_dropdown_item, dropDownItems);
					sProduk.setAdapter(dropDownAdapter);
					sProduk.setOnItemClickListener(new AdapterView.OnItemClickListener() {
						@Override
						public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
							// The position counts in the shown (maybe filtered) list; the entry is found by its name.
							position = Arrays.asList(dropDownItems).indexOf(parent.getItemAtPosition(position));
							// Picking "all" clears the key; any other entry maps back by one, so
							// dropDownItems[2] gives the key of transactions.get(1). With
							// duplicate names, indexOf finds the first one, so the first entry's
							// key is used. The shown name reaches the filter separately through
							// the s_name watcher.
							if (position == 0) {
								filter.setKey("");
							} else {
								filter.setKey(transactions.get(position-1).getCity());
							}
						}
					});
				} else {
					// Nothing to pick from: hide the whole product field row
					((LinearLayout)sProduk.getParent().getParent().getParent()).setVisibility(View.GONE);
				}
				// The label string passed here selects the start or end behaviour inside
				// DatePickerClickListener.
				sDate1.setOnClickListener(new DatePickerClickListener(sDate1, getResources().getString(R.string.from_date)));
				sDate2.setOnClickListener(new DatePickerClickListener(sDate2, getResources().getString(R.string.to_date)));
				searchView.findViewById(R.id.sClose).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						dialog.dismiss();
					}
				});
				// Apply: stores the current filter as extras on this activity's own intent and
				// restarts it, so the new instance rebuilds the filter in onCreate.
				searchView.findViewById(R.id.sButton1).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						dialog.dismiss();
						Intent intent = getIntent();
						intent.putExtra("animation", "");
						intent.putExtra("s_key", filter.getKey());
						intent.putExtra("s_name", filter.getName());
						intent.putExtra("s_sid", filter.getSid());
						intent.putExtra("s_from_date", filter.getFromDate());
						intent.putExtra("s_to_date", filter.getToDate());
						startActivity(intent);
						finish();
					}
				});
				// Reset: the same restart, but with every filter extra set to "" so the new
				// instance starts unfiltered.
				searchView.findViewById(R.id.sButton2).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						dialog.dismiss();
						Intent intent = getIntent();
						intent.putExtra("animation", "");
						intent.putExtra("s_key", "");
						intent.putExtra("s_name", "");
						intent.putExtra("s_sid", "");
						intent.putExtra("s_from_date", "");
						intent.putExtra("s_to_date", "");
						startActivity(intent);
						finish();
					}
				});
				sProduk.addTextChangedListener(new SearchFilterWatcher("s_name"));
				sNomor.addTextChangedListener(new SearchFilterWatcher("s_sid"));
				sDate1.addTextChangedListener(new SearchFilterWatcher("s_from_date"));
				sDate2.addTextChangedListener(new SearchFilterWatcher("s_to_date"));
			}
		});
		dialog.show();
	}

	/**
	 * The transactions item is this screen, so it does nothing; every other item is handed to
	 * MenuNavigator.
	 */
	public void menuClickListener(MenuItem item) {
		int id = item.getItemId();
		switch(id) {
			case R.id.navb_transaksi: break;
			default:
				MenuNavigator.navigate(context, item);
		}
	}

	/**
	 * Adds a search action whose badge is hidden only when name, sid and both dates are all empty;
	 * the key isn't checked. Tapping the action opens the search sheet.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuItem searchMenuItem = menu.add(R.string.search);
		searchMenuItem.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_ALWAYS);
		View actionView = View.inflate(context, R.layout.search_menu_item, null);
		if (filter.getName().isEmpty() && filter.getSid().isEmpty() &&
				filter.getFromDate().isEmpty() && filter.getToDate().isEmpty()) {
			actionView.findViewById(R.id.badge).setVisibility(View.GONE);
		}
		searchMenuItem.setActionView(actionView);
		actionView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				showSearchDialog();
			}
		});
		// The image toggle appears only when the session enables it; its text and action follow
		// the current setting. Clicking flips the setting and restarts with the same intent, so
		// the s_ filter extras carry over.
		if (session.isImageToggleEnabled()) {
			MenuItem imageMenuItem;
			if (session.isShowImage()) {
				imageMenuItem = menu.add(getString(R.string.hide_images));
				imageMenuItem.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_NEVER);
				imageMenuItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
					@Override
					public boolean onMenuItemClick(MenuItem menuItem) {
						session.setShowImage(false);
						Toaster.make(context, getString(R.string.image_hidden), Toast.LENGTH_SHORT, Toaster.INFO).show();
						Intent intent = getIntent();
						intent.putExtra("animation", "");
						startActivity(intent);
						finish();
						return true;
					}
				});
			} else {
				imageMenuItem = menu.add(getString(R.string.show_images));
				imageMenuItem.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_NEVER);
				imageMenuItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
					@Override
					public boolean onMenuItemClick(MenuItem menuItem) {
						session.setShowImage(true);
						Toaster.make(context, getString(R.string.image_showing), Toast.LENGTH_SHORT, Toaster.INFO).show();
						Intent intent = getIntent();
						intent.putExtra("animation", "");
						startActivity(intent);
						finish();
						return true;
					}
				});
			}
		}
		return true;
	}

	/**
	 * Keeps fragments and titles in two parallel lists that share an index. All pages are added
	 * before the adapter is set on the pager, and notifyDataSetChanged is never called. With
	 * BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT, only the visible page reaches the resumed state.
	 */
	static class TransactionsPagerAdapter extends FragmentPagerAdapter {
		private final List<Fragment> fragments = new ArrayList<>();
		private final List<String> titles = new ArrayList<>();
		TransactionsPagerAdapter(FragmentManager fm) {
			super(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
		}
		@Override
		public int getCount() {
			return fragments.size();
		}
		@Override public CharSequence getPageTitle(int position) {
			return titles.get(position);
		}
		void addFragment(Fragment fragment, String title) {
			fragments.add(fragment);
			titles.add(title);
		}
		@Override
		public Fragment getItem(int position) {
			return fragments.get(position);
		}
	}

	/**
	 * Copies a field's text into the filter field named by keyword; an unknown keyword changes
	 * nothing.
	 */
	class SearchFilterWatcher implements TextWatcher {
		String keyword;
		SearchFilterWatcher(String _keyword) {
			keyword = _keyword;
		}
		@Override
		public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
		}
		@Override
		public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
		}
		@Override
		public void afterTextChanged(Editable editable) {
			switch (keyword) {
				case "s_name":
					// Choosing the "all" dropdown label means no product filter, so the name is
					// stored as "".
					if ( editable.toString().equals(getResources().getString(R.string.__all__)) ) {
						filter.setName("");
					} else {
						filter.setName(editable.toString());
					}
					break;
				case "s_sid":
					filter.setSid(editable.toString());
					break;
				case "s_from_date":
					filter.setFromDate(editable.toString());
					break;
				case "s_to_date":
					filter.setToDate(editable.toString());
					break;
			}
		}
	}

}
