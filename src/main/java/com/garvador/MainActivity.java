/*
 * Hosts the main screen of an expense tracker: one swipeable tab per account name from the
 * "MY_ACCOUNT_NAMES" setting, each page built by HomeFragment, plus a navigation drawer, toolbar
 * menu and two floating buttons that open other screens. onCreate reads settings from
 * ExpenseDatabase and the "MY_PORTFOLIO_TITLES" preferences, builds the static accountList, and
 * wires it to AccountPagerAdapter, which reads that same list for its page count, titles and
 * fragments. Nearly every launched screen uses startActivityForResult, so onActivityResult is
 * where a changed account list is re-read and the tabs rebuilt. Leaving through back runs
 * LoadDataTask for backup, alarm scheduling and sync, then exitApp stops the web server and
 * finishes.
 */
package com.garvador;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.KeyguardManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.res.ColorStateList;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.content.ContextCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import app.ui.ActivityWindowHelper;
import app.ui.DateUtils;
import app.ui.ExpenseDatabase;
import app.ui.MediaStoreHelper;
import app.ui.StringUtils;

import com.garvador.pro.R;
import com.garvador.dropboxnew.DropboxBaseActivity;
import com.garvador.webserver.WebserverActivity;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;

public class MainActivity extends AppCompatActivity {

	Context context;
	ViewPager viewPager;
	AccountPagerAdapter pagerAdapter;
	ExpenseDatabase database;
	private TabLayout tabLayout;
	private DrawerLayout drawerLayout;
	private final int screenLockRequestCode = 99;
	private FloatingActionButton mileageButton;
	/**
	 * Taken once from the default Calendar when the class loads, so a later locale change does not
	 * alter it for the rest of the process.
	 */
	public static int firstDayOfWeek = Calendar.getInstance().getFirstDayOfWeek();
	/**
	 * Static and shared with AccountPagerAdapter and every HomeFragment; it is replaced, not
	 * edited in place, whenever the account names are re-read.
	 */
	private static ArrayList<String> accountList = new ArrayList<String>();
	View promptView;
	/**
	 * Holds the "excludeTransfer" setting, default "NO", and is handed to each new HomeFragment;
	 * it is re-read on create and on every activity result.
	 */
	static String excludeTransfer = "NO";
	public MainActivity() {
		context = this;
	}

	/**
	 * A cancelled result for request 99 means the device-credential check was dismissed, so the
	 * activity closes. For other results the page to show is the current one, or the page of the
	 * "account" extra when the result carries one; the tab list is only rebuilt on RESULT_OK.
	 */
	protected void onActivityResult(int paramInt1, int paramInt2, Intent paramIntent) {
		super.onActivityResult(paramInt1, paramInt2, paramIntent);
		if (paramInt2 == 0 && paramInt1 == screenLockRequestCode)
			finish();
		int i = viewPager.getCurrentItem();
		String str = "";
		if ((paramIntent != null) && (paramIntent.getExtras() != null))
			str = paramIntent.getExtras().getString("account");
		if (str != null && !"".equals(str))
			i = accountList.indexOf(str);
		// account changed
		int SX = tabLayout.getScrollX();
		int SY = tabLayout.getScrollY();
		excludeTransfer = ExpenseUtils.getSetting(context, database, "excludeTransfer", "NO");;
		if (Activity.RESULT_OK == paramInt2) {
			try {
				// The list is rebuilt the same way as in onCreate, e.g. "Home,Work" becomes [Home,
				// Work, All], or [All, Home, Work] when selectAllFirstTab is "YES"; a single name
				// gets no "All" tab.
				ExpenseManager.accountNames = ExpenseUtils.getSetting(context, database,
								"MY_ACCOUNT_NAMES", "Personal Expense");
				accountList = new ArrayList<String>(
						Arrays.asList(ExpenseManager.accountNames.split(",")));
				if (accountList.size() > 1) {
					if ("YES".equalsIgnoreCase(ExpenseUtils.getSetting(context, database,
							"selectAllFirstTab", "NO")))
						accountList.add(0, "All");
					else
						accountList.add("All");
				}
				// The index is looked up again because adding "All" at the front shifts every
				// account by one position.
				if (str != null && !"".equals(str))
					i = accountList.indexOf(str);
				// Because getItemPosition returns POSITION_NONE, this call makes the pager drop
				// and recreate every page against the new list.
				pagerAdapter.notifyDataSetChanged();
				viewPager.setCurrentItem(i);
				tabLayout.scrollTo(SX, SY);
				if (accountList.size() <= 1) {
					tabLayout.setVisibility(TabLayout.GONE);
				} else {
					tabLayout.setVisibility(TabLayout.VISIBLE);
				}
			} catch (Exception e) {
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ExpenseSettings.initSettings(this);
		setContentView(R.layout.main_activity);

		database = new ExpenseDatabase(this);
		excludeTransfer = ExpenseUtils.getSetting(context, database, "excludeTransfer", "NO");
		// "MY_PORTFOLIO_TITLES" preferences hold UI flags such as SCREEN_LOCK, THEME_COLOR,
		// EXIT_PROMPT and the last seen versionCode, separate from the settings kept through
		// ExpenseDatabase.
		SharedPreferences sharedPrefs = getSharedPreferences("MY_PORTFOLIO_TITLES", Context.MODE_PRIVATE);
		if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			// The device-credential prompt is only started on API 21 and above with SCREEN_LOCK
			// on; a null intent starts nothing, and a cancelled prompt is handled in
			// onActivityResult.
			if (sharedPrefs.getBoolean("SCREEN_LOCK", false)) {
				KeyguardManager km = (KeyguardManager) this.getSystemService(Context.KEYGUARD_SERVICE);
				Intent intent = km.createConfirmDeviceCredentialIntent(getString(R.string.app_name),
						getString(R.string.screen_lock_msg));
				if (intent != null)
					startActivityForResult(intent, screenLockRequestCode);
			}
		}

		String[] mTitles = ExpenseUtils.getSetting(context, database, "MY_ACCOUNT_NAMES", "Personal Expense").split(",");
		accountList = new ArrayList<String>(Arrays.asList(mTitles));
		// A single account yields a list of size 1 with no "All" tab, and the tab strip is hidden
		// further down.
		if (accountList.size() > 1) {
			if ("YES".equalsIgnoreCase(ExpenseUtils.getSetting(context, database, "selectAllFirstTab", "NO")))
				accountList.add(0, "All");
			else
				accountList.add("All");
		}

		AppBarLayout appBarLayout = (AppBarLayout)findViewById(R.id.appbar);
		Toolbar toolbar = (Toolbar)findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		// A stored theme index of 6 or more leaves both bars transparent; lower indexes paint them
		// with the theme color.
		if (sharedPrefs.getInt("THEME_COLOR", 0) >= 6) {
			toolbar.setBackgroundColor(0);
			appBarLayout.setBackgroundColor(0);
		} else {
			toolbar.setBackgroundColor(ExpenseUtils.getThemeColor(context));
			appBarLayout.setBackgroundColor(ExpenseUtils.getThemeColor(context));
		}

		viewPager = (ViewPager) findViewById(R.id.viewpager);
		// The adapter must be attached before setupWithViewPager so the tabs take their titles
		// from getPageTitle.
		pagerAdapter = new AccountPagerAdapter(getSupportFragmentManager());
		viewPager.setAdapter(pagerAdapter);
		tabLayout = (TabLayout)findViewById(R.id.tabs);
		tabLayout.setupWithViewPager(viewPager);
		if(accountList.size() <= 1) {
			tabLayout.setVisibility(TabLayout.GONE);
		}
		mileageButton = (FloatingActionButton) findViewById(R.id.fab_mileage);
		mileageButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View paramAnonymousView) {
				Intent localIntent = new Intent(context,
						ExpenseMileageNewEdit.class);
				Bundle localBundle = new Bundle();
				// The tab position doubles as the index into accountList, since the pager shows
				// one page per list entry.
				localBundle.putInt("tabId",
						tabLayout.getSelectedTabPosition());
				localBundle.putString("account", accountList
						.get(tabLayout.getSelectedTabPosition()));
				localBundle.putStringArrayList("accountList",
						accountList);
				localIntent.putExtras(localBundle);
				startActivityForResult(localIntent, 0);
			}
		});
		// An account passed in the launching intent wins; otherwise the default account index
		// stored in settings picks the starting tab.
		String account = getIntent().getStringExtra("account");
		if (account == null || "".equals(account)) {
			account = ExpenseUtils.getSetting(context, database,
					"MY_ACCOUNT_NAMES", null);
			// With no names stored, the localized default name is written back so later reads of
			// MY_ACCOUNT_NAMES find it.
			if (account == null || "".equals(account)) {
				account = getResources().getString(
						R.string.personal_expense);
				ExpenseUtils.setPreference(context, database,
						"expense_preference", "MY_ACCOUNT_NAMES", account);
			} else {
				int tabIndex = ExpenseUtils.getIntSetting(context,
						database, "Default_Account_Index", -1);
				// The stored index counts accounts only, so it moves one step when "All" sits
				// first: index 1 over [All, Home, Work] becomes 2, which is "Work"; the default -1
				// becomes 0, the "All" tab.
				if (accountList.indexOf("All") == 0) {
					tabIndex++;
				}
				// Any index past the end or below zero falls back to the first tab.
				if (tabIndex > accountList.size() - 1 || tabIndex < 0) {
					tabIndex = 0;
				}
				account = accountList.get(tabIndex);
			}
		}
		if (accountList != null) {
			// An account name not in the list gives -1 and leaves the pager on its first page.
			int i = accountList.indexOf(account);
			if (i != -1) {
				viewPager.setCurrentItem(i);
			}
		}

		NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
		navigationView.setItemBackground(ContextCompat.getDrawable(this, android.R.color.transparent));
		drawerLayout = (DrawerLayout) findViewById(R.id.drawer);
		LinearLayout header = (LinearLayout) navigationView.getHeaderView(0).findViewById(R.id.nav_header);
		if (header != null) {
			// The header image and the hidden drawer item below both depend on the same
			// package-name comparison.
			header.setBackgroundResource("com.garvador.pro".equals(context.getApplicationContext().getPackageName()) ? R.drawable.em_pro : R.drawable.em_free);
		}
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setHomeAsUpIndicator(R.drawable.ic_menu_white);
            actionBar.setDisplayHomeAsUpEnabled(true);
		}
		if ("com.garvador.pro".equals(context.getApplicationContext().getPackageName())) {
			MenuItem menuItem = navigationView.getMenu().findItem(R.id.pro);
			if (menuItem != null)
				menuItem.setVisible(false);
		}
        navigationView.setNavigationItemSelectedListener(
                new NavigationView.OnNavigationItemSelectedListener() {
					@Override
					public boolean onNavigationItemSelected(MenuItem menuItem) {
						menuItem.setChecked(true);
						// close drawer when item is tapped
						drawerLayout.closeDrawers();

						invalidateOptionsMenu();
						// Each drawer target gets the account of the visible tab, falling back to
						// the first entry when the pager index is outside the list.
						String account = accountList.get(0);
						int tabIndex = viewPager.getCurrentItem();
						if (tabIndex < accountList.size()) {
							tabIndex = viewPager.getCurrentItem();
							account = accountList.get(tabIndex);
						}

						// Screens opened with request code 0 return to onActivityResult, which
						// re-reads the account list if they finish with RESULT_OK.
						switch (menuItem.getItemId()) {
							case R.id.more: {
								Intent i = new Intent(context, MoreFeatures.class);
								Bundle bundle = new Bundle();
								bundle.putInt("tabId", viewPager.getCurrentItem());
								bundle.putString("account", account);
								i.putExtras(bundle);
								startActivityForResult(i, 0);
								return true;
							}
							case R.id.note: {
								Intent i = new Intent(context, NoteList.class);
								startActivityForResult(i, 0);
								return true;
							}
							case R.id.reminder: {
								Intent i = new Intent(context, ExpenseReminderList.class);
								Bundle bundle = new Bundle();
								bundle.putInt("tabId", viewPager.getCurrentItem());
								bundle.putString("account", account);
								i.putExtras(bundle);
								startActivityForResult(i, 0);
								return true;
							}
							case R.id.savings: {
								Intent i = new Intent(context, ExpenseSavingsFragmentList.class);
								Bundle bundle = new Bundle();
								bundle.putString("account", account);
								i.putExtras(bundle);
								startActivityForResult(i, 0);
								return true;
							}
							case R.id.debt: {
								Intent i = new Intent(context, DebtList.class);
								startActivityForResult(i, 0);
								return true;
							}
							case R.id.tools: {
								Intent i = new Intent(context, ExpenseTools.class);
								Bundle bundle = new Bundle();
								bundle.putInt("tabId", viewPager.getCurrentItem());
								bundle.putString("account", account);
								i.putExtras(bundle);
								startActivityForResult(i, 0);
								return true;
							}
							case R.id.settings: {
								Intent i = new Intent(context, Settings.class);
								Bundle bundle = new Bundle();
								bundle.putInt("tabId", viewPager.getCurrentItem());
								bundle.putString("account", account);
								bundle.putBoolean("new_home_settings", true);
								i.putExtras(bundle);
								startActivityForResult(i, 0);
								return true;
							}
							case R.id.pro: {
								startActivity(new Intent(context, ProEdition.class));
								return true;
							}
							case R.id.homepage: {
								// Confirming clears the HOMEPAGE flag and restarts ExpenseManager
								// with a cleared task, so this activity and its back stack are
								// replaced.
								DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int which) {
										SharedPreferences sharedPrefs = getSharedPreferences("MY_PORTFOLIO_TITLES", Context.MODE_PRIVATE);
										SharedPreferences.Editor editor = sharedPrefs.edit();
										editor.putBoolean("HOMEPAGE", false);
										editor.commit();
										Intent i = new Intent(context, ExpenseManager.class);
										i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
										startActivity(i);
									}
								};
								StringUtils.createAlertDialog(context, null, getResources().getString(R.string.home_page), -1, getResources().getString(R.string.homepage_help), "OK",
										null, getResources().getString(R.string.old_homepage), listener)
										.show();
								return true;
							}
							case R.id.about: {
								Intent i = new Intent(context, AboutUs.class);
								startActivityForResult(i, 0);
								return true;
							}
							default:
								if (menuItem.getItemId() == R.id.about) {
									startActivity(new Intent(getApplication(), AboutUs.class));
								}
								break;
						}
						return true;
					}
				});

		FloatingActionButton fabButton = (FloatingActionButton)findViewById(R.id.fab);
		// The button tint follows the theme color even when the bars above were made transparent.
		fabButton.setBackgroundTintList(ColorStateList.valueOf(ExpenseUtils.getThemeColor(context)));
		fabButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View paramAnonymousView) {
				Intent localIntent = new Intent(MainActivity.this,
						ExpenseNewTransaction.class);
				Bundle localBundle = new Bundle();
				localBundle.putInt("tabId", viewPager.getCurrentItem());
				// The current pager position indexes accountList directly, so the list and the
				// adapter must stay the same size.
				localBundle.putString("account", accountList.get(viewPager.getCurrentItem()));
				localBundle.putStringArrayList("accountList", accountList);
				localIntent.putExtras(localBundle);
				startActivityForResult(localIntent, 0);
			}
		});
		// A long press opens the same entry screen with "Income" preselected as the category and,
		// unlike a tap, without the account list.
		fabButton.setOnLongClickListener(new View.OnLongClickListener() {
			public boolean onLongClick(View paramAnonymousView) {
				Intent localIntent = new Intent(MainActivity.this,
						ExpenseNewTransaction.class);
				Bundle localBundle = new Bundle();
				localBundle.putInt("tabId", viewPager.getCurrentItem());
				localBundle.putString("account", accountList.get(viewPager.getCurrentItem()));
				localBundle.putString("category", "Income");
				localIntent.putExtras(localBundle);
				startActivityForResult(localIntent, 0);
				return true;
			}
		});
		// Both margins are 16dp converted to pixels, e.g. 32 px at a density of 2.0; the main
		// button keeps its right margin and the mileage button its left margin, both lifted by the
		// same bottom margin.
		if ("com.garvador.pro".equals(getApplicationContext().getPackageName())) {
			int bottom = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, getResources().getDisplayMetrics());
			int dp = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, getResources().getDisplayMetrics());
			ViewGroup.MarginLayoutParams params = (CoordinatorLayout.LayoutParams)fabButton.getLayoutParams();
			params.setMargins(0, 0, dp, bottom);
			fabButton.setLayoutParams(params);
			ViewGroup.MarginLayoutParams paramsMil = (CoordinatorLayout.LayoutParams)mileageButton.getLayoutParams();
			paramsMil.setMargins(dp, 0, 0, bottom);
			mileageButton.setLayoutParams(paramsMil);
		}
		try {
			PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			final int versionCode = pInfo.versionCode;
			int lang = sharedPrefs.getInt("LANGUAGE_ID", 7);
			int savedVersionCode = sharedPrefs.getInt("versionCode", -1);
			// The notice appears on first run (no saved code) or after an upgrade; versionCode is
			// written only by the listener given here, so until it runs the notice comes back on
			// each create.
			if (savedVersionCode == -1 || savedVersionCode < versionCode) {
				final SharedPreferences prefs = getSharedPreferences("MY_PORTFOLIO_TITLES", Context.MODE_PRIVATE);
				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						SharedPreferences.Editor editor = prefs.edit();
						editor.putInt("versionCode", versionCode);
						editor.commit();
					}
				};
				StringUtils.createAlertDialog(context, null, getResources().getString(R.string.alert), -1,
						"1. Backup your data in Google Drive or Dropbox from home page menu Settings/Google Drive or Sync with Dropbox. \n" +
								"2. You can change the home page interface from Settings/Display. \n" +
								"3. Go to Add Expense/Income page menu Set Default to customize the page. \n" +
								"4. Please contact us at support@help-desk.example for any issue, help or suggestion.",
						"OK", listener, null, null)
						.show();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// ActivityWindowHelper is called last, once the layout, toolbar and buttons are in place.
		ActivityWindowHelper.setWindowFlag(this, false);
	}

	public boolean onCreateOptionsMenu(Menu paramMenu) {
		getMenuInflater().inflate(R.menu.menu_main_activity, paramMenu);
		return true;
	}

	@Override
	public boolean onKeyDown(int paramInt, KeyEvent paramKeyEvent) {
		// An open drawer absorbs the key and only closes; otherwise background work starts before
		// the app exits or asks to exit.
		if ((KeyEvent.KEYCODE_BACK == paramInt) || (KeyEvent.KEYCODE_HOME == paramInt)) {
			if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
				drawerLayout.closeDrawer(GravityCompat.START);
				return false;
			}
			// The task is started before leaving, so backup and alarm setup run even when exitApp
			// finishes the activity right away.
			new LoadDataTask().execute(context);
			SharedPreferences sharedPrefs = getSharedPreferences("MY_PORTFOLIO_TITLES", Context.MODE_PRIVATE);
			if (sharedPrefs.getBoolean("EXIT_PROMPT", false)) {
				showExitPrompt();
			} else {
				exitApp();
			}
		}
		return false;
	}

	/**
	 * A view cached in promptView, if any, becomes the dialog content; a failure building or
	 * showing the dialog exits at once instead of leaving the user stuck.
	 */
	private void showExitPrompt() {
		try {
			AlertDialog.Builder exitDialog = new AlertDialog.Builder(context);
			exitDialog.setTitle(R.string.prompt_exit_msg);
			if (promptView != null) {
				exitDialog.setView(promptView);
			}
			exitDialog.setPositiveButton(R.string.ok,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface paramAnonymousDialogInterface, int paramAnonymousInt) {
							exitApp();
						}
					});
			exitDialog.setNegativeButton(R.string.cancel,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface paramAnonymousDialogInterface, int paramAnonymousInt) {
							paramAnonymousDialogInterface.dismiss();
							if (!"com.garvador.pro".equals(context.getApplicationContext().getPackageName())) {
								// After a cancel the view is fetched again, ready for the next
								// prompt.
								promptView = ActivityWindowHelper.findRootView((Activity) context);
							}
						}
					}
			);
			exitDialog.show();
		} catch (Exception e) {
			e.printStackTrace();
			exitApp();
		}
	}

	public boolean onOptionsItemSelected(MenuItem paramMenuItem) {
		switch (paramMenuItem.getItemId()) {
		case android.R.id.home:
			drawerLayout.openDrawer(GravityCompat.START);
			return true;
		// The account list screen uses request code 1, but onActivityResult handles every request
		// code other than 99 alike.
		case R.id.account:
			Intent localIntent2 = new Intent(this, ExpenseAccountList.class);
			Bundle localBundle = new Bundle();
			localBundle.putInt("tabId", viewPager.getCurrentItem());
			localBundle.putString("account", accountList.get(viewPager.getCurrentItem()));
			localBundle.putStringArrayList("accountList", accountList);
			localIntent2.putExtras(localBundle);
			startActivityForResult(localIntent2, 1);
			return true;
		// The search case has no return, so the result comes from the superclass.
		case R.id.search:
			Intent localIntent1 = new Intent(context, ExpenseSearch.class);
			startActivityForResult(localIntent1, 0);
		}
		return super.onOptionsItemSelected(paramMenuItem);
	}

	@Override
	protected void onResume() {
		super.onResume();
		SharedPreferences sharedPrefs = getSharedPreferences("MY_PORTFOLIO_TITLES", Context.MODE_PRIVATE);
		// With the exit prompt on, the view shown inside the dialog is fetched ahead of time, at
		// most once while it stays set.
		if (sharedPrefs.getBoolean("EXIT_PROMPT", false)) {
			if (!"com.garvador.pro".equals(getApplicationContext().getPackageName()) && promptView == null) {
				promptView = ActivityWindowHelper.findRootView((Activity)context);
			}
		}
	}

	/**
	 * Backed entirely by the outer accountList, so page count, titles and fragments change as soon
	 * as that static field is replaced and notifyDataSetChanged runs.
	 */
	public class AccountPagerAdapter extends FragmentStatePagerAdapter {

		public AccountPagerAdapter(FragmentManager paramFragmentManager) {
			super(paramFragmentManager);
		}

		public int getCount() {
			return accountList.size();
		}

		public int getItemPosition(Object object) {
			// POSITION_NONE, so pages are rebuilt when the account list changes
			return -2;
		}

		public CharSequence getPageTitle(int paramInt) {
			// For any valid position the modulo leaves the index unchanged, e.g. 2 % 3 is 2.
			return accountList.get(paramInt
					% accountList.size());
		}

		public Fragment getItem(int paramInt) {
			// Attach this account to the newly created Fragment
			ActivityWindowHelper.resetWindow((Activity)context);
			// Each page gets its position, its account name, the full list and the transfer flag
			// current at the time the page is built.
			return HomeFragment.newInstance(paramInt, accountList.get(paramInt), accountList, excludeTransfer);
		}
	}

	protected class LoadDataTask extends AsyncTask<Context, Integer, String> {
		/**
		 * Runs off the main thread; the argument is ignored and the outer context is used, and the
		 * weekly backup runs before the alarms are set.
		 */
		protected String doInBackground(Context... paramVarArgs) {
			MediaStoreHelper.backupDatabaseWeekly(context);
			scheduleAlarms();
			return "";
		}

		protected void onPostExecute(String paramString) {
			// Runs back on the main thread after the backup and scheduling finish.
			DateUtils.initialize(context, database);
			super.onPostExecute(paramString);
		}
	}

	/**
	 * Each alarm is cancelled before it is set, so repeated calls replace the schedule instead of
	 * adding to it. Both PendingIntents use request code 0 but target different receivers, so they
	 * stay distinct; an exception anywhere skips the rest, including the sync alarm.
	 */
	private void scheduleAlarms() {
		try {
			PendingIntent pendingIntent = PendingIntent.getBroadcast(this, 0,
					new Intent(this, ExpenseAlertsReceiver.class), PendingIntent.FLAG_IMMUTABLE);
			AlarmManager manager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
			manager.cancel(pendingIntent);
			// 1000 * 60 * 60 * 2 ms is two hours, first firing immediately; ELAPSED_REALTIME does
			// not wake a sleeping device and the inexact form lets the system batch it.
			manager.setInexactRepeating(AlarmManager.ELAPSED_REALTIME,
					SystemClock.elapsedRealtime(), 1000 * 60 * 60 * 2,
					pendingIntent);
			if (StringUtils.isSyncEnabled(context)) {
				// Dropbox and Google Drive sync are started straight away only when sync is
				// enabled, before the periodic sync alarm is set.
				DropboxBaseActivity.autoSync(context);
				GoogleDrive.autoSync(context);
				ExpenseSettings.refreshSync(context, false);
			}
			PendingIntent pendingIntent2 = PendingIntent.getBroadcast(this, 0,
					new Intent(this, ExpenseSyncReceiver.class), PendingIntent.FLAG_IMMUTABLE);
			AlarmManager manager2 = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
			manager2.cancel(pendingIntent2);
			// 1000 * 60 * 10 ms is ten minutes between broadcasts to ExpenseSyncReceiver, first
			// firing immediately.
			manager2.setRepeating(AlarmManager.ELAPSED_REALTIME,
					SystemClock.elapsedRealtime(), 1000 * 60 * 10,
					pendingIntent2);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void exitApp() {
		// The embedded web server is stopped and its running flag cleared before the activity
		// finishes.
		WebserverActivity.stopServer();
		WebserverActivity.serverRunning = false;
		finish();
	}
}
