/*
 * Takes a screenshot of the home page and checks nothing. It stores two accounts and four
 * transactions, finds the launcher activity named in the manifest and starts it. It then starts
 * the activity the launcher opened and draws its decor view into target/screen.png. Native
 * graphics mode and fixed device qualifiers make the drawing real pixels at a set size.
 */
package com.garvador;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import app.ui.ExpenseDatabase;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * Not a test: starts the app the way the launcher does and saves the home page it reaches as
 * target/screen.png. Run it with: mvn -o test -Dtest=StartExample
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
public class StartExample {

    @Test
    public void start() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // two accounts with a few of this week's transactions, so the page has something to show
        ExpenseDatabase db = new ExpenseDatabase(app).open();
        // Names both accounts so the home page shows them.
        ExpenseUtils.setPreference(app, db, "expense_preference", "MY_ACCOUNT_NAMES", "Personal Expense,Business");
        long now = System.currentTimeMillis();
        String[][] rows = { { "Personal Expense", "Income", "Salary", "2500" }, { "Personal Expense", "Food", "Groceries", "84.20" },
                { "Personal Expense", "Transportation", "Fuel", "45" }, { "Business", "Office", "Supplies", "120" } };
        // Transaction i is dated i minutes before now, so they keep a fixed order and all fall in
        // this week.
        for (int i = 0; i < rows.length; i++) {
            db.insert("expense_report", db.createExpenseValues(rows[i][0], rows[i][3], rows[i][1], rows[i][2], "Cash",
                    "", "", "Shop " + (i + 1), "", "", "", "", "", "", "", now - i * 60000L, now));
        }
        db.close();
        // Stored before launch in the preferences file the app's screens read.
        app.getSharedPreferences("MY_PORTFOLIO_TITLES", Context.MODE_PRIVATE).edit().putInt("versionCode", 1).commit();
        // AsyncTasks run at once on the calling thread, so data loaded in the background is on the
        // page before it is drawn.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);

        // the launcher that the manifest names
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        // Takes the first activity in this package that answers MAIN with the LAUNCHER category;
        // get(0) throws if there is none.
        ResolveInfo launcher = app.getPackageManager().queryIntentActivities(launch, 0).get(0);
        Class<? extends Activity> launcherClass = Class.forName(launcher.activityInfo.name).asSubclass(Activity.class);
        Activity start = Robolectric.buildActivity(launcherClass, launch).setup().get();
        // it opens the home page
        Intent home = shadowOf(start).getNextStartedActivity();
        Activity page = Robolectric.buildActivity(Class.forName(home.getComponent().getClassName()).asSubclass(Activity.class), home)
                .setup().get();
        // Lets posted UI work finish before the page is drawn.
        shadowOf(Looper.getMainLooper()).idle();

        View window = page.getWindow().getDecorView();
        // The bitmap takes the window's size as laid out under the configured qualifiers.
        Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(bitmap));
        // The path is relative to the directory the test runs in.
        File file = new File("target/screen.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Home page saved as " + file.getAbsolutePath());
    }
}
