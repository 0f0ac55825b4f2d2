/*
 * Lists, adds and deletes shipping addresses kept in the SQLite table shipping_address, and shows
 * them in a RecyclerView. onCreate loads the rows newest-first into AddressAdapter, or shows the
 * empty layout when the table has none, and opens the add form at once when the launching intent
 * carries add=true. The bottom-sheet form builds its province and city dropdowns from Session2's
 * getRegionals() and records the picked positions in provinceIndex and cityIndex, which the save
 * handler reads. Deleting by swipe or by an item's popup menu removes the row from the adapter
 * first, and deletes it from the table only when the undo Snackbar closes with pendingDeleteId
 * still set. Deleting everything, or saving while no list was built, restarts the activity so the
 * list is rebuilt from the table.
 */
package com.w38s;

import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.BaseTransientBottomBar;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.blog.model.Choice;
import com.blog.model.Session2;
import com.blog.model.ShippingAddress2;
import com.blog.model.Wallet;
import com.w38s.utils.DatabaseHelper;
import com.w38s.utils.SwipeUtils;
import com.w38s.utils.Toaster;

import id.konter.R;

import java.util.ArrayList;

public class ShippingAddressActivity extends FontActivity
{
	/**
	 * Holds the activity itself, set in onCreate, and is used by the dialogs, popups, adapters and
	 * toasts below.
	 */
	Context context;
	/**
	 * Stays null when the table was empty at onCreate, because the list is built only when rows
	 * exist; the save handler checks this to decide between appending and restarting.
	 */
	AddressAdapter adapter;
	/**
	 * Every query, insert and delete in this activity goes through this handle.
	 */
	SQLiteDatabase database;
	/**
	 * Row id whose table delete waits for its Snackbar to close; 0 means nothing is pending. It is
	 * set in onShown and cleared by undo, and one field is shared by the swipe path and the
	 * popup-menu path.
	 */
	int pendingDeleteId;
	/**
	 * Position of the picked province in the unfiltered province list, written by the province
	 * dropdown listener and read on save to get province_id and the city options.
	 */
	private int provinceIndex;
	/**
	 * Position of the picked city in the current cityItems list, read on save as an index into the
	 * chosen province's getOptions().
	 */
	private int cityIndex;
	
	/**
	 * Session2 singleton whose getRegionals() feeds the province and city dropdowns.
	 */
	Session2 repository;
	
	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
		// Plays the same fade used on entry in onCreate.
		overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
		
		setContentView(R.layout.shipping_address_activity);
		setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
		
		context = this;
		
		repository = Session2.getInstance(this);
		
		// mengambil database sqlite
		DatabaseHelper db = new DatabaseHelper(context);
		database = db.getReadableDatabase();
		
		FloatingActionButton fab = findViewById(R.id.fab);
		fab.setColorFilter(Color.WHITE);
		fab.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				
				// Rows are counted on every click, so deletes and inserts made since onCreate
				// count toward the limit.
				long entries = DatabaseUtils.queryNumEntries(database, "shipping_address");
				
				// At 50 or more rows the form does not open; the toast text has {MAX} replaced by
				// "50".
				if (entries >= 50)
				{
					Toaster.make(context, getString(R.string.shipping_address_error_max).replace("{MAX}", String.valueOf(50)), Toast.LENGTH_SHORT, Toaster.ERROR).show();
					return;
				}
				
				showAddAddressDialog();
			}
		});
		
		// cek jumlah entrian, jika kosong, maka tampilkan layout empty
		if (DatabaseUtils.queryNumEntries(database, "shipping_address") == 0)
		{
			findViewById(R.id.empty).setVisibility(View.VISIBLE);
		}
		else
		{
			// The RecyclerView, adapter and swipe helper are set up only in this branch, so with
			// an empty table adapter stays null.
			RecyclerView recyclerView = findViewById(R.id.recyclerView);
			recyclerView.setLayoutManager(new LinearLayoutManager(this));
			recyclerView.setItemAnimator(new DefaultItemAnimator());
			
			adapter = new AddressAdapter();
			recyclerView.setAdapter(adapter);
			
			setupSwipeToDelete(recyclerView);
			
			// Rows come newest-first, and addItem appends, so adapter order matches query order.
			Cursor cursor = database.rawQuery("select * from shipping_address order by id desc", null);
			int rowCount = cursor.getCount();
			cursor.moveToFirst();
			
			// The loop runs getCount() times, moving from the first row one step each pass; with
			// zero rows it would not run.
			for (int i = 0; i < rowCount; i++)
			{
				ShippingAddress2 address = new ShippingAddress2();
				// Each column index is looked up by name per row, so column order in the table
				// does not matter.
				address.setId(cursor.getInt(cursor.getColumnIndex("id")));
				address.setReceiverName(cursor.getString(cursor.getColumnIndex("name")));
				address.setPhone(cursor.getString(cursor.getColumnIndex("phone")));
				address.setProvinceId(cursor.getInt(cursor.getColumnIndex("province_id")));
				address.setProvince(cursor.getString(cursor.getColumnIndex("province")));
				address.setCityId(cursor.getInt(cursor.getColumnIndex("city_id")));
				address.setCity(cursor.getString(cursor.getColumnIndex("city")));
				address.setPostalCode(cursor.getString(cursor.getColumnIndex("postal_code")));
				address.setAddress(cursor.getString(cursor.getColumnIndex("address")));
				
				adapter.addItem(address);
				
				cursor.moveToNext();
			}
			
			cursor.close();
		}
		
		// tambah alamat baru
		if (getIntent().getBooleanExtra("add", false) == true)
		{
			// Runs after the list is built, so a save can append to the adapter when one exists.
			showAddAddressDialog();
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Both items are added in code with SHOW_AS_ACTION_NEVER, so they appear only in the
		// overflow menu.
		MenuItem action_delete_all = menu.add(R.string.delete_all);
		action_delete_all.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_NEVER);
		action_delete_all.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item)
			{
				showDeleteAllDialog();
				
				return true;
			}
			
		});
		
		MenuItem action_info = menu.add(R.string.informations);
		action_info.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_NEVER);
		action_info.setIcon(R.drawable.ic_delete_forever_white_24dp);
		action_info.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item)
			{
				showInfoDialog();
				
				return true;
			}
			
		});
		
		return super.onCreateOptionsMenu(menu);
	}
	
	/**
	 * Builds and shows the add form; save validates every field, turns the phone into digits,
	 * inserts a row and then appends it to the list or restarts the activity.
	 */
	private void showAddAddressDialog()
	{
		BottomSheetDialog dialog = new BottomSheetDialog(context);
		
		View dialogView = View.inflate(context, R.layout.shipping_address_add_dialog, null);
		final TextInputEditText nameInput = dialogView.findViewById(R.id.name);
		final TextInputEditText phoneInput = dialogView.findViewById(R.id.phoneNumber);
		final AutoCompleteTextView provinceInput = dialogView.findViewById(R.id.provinsi);
		final AutoCompleteTextView cityInput = dialogView.findViewById(R.id.kota);
		final TextInputEditText postalCodeInput = dialogView.findViewById(R.id.kodePos);
		final TextInputEditText streetNameInput = dialogView.findViewById(R.id.alamat);
		
		// provinceItems takes each entry's getCurrency() in the same order, so an index into
		// provinceItems is also an index into provinces.
		final ArrayList<Wallet> provinces = repository.getRegionals();
		
		final ArrayList<String> provinceItems = new ArrayList<>();
		for (int i = 0; i < provinces.size(); i++)
		{
			provinceItems.add(provinces.get(i).getCurrency());
		}
		
		// Filled only after a province is picked; the city listener resolves picks against this
		// same list.
		final ArrayList<String> cityItems = new ArrayList<>();
		
		provinceInput.setAdapter(new ArrayAdapter<String>(context, android.R.layout.simple_spinner_dropdown_item, provinceItems));
		provinceInput.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapter, View view, int index, long id) {
				// The previous city and postal code are cleared because they may not belong to the
				// newly picked province.
				cityInput.setText("");
				postalCodeInput.setText("");
				
				cityItems.clear();
				// The position counts in the shown (maybe filtered) list; the province is found by its name.
				index = provinceItems.indexOf(adapter.getItemAtPosition(index));
				// Stored so the save handler can read this province's getBalance() and
				// getOptions().
				Wallet object = provinces.get(index);
				provinceIndex = index;
				
				// Each option's getLabel() becomes a city entry, in option order, so cityIndex
				// also indexes getOptions().
				ArrayList<Choice> options = object.getOptions();
				
				for (int i = 0; i < options.size(); i++)
				{
					cityItems.add(options.get(i).getLabel());
				}
				
				// A fresh adapter is set because the city list changes with each province pick.
				cityInput.setAdapter(new ArrayAdapter<String>(context, android.R.layout.simple_spinner_dropdown_item, cityItems));
			}
		});
		
		cityInput.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapter, View view, int index, long id) {
				
				// As with provinces, the filtered position is mapped back by label; if two labels
				// match, indexOf returns the first.
				cityIndex = cityItems.indexOf(adapter.getItemAtPosition(index));
				postalCodeInput.setText("");
			}
		});
		
		dialogView.findViewById(R.id.saveAddress).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Every check below runs, so all failing fields show their errors at once instead
				// of stopping at the first.
				Editable recipientName = nameInput.getText();
				Editable phoneNumber = phoneInput.getText();
				String province = provinceInput.getText().toString();
				String city = cityInput.getText().toString();
				Editable postalCode = postalCodeInput.getText();
				Editable streetName = streetNameInput.getText();
				
				boolean error = false;
				
				if (recipientName == null || recipientName.length() == 0)
				{
					((TextInputLayout) nameInput.getParent().getParent()).setError(getString(R.string.error_recipient_name_empty));
					error = true;
				}
				
				if (phoneNumber == null || phoneNumber.length() == 0)
				{
					((TextInputLayout) phoneInput.getParent().getParent()).setError(getString(R.string.error_shipping_phone));
					error = true;
				}
				
				if (province.isEmpty())
				{
					((TextInputLayout) provinceInput.getParent().getParent()).setError(getString(R.string.error_shipping_province));
					error = true;
				}
				
				if (city.isEmpty())
				{
					((TextInputLayout) cityInput.getParent().getParent()).setError(getString(R.string.error_shipping_city));
					error = true;
				}
				
				// Exactly five characters are required, so "1234" and "123456" are both rejected.
				if (postalCode == null || postalCode.length() != 5)
				{
					((TextInputLayout) postalCodeInput.getParent().getParent()).setError(getString(R.string.error_postal_code_length));
					error = true;
				}
				
				if (streetName == null || streetName.length() == 0)
				{
					((TextInputLayout) streetNameInput.getParent().getParent()).setError(getString(R.string.error_shipping_address));
					error = true;
				}
				
				// Nothing is written unless every check above passed.
				if (error == false)
				{
					// Keeps only digits and dots, then swaps a leading "628" for "08": "+62
					// 812-34" becomes "6281234", then "081234".
					String formattedPhoneNumber = phoneNumber.toString().replaceAll("[^\\d.]", "");
					
					if (formattedPhoneNumber.length() >= 3 && formattedPhoneNumber.substring(0, 3).equals("628")) {
						formattedPhoneNumber = "08" + formattedPhoneNumber.substring(3);
					}
					
					ContentValues values = new ContentValues();
					values.put("name", recipientName.toString());
					values.put("phone", formattedPhoneNumber);
					// The ids come from the indices stored by the dropdown listeners, while the
					// province and city columns store the text in the inputs.
					values.put("province_id", provinces.get(provinceIndex).getBalance());
					values.put("province", province);
					values.put("city_id", provinces.get(provinceIndex).getOptions().get(cityIndex).getId());
					values.put("city", city);
					values.put("postal_code", postalCode.toString());
					values.put("address", streetName.toString());
					
					// SQLiteDatabase.insert returns the new row id, or -1 if the insert fails;
					// that value becomes the item's id below.
					long entryId = database.insert("shipping_address", null, values);
					
					Toaster.make(context, getString(R.string.shipping_address_added), Toast.LENGTH_SHORT, Toaster.SUCCESS).show();
					
					// tambahkan item jika adapter bukan null
					if (adapter != null)
					{
						ShippingAddress2 address = new ShippingAddress2();
						address.setId((int) entryId);
						address.setReceiverName(values.getAsString("name"));
						address.setPhone(values.getAsString("phone"));
						// Values are read back from ContentValues so the list item holds exactly
						// what was written.
						address.setProvinceId(values.getAsInteger("province_id"));
						address.setProvince(values.getAsString("province"));
						address.setCityId(values.getAsInteger("city_id"));
						address.setCity(values.getAsString("city"));
						address.setPostalCode(values.getAsString("postal_code"));
						address.setAddress(values.getAsString("address"));
						
						adapter.addItem(address);
					}
					else
					{
						// With no adapter the list was never built, so the activity restarts to
						// build it, with add=false so the form does not reopen.
						startActivity(getIntent().putExtra("add", false));
						finish();
					}
				}
			}
		});
		
		dialog.setContentView(dialogView);
		
		// Sizing and the close button are set once the sheet is shown.
		dialog.setOnShowListener(new DialogInterface.OnShowListener() {
			@Override
			public void onShow(final DialogInterface dialogInterface) {
				
				BottomSheetDialog dialog = (BottomSheetDialog) dialogInterface;
				FrameLayout bottomSheet = dialog.findViewById(R.id.design_bottom_sheet);
				if (bottomSheet != null) {
					
					BottomSheetBehavior behavior = BottomSheetBehavior.from(bottomSheet);
					// Peek height is set to the form's measured height so the whole form is
					// visible without dragging the sheet up.
					behavior.setPeekHeight(dialogView.getHeight());
				}
				dialogView.findViewById(R.id.close).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						dialogInterface.dismiss();
					}
				});
			}
		});
		
		dialog.show();
	}
	
	private void showDeleteAllDialog()
	{
		// Asks for confirmation before emptying the whole table.
		new MaterialAlertDialogBuilder(context).setTitle(R.string.delete_all).setMessage(getString(R.string.confirm_message_1)).setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				// hapus seluruh data alamat pengiriman
				database.delete("shipping_address", null, null);
				
				Toaster.make(context, getString(R.string.shipping_address_deleted), Toast.LENGTH_SHORT, Toaster.SUCCESS).show();
				
				// mulai ulang layar
				startActivity(getIntent());
				// finish follows the restart so only the new copy of this screen remains.
				finish();
			}
			
		}).setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
			}
			
		}).show();
	}
	
	/**
	 * Shows the shipping_address_info text with a single close button.
	 */
	private void showInfoDialog()
	{
		new MaterialAlertDialogBuilder(context).setTitle(R.string.informations).setMessage(getString(R.string.shipping_address_info)).setPositiveButton(R.string.close, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
			}
			
		}).show();
	}
	
	/**
	 * Attaches swipe-to-delete with undo to the list; the row leaves the adapter at once and
	 * leaves the table only when the Snackbar closes without undo.
	 */
	private void setupSwipeToDelete(RecyclerView recyclerView)
	{
		// Drag directions are 0, so items cannot be moved; swipes in either direction delete.
		ItemTouchHelper.Callback swipeToDeleteCallback = new ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT) {
			@Override
			public void onChildDraw(android.graphics.Canvas canvas, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {
				
				// Paints the danger colour and delete icon behind the item before the default
				// drawing moves it.
				SwipeUtils.SwipeActionDrawer swipeUtils = new SwipeUtils.SwipeActionDrawer(context, canvas, recyclerView, viewHolder,
						dX, dY, actionState, isCurrentlyActive);
				
				swipeUtils.addBackgroundColor(ContextCompat.getColor(context, R.color.danger));
				swipeUtils.addActionIcon(R.drawable.ic_delete_forever_white_24dp);
				swipeUtils.create().decorate();
				
				super.onChildDraw(canvas, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
			}
			
			@Override
			public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
				// Reordering is not supported.
				return false;
			}
			
			@Override
			public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
				
				// Position and item are kept before removal so undo can put the same item back in
				// the same place.
				final int position = viewHolder.getAdapterPosition();
				final ShippingAddress2 item = adapter.getItem(position);
				adapter.removeItem(position);
				
				Snackbar snackbar = Snackbar.make(viewHolder.itemView, R.string.shipping_address_deleted, Snackbar.LENGTH_LONG);
				snackbar.setAction(R.string.cancel, new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						
						// Clearing the id makes the dismiss callback skip the table delete, since
						// tapping the action also dismisses the Snackbar.
						pendingDeleteId = 0;
						adapter.insertItem(position, item);
					}
				});
				// onShown arms the delete and onDismissed carries it out, so the row stays in the
				// table while undo is still offered.
				snackbar.addCallback(new BaseTransientBottomBar.BaseCallback<Snackbar>() {
					@Override
					public void onDismissed(Snackbar transientBottomBar, int event) {
						super.onDismissed(transientBottomBar, event);
						
						if (pendingDeleteId != 0){
							
							database.delete("shipping_address", "id=" + pendingDeleteId, null);
							
							// After the last row is deleted the empty layout is shown.
							if (DatabaseUtils.queryNumEntries(database, "shipping_address") == 0)
							{
								findViewById(R.id.empty).setVisibility(View.VISIBLE);
							}
						}
					}
					
					@Override
					public void onShown(Snackbar transientBottomBar) {
						super.onShown(transientBottomBar);
						
						pendingDeleteId = item.getId();
					}
					
				});
				
				// Yellow makes the cancel action stand out from the message.
				snackbar.setActionTextColor(Color.YELLOW);
				snackbar.show();
			}
		};
		
		// The callback only takes effect once the helper is attached to this RecyclerView.
		ItemTouchHelper helper = new ItemTouchHelper(swipeToDeleteCallback);
		helper.attachToRecyclerView(recyclerView);
	}
	
	/**
	 * Holds the addresses shown in the list in memory; the table is changed by the activity, not
	 * by this adapter.
	 */
	class AddressAdapter extends RecyclerView.Adapter<AddressAdapter.AddressViewHolder>
	{
		ArrayList<ShippingAddress2> items = new ArrayList<>();
		
		@Override
		public AddressViewHolder onCreateViewHolder(ViewGroup parent, int type)
		{
			return new AddressViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.shipping_address_list2, parent, false));
		}

		@Override
		public void onBindViewHolder(AddressViewHolder holder, int position)
		{
			ShippingAddress2 entry = this.items.get(position);
			holder.receiverText.setText(entry.getReceiverName());
			holder.phoneText.setText(entry.getPhone());
			
			// Joins parts as "street, city, province 12345".
			String address = entry.getAddress() + ", " + entry.getCity() + ", " + entry.getProvince() + " " + entry.getPostalCode();
			
			holder.addressText.setText(address);
			// A new listener per bind captures the position at bind time, so rebinding refreshes
			// it.
			holder.deleteButton.setOnClickListener(new MenuClickListener(this, position, holder, entry));
		}

		@Override
		public int getItemCount()
		{
			return this.items.size();
		}
		
		public ShippingAddress2 getItem(int position)
		{
			return this.items.get(position);
		}
		
		/**
		 * Used by undo to put an item back where it was removed.
		 */
		public void insertItem(int position, ShippingAddress2 item)
		{
			this.items.add(position, item);
			notifyItemInserted(position);
		}
		
		public void addItem(ShippingAddress2 item)
		{
			this.items.add(item);
			// The item is appended at the end, so its index is one less than getItemCount() taken
			// after the add.
			notifyItemInserted(getItemCount() - 1);
		}
		
		/**
		 * Rows from position onward are rebound after removal, which gives each one a listener
		 * holding its new index.
		 */
		public void removeItem(int position)
		{
			this.items.remove(position);
			notifyItemRemoved(position);
			notifyItemRangeChanged(position, items.size());
		}
		
		/**
		 * Caches the four views of one shipping_address_list2 row so binding does not look them up
		 * again.
		 */
		class AddressViewHolder extends RecyclerView.ViewHolder
		{
			private TextView receiverText;
			private TextView phoneText;
			private TextView addressText;
			private ImageButton deleteButton;
			
			AddressViewHolder(View itemView)
			{
				super(itemView);
				
				receiverText = itemView.findViewById(R.id.shippingReceiver);
				phoneText = itemView.findViewById(R.id.shippingPhone);
				addressText = itemView.findViewById(R.id.shippingAddress);
				// This button opens the popup menu holding the delete action.
				deleteButton = itemView.findViewById(R.id.button);
			}
			
		}

		/**
		 * Per-row click handler that keeps the adapter, bind-time position, holder and entry for
		 * the delete and undo steps.
		 */
		class MenuClickListener implements View.OnClickListener
		{
			final AddressAdapter adapter;
			final int position;
			final AddressViewHolder holder;
			final ShippingAddress2 item;

			MenuClickListener(AddressAdapter adapter, int position, AddressViewHolder holder, ShippingAddress2 item)
			{
				this.adapter = adapter;
				this.position = position;
				this.holder = holder;
				this.item = item;
			}
			
			@Override
			public void onClick(View v) {
				
				// The popup holds a single delete entry.
				PopupMenu pm = new PopupMenu(context, v);
				pm.getMenu().add(R.string.delete).setOnMenuItemClickListener(new DeleteMenuItemListener(this));
				pm.show();
			}

			/**
			 * Deletes through the popup menu with the same undo flow as a swipe.
			 */
			class DeleteMenuItemListener implements MenuItem.OnMenuItemClickListener
			{
				final MenuClickListener menuClick;

				DeleteMenuItemListener(MenuClickListener menuClick)
				{
					this.menuClick = menuClick;
				}
				
				@Override
				public boolean onMenuItemClick(MenuItem item)
				{
					// Removed from the list at once; the table row waits for the Snackbar to
					// close.
					menuClick.adapter.removeItem(menuClick.position);
					
					Snackbar s = Snackbar.make(menuClick.holder.itemView, R.string.shipping_address_deleted, Snackbar.LENGTH_LONG);
					// The undo listener and dismiss callback both reach the row's data through
					// this listener.
					s.setAction(R.string.cancel, new UndoClickListener(this));
					s.addCallback(new DeleteSnackbarCallback(this));
					s.setActionTextColor(Color.YELLOW);
					s.show();
					
					return true;
				}

				/**
				 * Puts the deleted row back and cancels the pending table delete.
				 */
				class UndoClickListener implements View.OnClickListener
				{
					final DeleteMenuItemListener deleteListener;

					UndoClickListener(DeleteMenuItemListener deleteListener)
					{
						this.deleteListener = deleteListener;
					}
					
					@Override
					public void onClick(View view)
					{
						// With the id cleared, the dismiss callback that follows does not delete
						// the row.
						pendingDeleteId = 0;
						
						MenuClickListener menuClick = deleteListener.menuClick;
						
						// Reinserts into the activity's adapter at the position captured when the
						// row was bound.
						ShippingAddressActivity.this.adapter.insertItem(menuClick.position, menuClick.item);
					}
					
				}
				
				/**
				 * Arms the table delete when the Snackbar appears and carries it out when it
				 * closes, unless undo cleared it.
				 */
				class DeleteSnackbarCallback extends BaseTransientBottomBar.BaseCallback<Snackbar>
				{
					final DeleteMenuItemListener deleteListener;

					DeleteSnackbarCallback(DeleteMenuItemListener deleteListener)
					{
						this.deleteListener = deleteListener;
					}
					
					@Override
					public void onShown(Snackbar transientBottomBar)
					{
						super.onShown(transientBottomBar);
						
						MenuClickListener menuClick = deleteListener.menuClick;
						
						// Set only once the Snackbar is visible, so undo can clear it before
						// dismissal.
						pendingDeleteId = menuClick.item.getId();
					}
					
					@Override
					public void onDismissed(Snackbar transientBottomBar, int event)
					{
						super.onDismissed(transientBottomBar, event);
						
						if (pendingDeleteId != 0){
							
							// The id is an int joined into the where clause, matching a single
							// row.
							database.delete("shipping_address", "id=" + pendingDeleteId, null);
							
							if (DatabaseUtils.queryNumEntries(database, "shipping_address") == 0)
							{
								// Shows the empty layout once the last row is gone from the table.
								findViewById(R.id.empty).setVisibility(View.VISIBLE);
							}
						}
					}
					
				}
				
			}

		}

	}

}
