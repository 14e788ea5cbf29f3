/*
 * Records a loan through the debt list's dialog and then pays part of it back through the same
 * list. fill always writes into the newest alert dialog, so it must be called while the debt
 * dialog is on top. The assertions read the stored rows through SQL and the list text through a
 * freshly built row view. The payment row points at the debt row, and the list works out what is
 * paid and what is left from that link.
 */
package com.garvador;

import static com.garvador.MoneyTestData.*;
import static com.garvador.SharedTestData.*;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.garvador.pro.R;

import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class DebtTest {

	/**
	 * Looks the dialog up on every call; it always takes the latest one Robolectric has seen.
	 */
	private static void fill(int id, String text) {
		Dialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) dialog.findViewById(id)).setText(text);
	}

	private static String shown(ListView list, int id) {
		// Builds row 0 again from the adapter with no recycled view, so the text reflects the
		// current data.
		return ((TextView) list.getAdapter().getView(0, null, list).findViewById(id)).getText().toString();
	}

	@Test
	public void lentMoneyIsRecordedAndAPaymentOnItLowersWhatIsLeft() {
		DebtList debts = start(DebtList.class, new Intent(RuntimeEnvironment.getApplication(), DebtList.class));
		// Menu item 0 opens the new-debt dialog.
		shadowOf(debts).clickMenuItem(0);
		fill(R.id.debtPerson, "Anna");
		fill(R.id.debtAmount, "100");
		fill(R.id.debtDueDate, "2031-06-30");
		answer(DialogInterface.BUTTON_POSITIVE);
		// The debt is stored as an ordinary transaction, marked "$Debt" in property3, with the due
		// date in expense_tag and the person in property.
		List<Map<String, String>> debt = rows("select * from expense_report");
		assertEquals(1, debt.size());
		assertEquals("Uncategorized", debt.get(0).get("category"));
		assertEquals("$Debt", debt.get(0).get("property3"));
		assertEquals("2031-06-30", debt.get(0).get("expense_tag"));
		assertEquals("Anna", debt.get(0).get("property"));

		ListView list = (ListView) debts.findViewById(R.id.listview);
		// Tapping the debt opens the payment dialog, prefilled with the full amount of 100.00.
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
		assertEquals("100.00", ((EditText) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.debtAmount)).getText().toString());
		fill(R.id.debtAmount, "40");
		answer(DialogInterface.BUTTON_POSITIVE);
		Map<String, String> payment = rows("select * from expense_report where _id=2").get(0);
		assertEquals("Income", payment.get("category"));
		// The payment's expense_tag holds the debt's _id, which ties the two rows together. 100 −
		// 40 leaves 60.
		assertEquals(debt.get(0).get("_id"), payment.get("expense_tag"));
		assertEquals("Paid: 40.00", shown(list, R.id.text3));
		assertEquals("Balance: 60.00", shown(list, R.id.text4));
	}
}
