/*
 * Opens the currency converter against a local rates server, whose address is passed in through
 * the rates.host system property. The tests check the fetched rate, the one-to-one fallback when
 * the server is gone, a typed rate, and cancelling a bookmark delete. open makes the rates task
 * run inline and then drains the main looper, so results are on screen before any assertion. stop
 * undoes the executor override and the property, and stops any server still running.
 */
package com.garvador;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garvador.pro.R;

import java.io.File;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import stubs.rates.RatesReplacementServer;

@RunWith(RobolectricTestRunner.class)
public class CurrencyConverterTest {
    private RatesReplacementServer server;

    @After public void stop() {
        // Clears the inline executor and the host property, so the next test starts from the
        // defaults.
        ShadowPausedAsyncTask.reset();
        System.clearProperty("rates.host");
        if (server != null) server.stop();
    }

    private CurrencyConverter open() {
        // the rates task runs as it is started; its result is posted to the main looper
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        CurrencyConverter activity = ToolsTestData.openFromTools(CurrencyConverter.class);
        // Runs the task's posted result, so the result views are filled before open returns.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    @Test public void fetchesUsdEurFromTheServerAndConvertsAnAmount() throws Exception {
        server = new RatesReplacementServer(new File("stubs/stubs/rates/rates.csv"), 0);
        // Points the activity's rates request at the local server on whatever port it was given.
        System.setProperty("rates.host", "127.0.0.1:" + server.getPort());
        CurrencyConverter activity = open();
        assertEquals("1 USD = 0.92 EUR", ((TextView) activity.findViewById(R.id.converterResult)).getText().toString());

        ((EditText) activity.findViewById(R.id.amountInput)).setText("250");
        // The reverse direction divides: 250 / 0.92 = 271.739…, shown as 271.73913.
        assertEquals("250 EUR = 271.73913 USD", ((TextView) activity.findViewById(R.id.reverseResult)).getText().toString());
        activity.findViewById(R.id.okButton).performClick();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(ExpenseNewTransaction.class.getName(), started.getComponent().getClassName());
        // The amount handed to the new-transaction form is 250 × 0.92 = 230, with the pair written
        // out as its description.
        assertEquals("230", started.getStringExtra("amount"));
        assertEquals("Cash", started.getStringExtra("account"));
        assertEquals("250 USD = 230 EUR", started.getStringExtra("description"));
    }

    @Test public void serverDownGivesTheOneToOneRateAndATypedRateOverridesIt() throws Exception {
        server = new RatesReplacementServer(new File("stubs/stubs/rates/rates.csv"), 0);
        System.setProperty("rates.host", "127.0.0.1:" + server.getPort());
        // The port is recorded before the server stops, so the request reaches a closed port and
        // fails. The screen then falls back to a rate of 1.
        server.stop();
        server = null;
        CurrencyConverter activity = open();
        TextView result = activity.findViewById(R.id.converterResult);
        assertEquals("1 USD = 1 EUR", result.getText().toString());

        ((EditText) activity.findViewById(R.id.exchRateInput)).setText("0.5");
        // A typed rate replaces the current one straight away, with no further request.
        assertEquals("1 USD = 0.5 EUR", result.getText().toString());
    }

    @Test public void cancellingTheDeleteOfABookmarkKeepsIt() throws Exception {
        server = new RatesReplacementServer(new File("stubs/stubs/rates/rates.csv"), 0);
        System.setProperty("rates.host", "127.0.0.1:" + server.getPort());
        // The stored pair shows up as the first child of the bookmark row.
        SharedTestData.setting("CURRENCY_PAIR", "USD-EUR");
        CurrencyConverter activity = open();
        TextView bookmark = (TextView) ((LinearLayout) activity.findViewById(R.id.bookmarkLayout)).getChildAt(0);
        assertEquals("USD-EUR", bookmark.getText().toString());
        bookmark.performLongClick();
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertEquals("USD-EUR", SharedTestData.setting("CURRENCY_PAIR"));
    }
}
