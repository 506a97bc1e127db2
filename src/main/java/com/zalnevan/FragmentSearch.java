/*
 * Runs a search screen with two tabs, users and hashtags, switched by isHashtag. While no query is
 * typed, each tab shows history loaded from DatabaseHandler. Typing hides both lists and shows a
 * prompt row. Tapping that row, or pressing the keyboard's search key, runs a remote fetch through
 * FetchDataAsync for the active tab and swaps in a new adapter holding the results. Tapping a
 * result saves it to history and opens a detail activity. The shared fields query and isHashtag
 * decide which list is shown and whether late history loads may still overwrite it.
 */
package com.zalnevan;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.meldeto.HashTagModel;
import com.meldeto.MyHashtagListSearchAdapter;
import com.meldeto.MyUserSearchAdapter;
import com.meldeto.UserModel;
import com.dalnera.data.DatabaseHandler;
import com.dalnera.data.FetchDataAsync;
import com.dalnera.data.Utils;
import com.video2ddl.video.download.R;

import java.util.ArrayList;
import java.util.HashMap;

import photo.video.instasavedownloader.DetailedInformationAcitivity;
import photo.video.instasavedownloader.HashTagImagesAvtivity;
import photo.video.instasavedownloader.MainActivity;

public class FragmentSearch extends Fragment implements View.OnClickListener,
		TextWatcher, AdapterView.OnItemClickListener {

	ListView lvListUser, lvHashTag, lvUsers;
	/**
	 * Holds the list the users ListView currently shows; history loads and searches replace the
	 * reference, so each replacement also needs a new userAdapter built on it.
	 */
	ArrayList<UserModel> listUsers = new ArrayList<UserModel>();
	ArrayList<HashTagModel> listHashes = new ArrayList<HashTagModel>();
	Button btnUser, btnHashtag;
	EditText etSearch;

	ImageButton btnClose;
	MyUserSearchAdapter userAdapter;
	MyHashtagListSearchAdapter hashAdapter;
	FrameLayout flUserName;
	TextView tvUserName;
	ImageView ivProcess;
	/**
	 * Cached root view; once set, later onCreateView calls return it as is, so widgets, adapters
	 * and list contents survive the view being recreated.
	 */
	View v;
	HashMap<String, String> userInfo;
	/**
	 * False (the default) selects the users tab, true the hashtags tab.
	 */
	boolean isHashtag;
	/**
	 * Null before any typing, "" after the text is cleared, otherwise the typed text. Checks test
	 * both null and length.
	 */
	String query;
	DatabaseHandler db;

	FetchDataAsync fetchTask;
	/**
	 * Set in onCreate to the most recently created instance.
	 */
	public static FragmentSearch fragSearch;

	@Override
	public void onResume() {
		// MainActivity.act or its menu items may be missing; any exception is swallowed so
		// super.onResume still runs.
		try {
			if (MainActivity.act != null) {
				MainActivity.act.setActionbarTitle("Search");
				if (MainActivity.act.menu != null) {
					MainActivity.act.menu.findItem(R.id.action_refresh)
							.setVisible(false);
					MainActivity.act.menu.findItem(R.id.action_clear_history)
							.setVisible(true);
				}

				MainActivity.act.setDownloadBtnVisibility(View.GONE);
			}
		} catch (Exception e) {
		}
		super.onResume();
	}

	@Override
	public void onStop() {
		// Reverses what onResume set; this path has no null checks, so a missing activity or menu
		// ends in the empty catch.
		try {
			MainActivity.act.menu.findItem(R.id.action_refresh).setVisible(
					true);
			MainActivity.act.menu.findItem(R.id.action_clear_history)
					.setVisible(false);
			MainActivity.act.setDownloadBtnVisibility(View.VISIBLE);
		} catch (Exception e) {
		}
		super.onStop();
	}

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		fragSearch = this;
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// Inflation and listener wiring happen only on the first call.
		if (v == null) {
			v = inflater.inflate(R.layout.frag_search, container, false);
			etSearch = (EditText) v.findViewById(R.id.etSearch);
			etSearch.setTypeface(Utils.tf);
			etSearch.addTextChangedListener(this);

			flUserName = (FrameLayout) v.findViewById(R.id.flUserName);
			flUserName.setOnClickListener(this);
			etSearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {

				@Override
				public boolean onEditorAction(TextView v, int actionId,
						KeyEvent event) {
					// The keyboard's search key acts like a tap on the "search for ..." row, which
					// only shows while something is typed.
					if (actionId == EditorInfo.IME_ACTION_SEARCH) {
						if (etSearch.length() > 0)
							onClick(flUserName);
						return true;
					}
					return false;
				}
			});
			btnClose = (ImageButton) v.findViewById(R.id.btnClose);
			btnClose.setOnClickListener(this);

			btnHashtag = (Button) v.findViewById(R.id.btnHashTags);
			btnUser = (Button) v.findViewById(R.id.btnUsers);

			btnHashtag.setOnClickListener(this);
			btnUser.setOnClickListener(this);

			btnUser.setTypeface(Utils.tf);
			btnHashtag.setTypeface(Utils.tf);

			lvHashTag = (ListView) v.findViewById(R.id.lvHashTag);
			// The hashtag list uses the separate onItemClickHashTags listener; the users list
			// below uses this fragment's onItemClick.
			lvHashTag.setOnItemClickListener(onItemClickHashTags);

			lvUsers = (ListView) v.findViewById(R.id.lvListUser);
			lvUsers.setOnItemClickListener(this);

			// Both adapters start on empty lists and are replaced when history or search results
			// arrive.
			userAdapter = new MyUserSearchAdapter(getActivity(), listUsers);
			lvUsers.setAdapter(userAdapter);

			hashAdapter = new MyHashtagListSearchAdapter(getActivity(),
					listHashes);
			lvHashTag.setAdapter(hashAdapter);

			tvUserName = (TextView) v.findViewById(R.id.tvUserName);
			tvUserName.setTypeface(Utils.tf);

			ivProcess = (ImageView) v.findViewById(R.id.ivProcess);
			db = new DatabaseHandler(getActivity().getApplicationContext());

			// The users tab is the default, so only user history is loaded at start.
			getUserHistoryFromDb();
		}
		return v;
	}

	/**
	 * Loads user history off the main thread. listUsers is replaced by the list from the database,
	 * not filled in place, on the main thread together with the adapter, and only while no query
	 * is typed, so it never replaces a search's results.
	 */
	private void getUserHistoryFromDb() {
		new AsyncTask<Void, Void, Void>() {
			ArrayList<UserModel> history;

			@Override
			protected Void doInBackground(Void... params) {
				history = db.getAllUserModels();
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				if (query != null && query.length() > 0)
					return;
				listUsers = history;
				userAdapter = new MyUserSearchAdapter(getActivity(), listUsers);
				lvUsers.setVisibility(View.VISIBLE);
				lvUsers.setAdapter(userAdapter);
				super.onPostExecute(result);
			}

		}.execute();
	}

	/**
	 * Hashtag counterpart of getUserHistoryFromDb, with the same guard: results are dropped if a
	 * query has been typed by the time the load finishes.
	 */
	private void getHashHistoryFromDb() {
		new AsyncTask<Void, Void, Void>() {
			ArrayList<HashTagModel> history;

			@Override
			protected Void doInBackground(Void... params) {
				history = db.getAllHashModels();
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				if (query != null && query.length() > 0)
					return;
				listHashes = history;
				hashAdapter = new MyHashtagListSearchAdapter(getActivity(),
						listHashes);
				lvHashTag.setVisibility(View.VISIBLE);
				lvHashTag.setAdapter(hashAdapter);
				super.onPostExecute(result);
			}

		}.execute();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btnUsers:
			etSearch.setHint("search users");
			// Here v is the tapped button, the parameter, not the root view field.
			v.setBackgroundResource(R.drawable.tab_line);
			btnHashtag.setBackgroundDrawable(null);
			isHashtag = false;
			lvHashTag.setVisibility(View.GONE);
			lvUsers.setVisibility(View.VISIBLE);

			// Re-runs any typed query on the newly selected tab, otherwise loads that tab's
			// history. For example, with "cat" typed, tapping the users tab calls
			// searchAndShowUsers("cat").
			if (query != null && query.length() > 0) {
				if (!isHashtag)
					searchAndShowUsers(query);
				else
					searchAndShowHashtags(query);
			} else
				getUserHistoryFromDb();

			break;

		case R.id.btnHashTags:
			etSearch.setHint("search for hashtags");
			v.setBackgroundResource(R.drawable.tab_line);
			btnUser.setBackgroundDrawable(null);
			isHashtag = true;
			lvHashTag.setVisibility(View.VISIBLE);
			lvUsers.setVisibility(View.GONE);

			if (query != null && query.length() > 0) {
				if (!isHashtag)
					searchAndShowUsers(query);
				else
					searchAndShowHashtags(query);
			} else
				getHashHistoryFromDb();
			break;

		// Clearing the text fires onTextChanged with empty text. Both lists are then hidden and
		// emptied in place, including the adapters' data, until the history load shows the active
		// tab again.
		case R.id.btnClose:
			hideSoftKeyboard(getActivity(), v);
			query = "";
			etSearch.setText("");
			etSearch.clearFocus();
			listHashes.clear();
			listUsers.clear();
			lvHashTag.setVisibility(View.GONE);
			lvUsers.setVisibility(View.GONE);
			btnClose.setVisibility(View.GONE);

			if (isHashtag)
				getHashHistoryFromDb();
			else
				getUserHistoryFromDb();
			break;

		// Hides the prompt row and searches the active tab with the current query.
		case R.id.flUserName:
			hideSoftKeyboard(getActivity(), v);
			flUserName.setVisibility(View.GONE);
			if (!isHashtag)
				searchAndShowUsers(query);
			else
				searchAndShowHashtags(query);
			break;
		}
	}

	/**
	 * Each call makes its own FetchDataAsync. A non-cancelable progress dialog blocks the screen
	 * until either callback dismisses it.
	 */
	private void searchAndShowUsers(String query) {

		FetchDataAsync fetchTask = new FetchDataAsync(getActivity()
				.getApplicationContext(), userInfo, null);

		final ProgressDialog pd = new ProgressDialog(getActivity());
		pd.setMessage("Looking for " + query + " in instagram...");
		pd.setCancelable(false);
		pd.show();

		fetchTask.fetchUsersByName(query, new FetchDataAsync.UserListFetchListener() {

			@Override
			public void onQueryFailed(Exception reason) {
				// v here is the fragment's root view field, so the failure message attaches to the
				// search screen.
				final Snackbar snackBar = Snackbar.make(v,
						"Request Failed, Try again", Snackbar.LENGTH_INDEFINITE);
				snackBar.setAction("Dismiss", new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						snackBar.dismiss();
					}
				});
				snackBar.setActionTextColor(Color.YELLOW);
				snackBar.show();
				try {
					pd.dismiss();
				} catch (Exception e) {
				}
			}

			@Override
			public void onFetchStart() {
			}

			@Override
			public void onListFetched(ArrayList<UserModel> listUsers) {
				try {
					pd.dismiss();
					// The parameter shadows the field, so the field is assigned through
					// FragmentSearch.this. The adapter is rebuilt because it still references the
					// old list.
					FragmentSearch.this.listUsers = listUsers;
					flUserName.setVisibility(View.GONE);
					FragmentSearch.this.userAdapter = new MyUserSearchAdapter(
							FragmentSearch.this.getActivity()
									.getApplicationContext(), listUsers);
					lvHashTag.setVisibility(View.GONE);
					lvUsers.setVisibility(View.VISIBLE);
					lvUsers.setAdapter(userAdapter);
				} catch (Exception e) {
				}
			}
		});
	}

	/**
	 * Same flow as searchAndShowUsers for hashtags. The "#" appears only in the dialog text; query
	 * is passed unchanged.
	 */
	private void searchAndShowHashtags(String query) {
		FetchDataAsync fetchTask = new FetchDataAsync(getActivity()
				.getApplicationContext(), userInfo, null);

		final ProgressDialog pd = new ProgressDialog(getActivity());
		pd.setMessage("Looking for #" + query + " in instagram...");
		pd.setCancelable(false);
		pd.show();

		fetchTask.fetchHashtagsByName(query, new FetchDataAsync.HashtagListFetchListener() {

			@Override
			public void onQueryFailed(Exception reason) {
				final Snackbar snackBar = Snackbar.make(v,
						"Request Failed, Try again", Snackbar.LENGTH_INDEFINITE);
				snackBar.setAction("Dismiss", new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						snackBar.dismiss();
					}
				});
				snackBar.setActionTextColor(Color.YELLOW);
				snackBar.show();
				try {
					pd.dismiss();
				} catch (Exception e) {
				}
			}

			@Override
			public void onListFetched(ArrayList<HashTagModel> listHashes) {
				try {
					pd.dismiss();
					flUserName.setVisibility(View.GONE);
					// Field and adapter are replaced together so that item positions in
					// onItemClickHashTags index the list being shown.
					FragmentSearch.this.listHashes = listHashes;
					FragmentSearch.this.hashAdapter = new MyHashtagListSearchAdapter(
							FragmentSearch.this.getActivity()
									.getApplicationContext(), listHashes);
					lvHashTag.setVisibility(View.VISIBLE);
					lvUsers.setVisibility(View.GONE);
					lvHashTag.setAdapter(hashAdapter);
				} catch (Exception e) {
				}
			}
		});
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {

	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		// Non-empty text hides both lists and shows only the prompt row until a search is started.
		// Empty text clears the query and shows the active tab's list.
		if (s.length() > 0) {
			lvHashTag.setVisibility(View.GONE);
			lvUsers.setVisibility(View.GONE);
			flUserName.setVisibility(View.VISIBLE);
			query = s.toString();
			if (query.length() > 0)
				flUserName.setVisibility(View.VISIBLE);
			else
				flUserName.setVisibility(View.GONE);

			// With the users tab active and "ann" typed, the row reads "search for user ann". On
			// the hashtags tab it reads "search for #ann".
			tvUserName.setText(!isHashtag ? "search for user " + query
					: "search for #" + query);
			tvUserName.setVisibility(View.VISIBLE);

			btnClose.setVisibility(View.VISIBLE);
		} else {
			// Only visibility changes here. The active list keeps its last contents, search
			// results included; history is reloaded only through btnClose or a tab tap.
			query = "";
			btnClose.setVisibility(View.GONE);
			lvHashTag.setVisibility(isHashtag ? View.VISIBLE : View.GONE);
			lvUsers.setVisibility(isHashtag ? View.GONE : View.VISIBLE);
			tvUserName.setVisibility(View.GONE);
		}
	}

	@Override
	public void afterTextChanged(Editable s) {
	}

	/**
	 * position indexes listHashes, which matches the shown rows because the list and its adapter
	 * are always replaced together. The tag is saved to history before HashTagImagesAvtivity is
	 * opened with it as the "tagName" extra.
	 */
	AdapterView.OnItemClickListener onItemClickHashTags = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view,
				int position, long id) {
			Intent it = new Intent(FragmentSearch.this.getActivity()
					.getApplicationContext(), HashTagImagesAvtivity.class);
			it.putExtra("tagName",
					FragmentSearch.this.listHashes.get(position).tagName);

			// add in db
			db.addHashModel(listHashes.get(position));
			FragmentSearch.this.startActivity(it);
		}
	};

	/**
	 * Hides the soft keyboard for the window that view belongs to; the 0 flag passes no extra hide
	 * options.
	 */
	public static void hideSoftKeyboard(Activity activity, View view) {
		InputMethodManager inputMethodManager = (InputMethodManager) activity
				.getSystemService(Activity.INPUT_METHOD_SERVICE);
		inputMethodManager.hideSoftInputFromWindow(
				view.getApplicationWindowToken(), 0);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Same position rule as for hashtags: listUsers is the list behind the users adapter. The
		// user is saved to history, then DetailedInformationAcitivity is opened with the "userId"
		// extra.
		UserModel model = listUsers.get(position);
		Intent it = new Intent(getActivity(), DetailedInformationAcitivity.class);
		it.putExtra("userId", model.userId);

		// insert into db
		db.addUser(model);
		startActivity(it);
	}

	/**
	 * Asks for confirmation, then deletes only the active tab's history from the database.
	 */
	public void clearHistory() {
		AlertDialog.Builder adb = new AlertDialog.Builder(getActivity());
		adb.setMessage("Are you sure want to clear "
				+ (isHashtag ? "Hashtags" : "Users") + " history data?");
		adb.setPositiveButton("Clear", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				if (isHashtag) {
					db.deleteAllHashes();

					// The in-memory list is cleared only when no query is typed, so search results
					// on screen are kept. The list is emptied in place, so notifyDataSetChanged
					// refreshes the current adapter.
					if (query == null || query.length() < 1) {
						listHashes.clear();
						hashAdapter.notifyDataSetChanged();
					}
				} else {
					db.deleteAllUsers();
					if (query == null || query.length() < 1) {
						listUsers.clear();
						userAdapter.notifyDataSetChanged();
					}
				}
			}
		});

		adb.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});

		AlertDialog ad = adb.create();
		ad.show();
	}
}
