/*
 * Shows one level of a category tree, built from the intent's categories list and title, and
 * drills down on click. A category with subcategories reopens this same activity with them, a leaf
 * with an empty link opens the order screen, and any other leaf opens its link through the
 * session. The circle-icon setting is passed down to each level, and each deeper level is opened
 * with the left slide animation.
 */
package com.w38s;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.w38s.adapters.CategoryAdapter;
import com.blog.model.Category;
import com.blog.model.Session2;

import id.konter.R;

import java.util.ArrayList;

public class SubcategoryActivity extends FontActivity {
	boolean circleIcon;
	Context context;
	String animation;
	Session2 session;
	ArrayList<Category> categories;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Both the title and the categories extras are needed; if either is missing, back
		// navigation is triggered.
		if (getIntent().getStringExtra("title") == null || getIntent().getSerializableExtra("categories") == null) {
			onBackPressed();
		}
		context = this;
		session = Session2.getInstance(this);
		// The serializable extra is cast unchecked to the list the adapter shows and the click
		// handler indexes.
		categories = (ArrayList) getIntent().getSerializableExtra("categories");
		// Circle icons are used unless the caller passes false.
		circleIcon = getIntent().getBooleanExtra("circle_icon", true);
		animation = getIntent().getStringExtra("animation");
		// A missing animation counts as none; only left, which drill-down passes, plays the slide
		// transition.
		if (animation == null) animation = "none";
		if (animation.equals("left")) {
			overridePendingTransition(R.anim.trans_left_in, R.anim.trans_left_out);
		}
		setContentView(R.layout.subcategory_activity);
		Toolbar toolbar = findViewById(R.id.toolbar);
		toolbar.setTitle(getIntent().getStringExtra("title"));
		toolbar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
		setSupportActionBar(toolbar);
		if (getSupportActionBar() != null) {
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			toolbar.setNavigationOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					onBackPressed();
				}
			});
		}
		RecyclerView recyclerView = findViewById(R.id.recyclerView);
		CategoryAdapter adapter = new CategoryAdapter(categories, 0, circleIcon, true);
		recyclerView.setLayoutManager(new LinearLayoutManager(context));
		recyclerView.setItemAnimator(new DefaultItemAnimator());
		recyclerView.setAdapter(adapter);
		adapter.setClickListener(new CategoryAdapter.CategoryClickListener() {

			@Override
			public void onShowAllClick(int position) {
			}

			@Override
			public void onItemClick(int position) {
				Category category = categories.get(position);
				// A null or empty subcategory list marks the category as a leaf.
				if (category.getSubCategories() != null && category.getSubCategories().size() > 0) {
					Intent intent = new Intent(context, SubcategoryActivity.class);
					// The category title becomes the title of the next level.
					intent.putExtra("title", category.getTitle());
					intent.putExtra("categories", category.getSubCategories());
					intent.putExtra("circle_icon", circleIcon);
					intent.putExtra("animation", "left");
					startActivity(intent);
				} else {
					// An empty link means an order category; otherwise the link is opened.
					if (category.getLink().isEmpty()) {
						Intent intent = new Intent(context, OrderActivity.class);
						// an id of the form "key/providerId" also selects the provider
						boolean hasProvider = category.getId().contains("/");
						String id = category.getId();
						if (hasProvider) {
							// Example: id abc/7 gives key abc and provider_id 7. Only the first
							// two parts are used, and a non-numeric second part makes parseInt
							// throw.
							String[] parts = id.split("/");
							String key = parts[0];
							int providerId = Integer.parseInt(parts[1]);
							intent.putExtra("key", key);
							intent.putExtra("provider_id", providerId);
						} else {
							intent.putExtra("key", id);
						}
						context.startActivity(intent);
					} else {
						// The category link is first turned into a full URL by the session, then
						// opened.
						session.openUrl(session.getFullUrl(category.getLink()));
					}
				}
			}
		});
	}
}
