/*
 * Checks PinReset. The screen shows the stored security question. On OK, a matching answer with
 * the same pin entered twice writes the pin, Base642-encoded, under NEW_PIN and finishes the
 * screen. The @Before step seeds the question and answer in the preferences file the screen reads.
 */
package com.garvador;

import static com.garvador.SharedTestData.text;
import static com.garvador.SharedTestData.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import app.ui.Base642;

import com.garvador.pro.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class PinResetTest {
    private SharedPreferences prefs;

    @Before
    public void setQuestion() {
        prefs = RuntimeEnvironment.getApplication().getSharedPreferences("MY_PORTFOLIO_TITLES", Context.MODE_PRIVATE);
        prefs.edit().putString("SECURITY_QUESTION", "First pet?").putString("SECURITY_ANSWER", "Rex").commit();
    }

    /**
     * Fills the answer, the new pin and its confirmation, presses OK and returns the screen for
     * checks.
     */
    private PinReset answer(String answer, String pin, String confirm) {
        PinReset screen = Robolectric.buildActivity(PinReset.class).setup().get();
        type(screen, R.id.securityAnswerEditText, answer);
        type(screen, R.id.choosePinEditText, pin);
        type(screen, R.id.confirmPinEditText, confirm);
        screen.findViewById(R.id.okButton).performClick();
        return screen;
    }

    @Test
    public void rightAnswerResetsThePin() {
        // " rex " passes against the stored "Rex", so the answer is matched ignoring case and
        // surrounding spaces.
        PinReset screen = answer(" rex ", "4321", "4321");
        assertEquals("First pet?", text(screen, R.id.securityQuestionText));
        assertEquals(Base642.encodeToString("4321"), prefs.getString("NEW_PIN", null));
        assertTrue(screen.isFinishing());
    }

    @Test
    public void wrongAnswerShortOrUnmatchedPinIsRefused() {
        // Each entry breaks one rule: a wrong answer, a three-digit pin, and a confirmation that
        // differs. Each one keeps the screen open behind a dialog.
        for (String[] entry : new String[][] { { "Max", "4321", "4321" }, { "Rex", "432", "432" }, { "Rex", "4321", "1234" } }) {
            PinReset screen = answer(entry[0], entry[1], entry[2]);
            assertFalse(screen.isFinishing());
            assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        }
        // None of the refused attempts may write NEW_PIN.
        assertNull(prefs.getString("NEW_PIN", null));
    }
}
