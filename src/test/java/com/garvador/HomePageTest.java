/*
 * Exercises the home flow end to end: the ExpenseManager launcher finishes and starts
 * MainActivity, whose tabs, pages, charts, drawer, menus and back handling are then driven under
 * Robolectric. Tests seed settings and expense rows through SharedTestData and start the launcher
 * with an optional account. The current tab's page is found by matching a fragment's tabId
 * argument to the pager position. Started intents are checked with expect, which demands the exact
 * set of extras. AsyncTasks run inline, and the manager's static state is restored after each
 * test.
 */
package com.garvador;

import static com.garvador.SharedTestData.expense;
import static com.garvador.SharedTestData.expenses;
import static com.garvador.SharedTestData.idle;
import static com.garvador.SharedTestData.setting;
import static com.garvador.SharedTestData.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.KeyguardManager;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import app.ui.StringUtils;

import com.garvador.SharedTestData.Media;
import com.garvador.caldroid.CaldroidActivity;
import com.garvador.pro.R;
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.tabs.TabLayout;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowPopupMenu;

@RunWith(RobolectricTestRunner.class)
public class HomePageTest {

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * The test writes the home flow's flags into this file: versionCode, HOMEPAGE, SCREEN_LOCK and
     * EXIT_PROMPT, and it reads BACKUP_DATE back from it.
     */
    private final SharedPreferences prefs = context.getSharedPreferences("MY_PORTFOLIO_TITLES", Context.MODE_PRIVATE);
    private final long now = System.currentTimeMillis() - 1000;

    @Before
    public void setUp() {
        // Paused AsyncTasks run their work inline on the calling thread, so page loads complete
        // within the test's idle calls.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        prefs.edit().putInt("versionCode", 1).commit();
    }

    @After
    public void restore() {
        SharedTestData.restoreManager();
    }

    /** The launcher with its account extra, then the home page it opens. */
    private MainActivity start(String account) {
        // The launcher only forwards to MainActivity and finishes. The home page is built from the
        // intent the launcher started, so any extras the launcher adds reach it.
        Intent launch = new Intent(context, ExpenseManager.class);
        if (account != null)
            launch.putExtra("account", account);
        ExpenseManager launcher = Robolectric.buildActivity(ExpenseManager.class, launch).setup().get();
        assertTrue(launcher.isFinishing());
        Intent home = shadowOf(launcher).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), home.getComponent().getClassName());
        MainActivity main = Robolectric.buildActivity(MainActivity.class, home).setup().get();
        // idle lets posted loading and drawing finish before callers read the page's views.
        idle();
        return main;
    }

    /** The page of the current tab. */
    private static View page(MainActivity main) {
        // Fragments are not looked up by index. The page is the fragment whose tabId argument
        // equals the pager position, so every page fragment must carry that argument.
        int tab = ((ViewPager) main.findViewById(R.id.viewpager)).getCurrentItem();
        for (Fragment fragment : main.getSupportFragmentManager().getFragments())
            if (fragment.getArguments().getInt("tabId") == tab)
                return fragment.getView();
        throw new AssertionError("no page " + tab);
    }

    private static String text(View page, int id) {
        return ((TextView) page.findViewById(id)).getText().toString();
    }

    private static void select(MainActivity main, int tab) {
        ((ViewPager) main.findViewById(R.id.viewpager)).setCurrentItem(tab);
        idle();
    }

    /** Checks the started screen and that its extras are exactly the given key/value pairs. */
    private static void expect(Intent started, Class<?> screen, Object... extras) {
        assertEquals(screen.getName(), started.getComponent().getClassName());
        // An intent without extras is compared as an empty bundle, so expect(intent, Screen.class)
        // asserts there are none.
        Bundle bundle = started.getExtras() == null ? new Bundle() : started.getExtras();
        // Extras come as key, value pairs, so half their count must equal the bundle size: the
        // intent may carry nothing else. Values are compared with equals, which is why lists are
        // passed as ArrayList and numbers as Integer.
        assertEquals(screen.getSimpleName() + " " + bundle, extras.length / 2, bundle.size());
        for (int i = 0; i < extras.length; i += 2)
            assertEquals(screen.getSimpleName() + " " + extras[i], extras[i + 1], bundle.get((String) extras[i]));
    }

    private void twoAccounts() {
        // Home gets income 1000 and expenses 100 and 40, and Work an expense of 50, all dated now.
        // So Home's day shows 1,000.00, 140.00 and 860.00, and the All tab adds Work's 50.
        setting("MY_ACCOUNT_NAMES", "Home,Work");
        expense("Home", "1000", "Income", "", "", "", now);
        expense("Home", "100", "Food", "", "", "", now);
        expense("Home", "40", "Car", "", "", "", now);
        expense("Work", "50", "Travel", "", "", "", now);
    }

    @Test
    public void startShowsATabPerAccountPlusAllWithTheTotals() {
        twoAccounts();
        MainActivity main = start(null);
        TabLayout tabs = main.findViewById(R.id.tabs);
        assertEquals(View.VISIBLE, tabs.getVisibility());
        // Two accounts give three tabs: the accounts in stored order, then All.
        assertEquals(3, tabs.getTabCount());
        assertEquals("Home Work All", tabs.getTabAt(0).getText() + " " + tabs.getTabAt(1).getText() + " " + tabs.getTabAt(2).getText());
        // Without an account extra, the first tab is selected and its name becomes the title.
        assertEquals("Home", main.getTitle().toString());
        View home = page(main);
        assertEquals("1,000.00 140.00 860.00", text(home, R.id.todayIncome) + " " + text(home, R.id.todayExpense) + " "
                + text(home, R.id.todayBalance));
        assertEquals("140.00", text(home, R.id.thisMonthExpense));
        assertEquals("860.00", text(home, R.id.currentBalance));
        // Home has three rows. The adapter holds one item beyond the transactions, hence the minus
        // one.
        assertEquals(3, ((ListView) home.findViewById(R.id.listviewMainPage)).getAdapter().getCount() - 1);
        select(main, 2);
        View all = page(main);
        // All sums both accounts: expense 140 + 50 = 190.00 and balance 1000 − 190 = 810.00.
        assertEquals("1,000.00 190.00 810.00", text(all, R.id.ytdIncome) + " " + text(all, R.id.ytdExpense) + " "
                + text(all, R.id.ytdBalance));
        assertEquals("810.00", text(all, R.id.currentBalance));
    }

    @Test
    public void addButtonOpensTheFormForTheTabsAccountAndThePageShowsTheNewTransaction() {
        twoAccounts();
        MainActivity main = start(null);
        select(main, 1);
        main.findViewById(R.id.fab).performClick();
        Intent started = shadowOf(main).getNextStartedActivity();
        // accountList is the tab names in order with All last, and tabId is the pager position 1.
        expect(started, ExpenseNewTransaction.class, "tabId", 1, "account", "Work", "accountList",
                new ArrayList<String>(Arrays.asList("Home", "Work", "All")));
        ExpenseNewTransaction form = Robolectric.buildActivity(ExpenseNewTransaction.class, started).setup().get();
        type(form, R.id.expenseAmount, "12.50");
        type(form, R.id.categoryRepeat, "Food");
        form.findViewById(R.id.expenseSave).performClick();
        // The form's result is handed back through receiveResult. After the idle, the pager must
        // still be on Work.
        shadowOf(main).receiveResult(started, shadowOf(form).getResultCode(), shadowOf(form).getResultIntent());
        idle();

        assertEquals(1, ((ViewPager) main.findViewById(R.id.viewpager)).getCurrentItem());
        View work = page(main);
        // Work's day expense is now 50 + 12.50 = 62.50. Its list holds two rows, one of them the
        // new 12.50.
        assertEquals("62.50", text(work, R.id.todayExpense));
        ListView list = work.findViewById(R.id.listviewMainPage);
        assertEquals(2, list.getAdapter().getCount() - 1);
        List<String> amounts = new ArrayList<String>();
        for (int i = 0; i < 2; i++)
            amounts.add((String) ((Map<?, ?>) list.getAdapter().getItem(i)).get("expense"));
        assertTrue(amounts.toString(), amounts.contains("12.50"));
    }

    @Test
    public void tapsOnACardValueAPeriodAndAPieSliceOpenTheirDetails() {
        twoAccounts();
        MainActivity main = start("Home");
        View home = page(main);
        home.findViewById(R.id.todayExpense).performClick();
        // Each card value sends the account together with its own typeId and tabId pair, checked
        // as numbers.
        expect(shadowOf(main).getNextStartedActivity(), ExpenseDetails.class, "account", "Home", "typeId", 2, "tabId", 0);
        home.findViewById(R.id.upToDateBalance).performClick();
        expect(shadowOf(main).getNextStartedActivity(), ExpenseDetails.class, "account", "Home", "typeId", 0, "tabId", 4);

        home.findViewById(R.id.thisMonthActivity).performClick();
        Intent period = shadowOf(main).getNextStartedActivity();
        // The period screen receives a ready SQL where clause. Running it through expenses counts
        // Home's three rows for this month.
        String where = period.getStringExtra("whereClause");
        expect(period, ExpenseAccountActivities.class, "account", "Home", "tabId", 0, "whereClause", where, "title", "This month");
        assertEquals(3, expenses(where));

        // the pie holds Food then Car; a tap on the first slice opens Food's transactions
        View pie = home.findViewById(R.id.chart2);
        // A lone ACTION_UP at (1, 1) counts as a tap, and that point falls in the pie's first
        // slice.
        pie.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
        Intent slice = shadowOf(main).getNextStartedActivity();
        where = slice.getStringExtra("whereClause");
        expect(slice, ExpenseCategoryExpandableActivities.class, "account", "Home", "whereClause", where, "title", "Food", "tabId", 0);
        assertEquals(1, expenses(where));
    }

    @Test
    public void lastMonthsPieEndsWhereThisMonthBegins() {
        setting("MY_ACCOUNT_NAMES", "Home");
        Calendar day = Calendar.getInstance();
        // The first row is at exactly midnight on the 1st of this month, the second on the 15th of
        // last month.
        day.set(day.get(Calendar.YEAR), day.get(Calendar.MONTH), 1, 0, 0, 0);
        day.set(Calendar.MILLISECOND, 0);
        expense("Home", "800", "Rent", "", "", "", day.getTimeInMillis());
        day.add(Calendar.MONTH, -1);
        day.set(Calendar.DATE, 15);
        expense("Home", "120", "Car", "", "", "", day.getTimeInMillis());
        MainActivity main = start("Home");
        View home = page(main);
        ((Spinner) home.findViewById(R.id.dateSpinner)).setSelection(1);
        idle();
        // the row at midnight on the 1st belongs to this month: last month's pie holds Car alone
        home.findViewById(R.id.chart2).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
        Intent slice = shadowOf(main).getNextStartedActivity();
        assertEquals("Car", slice.getStringExtra("title"));
        assertEquals(1, expenses(slice.getStringExtra("whereClause")));
    }

    @Test
    public void eachDrawerItemOptionShortcutAndMoreItemOpensItsScreen() {
        twoAccounts();
        MainActivity main = start("Work");
        NavigationView drawer = main.findViewById(R.id.nav_view);
        // Each row holds a menu id, the screen it must start and its exact extras, which
        // copyOfRange cuts out for expect. NoteList, DebtList and AboutUs start from the drawer
        // with no extras.
        Object[][] drawerItems = {
                { R.id.more, MoreFeatures.class, "tabId", 1, "account", "Work" },
                { R.id.note, NoteList.class },
                { R.id.reminder, ExpenseReminderList.class, "tabId", 1, "account", "Work" },
                { R.id.savings, ExpenseSavingsFragmentList.class, "account", "Work" },
                { R.id.debt, DebtList.class },
                { R.id.tools, ExpenseTools.class, "tabId", 1, "account", "Work" },
                { R.id.settings, Settings.class, "tabId", 1, "account", "Work", "new_home_settings", true },
                { R.id.about, AboutUs.class } };
        for (Object[] item : drawerItems) {
            drawer.getMenu().performIdentifierAction((Integer) item[0], 0);
            expect(shadowOf(main).getNextStartedActivity(), (Class<?>) item[1], Arrays.copyOfRange(item, 2, item.length));
        }
        // the upgrade item is hidden in the pro package
        assertFalse(drawer.getMenu().findItem(R.id.pro).isVisible());

        ArrayList<String> accountList = new ArrayList<String>(Arrays.asList("Home", "Work", "All"));
        // The options menu's account item passes the same accountList as the add button, with All
        // last.
        shadowOf(main).clickMenuItem(R.id.account);
        expect(shadowOf(main).getNextStartedActivity(), ExpenseAccountList.class, "tabId", 1, "account", "Work", "accountList",
                accountList);
        shadowOf(main).clickMenuItem(R.id.search);
        expect(shadowOf(main).getNextStartedActivity(), ExpenseSearch.class);

        View work = page(main);
        // DebtList opened from the page's shortcut carries account and tabId, unlike the drawer
        // item above.
        Object[][] shortcuts = {
                { R.id.summary, ExpenseAccountSummary.class, "account", "Work" },
                { R.id.repeating, ExpenseRepeatingList.class, "account", "Work", "tabId", 1 },
                { R.id.budget, ExpenseBudgetFragmentList.class, "account", "Work" },
                { R.id.transfer, ExpenseRepeatingTransferList.class, "account", "Work", "tabId", 1 },
                { R.id.chart, ChartNewList.class, "account", "Work", "tabId", 1 },
                { R.id.calendar, CaldroidActivity.class, "account", "Work", "tabId", 1 },
                { R.id.debt, DebtList.class, "account", "Work", "tabId", 1 } };
        for (Object[] item : shortcuts) {
            work.findViewById((Integer) item[0]).performClick();
            expect(shadowOf(main).getNextStartedActivity(), (Class<?>) item[1], Arrays.copyOfRange(item, 2, item.length));
        }

        Object[][] more = {
                { R.id.account_group, ExpenseAccountGroup.class }, { R.id.backup, ExpenseDataBackupNew.class },
                { R.id.hidden_account, ExpenseAccountHiddenList.class },
                { R.id.monthly_activities, ExpenseAccountActivitiesMonthly.class },
                { R.id.monthly_compare_chart, ExpenseAccountListOverviewMonthly.class },
                { R.id.activities, ExpenseAccountActivitiesBalance.class }, { R.id.date_view, ExpenseAccountListOverview.class },
                { R.id.category_view, ExpenseAccountSummaryNew.class }, { R.id.search_report, ExpenseCustomActivities.class },
                { R.id.displaySettings, DisplaySettingsNew.class } };
        // The more button opens a popup whose items must match the table one for one. Clicks go
        // through the popup's listener, and every item passes tabId 1 and account Work.
        work.findViewById(R.id.more).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        assertEquals(more.length, popup.getMenu().size());
        for (Object[] item : more) {
            shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem((Integer) item[0]));
            expect(shadowOf(main).getNextStartedActivity(), (Class<?>) item[1], "tabId", 1, "account", "Work");
        }

        // the home page choice: the old home page button restarts the launcher with HOMEPAGE off
        drawer.getMenu().performIdentifierAction(R.id.homepage, 0);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // The negative button is the old home page choice. It stores HOMEPAGE false and restarts
        // the launcher as a new task that clears the back stack.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        Intent restart = shadowOf(main).getNextStartedActivity();
        expect(restart, ExpenseManager.class);
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK,
                restart.getFlags());
        assertFalse(prefs.getBoolean("HOMEPAGE", true));
    }

    @Test
    public void exitRunsTheWeeklyBackupAndSchedulesBothAlarms() {
        twoAccounts();
        // A fake MediaStore provider records inserted files, and the external files URI with id 7
        // gets an in-memory output stream, so the backup written on exit has somewhere to go.
        Robolectric.setupContentProvider(Media.class, MediaStore.AUTHORITY);
        shadowOf(context.getContentResolver()).registerOutputStream(
                ContentUris.withAppendedId(MediaStore.Files.getContentUri("external"), 7), new ByteArrayOutputStream());
        MainActivity main = start(null);
        // Back with the drawer closed and no exit prompt takes the exit path: the backup, the
        // BACKUP_DATE stamp, the two alarms and finish.
        main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        idle();

        String today = StringUtils.formatNow("yyyy-MM-dd");
        assertEquals(1, Media.inserted.size());
        assertEquals("ExpenseManager-" + today + ".db", Media.inserted.get(0).getAsString(MediaStore.MediaColumns.DISPLAY_NAME));
        assertEquals(today, prefs.getString("BACKUP_DATE", ""));
        List<ShadowAlarmManager.ScheduledAlarm> alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE))
                .getScheduledAlarms();
        assertEquals(2, alarms.size());
        List<String> scheduled = new ArrayList<String>();
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms)
            scheduled.add(shadowOf(alarm.operation).getSavedIntent().getComponent().getShortClassName() + "/" + alarm.interval);
        // Intervals are in milliseconds: the alerts receiver repeats every 7,200,000 ms, two
        // hours, and the sync receiver every 600,000 ms, ten minutes.
        assertTrue(scheduled.toString(), scheduled.contains("com.garvador.ExpenseAlertsReceiver/7200000"));
        assertTrue(scheduled.toString(), scheduled.contains("com.garvador.ExpenseSyncReceiver/600000"));
        assertTrue(main.isFinishing());
    }

    @Test
    public void aSingleAccountHidesTheTabStrip() {
        // no account names stored: the one account is Personal Expense, and the name is saved
        MainActivity main = start(null);
        assertEquals(View.GONE, main.findViewById(R.id.tabs).getVisibility());
        assertEquals(1, ((ViewPager) main.findViewById(R.id.viewpager)).getAdapter().getCount());
        // With one account, the page shows titleLayout2.
        assertEquals(View.VISIBLE, page(main).findViewById(R.id.titleLayout2).getVisibility());
        assertEquals("Personal Expense", setting("MY_ACCOUNT_NAMES"));
    }

    @Test
    public void tabsFollowTheAllFirstSettingAndAReturnedAccount() {
        twoAccounts();
        setting("selectAllFirstTab", "YES");
        // Default_Account_Index 1 names the second account, Work, which is selected even with All
        // at position 0. An account extra overrides it, and Home then sits at position 1 behind
        // All.
        setting("Default_Account_Index", "1");
        MainActivity main = start(null);
        ViewPager pager = main.findViewById(R.id.viewpager);
        assertEquals("All", pager.getAdapter().getPageTitle(0));
        assertEquals("Work", pager.getAdapter().getPageTitle(pager.getCurrentItem()));
        main = start("Home");
        pager = main.findViewById(R.id.viewpager);
        assertEquals(1, pager.getCurrentItem());

        // the account list adds an account and returns it: the tabs are rebuilt and show it
        shadowOf(main).clickMenuItem(R.id.account);
        Intent started = shadowOf(main).getNextStartedActivity();
        setting("MY_ACCOUNT_NAMES", "Home,Work,Car");
        // The stored names are changed before the result arrives, so the rebuilt tabs include Car.
        // That gives four pages, Car selected and ExpenseManager.accountNames refreshed.
        shadowOf(main).receiveResult(started, Activity.RESULT_OK, new Intent().putExtra("account", "Car"));
        idle();
        assertEquals(4, pager.getAdapter().getCount());
        assertEquals("Car", pager.getAdapter().getPageTitle(pager.getCurrentItem()));
        assertEquals("Home,Work,Car", ExpenseManager.accountNames);
    }

    @Test
    public void aCancelledScreenLockClosesTheApp() {
        // With SCREEN_LOCK on and a secure keyguard, the home page starts a prompt for result with
        // request code 99. Returning RESULT_CANCELED finishes the activity.
        prefs.edit().putBoolean("SCREEN_LOCK", true).commit();
        shadowOf((KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE)).setIsDeviceSecure(true);
        MainActivity main = start(null);
        ShadowActivity.IntentForResult prompt = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(99, prompt.requestCode);
        shadowOf(main).receiveResult(prompt.intent, Activity.RESULT_CANCELED, null);
        assertTrue(main.isFinishing());
    }

    @Test
    public void backClosesAnOpenDrawerFirstAndTheExitPromptAsks() {
        prefs.edit().putBoolean("EXIT_PROMPT", true).commit();
        MainActivity main = start(null);
        DrawerLayout drawer = main.findViewById(R.id.drawer);
        // Opened without animation, so the drawer counts as open at once.
        drawer.openDrawer(GravityCompat.START, false);
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        // an open drawer is only closed: no prompt, no alarms
        main.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        idle();
        assertEquals(null, ShadowAlertDialog.getLatestDialog());
        assertEquals(0, shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms().size());
        assertFalse(main.isFinishing());
        drawer.closeDrawer(GravityCompat.START, false);
        // A second back, with the drawer closed, shows the EXIT_PROMPT dialog instead of
        // finishing. Only the dialog's positive button finishes the activity.
        main.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        idle();
        assertFalse(main.isFinishing());
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(main.isFinishing());
    }

    private static void tap(View chart, float slot, int slots) {
        // x is the centre of column slot out of slots equal columns across the chart. On a 1200 px
        // wide chart, slot 9 of 12 gives 1200 × 9.5 / 12 = 950.
        float x = chart.getWidth() * (slot + 0.5f) / slots;
        chart.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, 1, 0));
    }

    @Test
    public void incomeModeChartsOpenSubcategoriesTheOtherBucketAndTheDay() {
        setting("MY_ACCOUNT_NAMES", "Home");
        // eleven income sources: the pie shows nine, then "Other (2 items)" for S10 and S11
        for (int i = 1; i <= 11; i++)
            expense("Home", String.valueOf(120 - 10 * i), "Income", "S" + i, "", "", now);
        MainActivity main = start(null);
        View home = page(main);
        ((RadioButton) home.findViewById(R.id.rdIncome)).setChecked(true);
        idle();

        View pie = home.findViewById(R.id.chart2);
        // Taps split the pie's width into twelve columns: column 0 reaches S1's slice and column 9
        // the Other slice.
        tap(pie, 0, 12);
        Intent slice = shadowOf(main).getNextStartedActivity();
        assertEquals("S1", slice.getStringExtra("title"));
        assertEquals(1, expenses(slice.getStringExtra("whereClause")));
        tap(pie, 9, 12);
        slice = shadowOf(main).getNextStartedActivity();
        assertEquals("Other (2 items)", slice.getStringExtra("title"));
        // The Other slice's where clause matches just the rows S10 and S11, since adding the
        // subcategory filter leaves the count at 2.
        assertEquals(2, expenses(slice.getStringExtra("whereClause") + " and subcategory in ('S10','S11')"));
        assertEquals(2, expenses(slice.getStringExtra("whereClause")));

        // the last bar is today: it opens today's income
        tap(home.findViewById(R.id.chart1), 6, 7);
        Intent day = shadowOf(main).getNextStartedActivity();
        expect(day, ExpenseAccountActivities.class, "account", "Home", "whereClause", day.getStringExtra("whereClause"), "title",
                StringUtils.formatNow("yyyy-MM-dd"), "tabId", 0);
        // The day's where clause counts all eleven income rows seeded at now.
        assertEquals(11, expenses(day.getStringExtra("whereClause")));
    }
}
