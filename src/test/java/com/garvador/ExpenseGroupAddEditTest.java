/*
 * Covers the category form. It types a name and comma-separated subcategories and can pick or
 * reset an icon through the icon screen, feeding that screen's result back into the form. On save,
 * the form writes one expense_category row per subcategory and stores the icon in the
 * CATEGORY_ICON setting under the category's name. A second test reopens a saved category from the
 * picker's icon, renames it and checks that rows and the icon move to the new name. It also checks
 * that blank or duplicate names are refused with RESULT_CANCELED.
 */
package com.garvador;

import static com.garvador.SharedTestData.count;
import static com.garvador.SharedTestData.setting;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.EditText;
import android.widget.ExpandableListView;

import com.garvador.pro.R;

import java.util.HashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class ExpenseGroupAddEditTest {

    /**
     * Counts the category rows with one exact category and subcategory pair.
     */
    private static final String CATEGORY_ROWS = "select _id from expense_category where category=? and subcategory=?";

    private static void type(Activity form, String name, String subcategories) {
        ((EditText) form.findViewById(R.id.categoryName)).setText(name);
        ((EditText) form.findViewById(R.id.subcategories)).setText(subcategories);
    }

    @Test
    public void addsACategoryWithTwoSubcategoriesAndAnIconThenEditsIt() {
        ExpenseGroupAddEdit form = Robolectric.buildActivity(ExpenseGroupAddEdit.class).setup().get();
        // The space after the comma is trimmed: the saved rows below are "Fuel" and "Parking".
        type(form, "Car", "Fuel, Parking");
        form.findViewById(R.id.categoryIcon).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(form).getNextStartedActivityForResult();
        // Starts the icon screen with the intent the form sent, so it can return a result to the
        // form.
        ExpenseCategoryIconSelection icons = Robolectric.buildActivity(ExpenseCategoryIconSelection.class, pick.intent).setup().get();
        // Icon views are found by the drawable's id, so this clicks the fuel icon.
        icons.findViewById(R.drawable.cat_fuel).performClick();
        // Hands the icon screen's result code and intent back to the form as the answer to its
        // request.
        shadowOf(form).receiveResult(pick.intent, shadowOf(icons).getResultCode(), shadowOf(icons).getResultIntent());
        form.findViewById(R.id.save).performClick();

        assertEquals(1, count(CATEGORY_ROWS, "Car", "Fuel"));
        assertEquals(1, count(CATEGORY_ROWS, "Car", "Parking"));
        assertEquals(2, count("select _id from expense_category"));
        // CATEGORY_ICON is a serialized map from category name to drawable name.
        assertEquals("cat_fuel", ExpenseUtils.stringToMap(setting("CATEGORY_ICON")).get("Car"));
        // The form returns the saved name to its caller in the "category" extra.
        assertEquals("Car", shadowOf(form).getResultIntent().getStringExtra("category"));

        // the category picker's rows (ExpandableCategoryAdapter): the category's icon opens it with the extra "category"
        ExpenseCategoryExpandableList picker = Robolectric.buildActivity(ExpenseCategoryExpandableList.class).setup().get();
        ExpandableListView categories = (ExpandableListView) picker.findViewById(R.id.listview);
        // Group 0 is the only category. Clicking its icon opens the form for editing.
        categories.getExpandableListAdapter().getGroupView(0, false, null, categories).findViewById(R.id.icon).performClick();
        pick = shadowOf(picker).getNextStartedActivityForResult();
        // The edit request uses request code 1 and carries the category name.
        assertEquals("Car 1", pick.intent.getStringExtra("category") + " " + pick.requestCode);
        ExpenseGroupAddEdit edit = Robolectric.buildActivity(ExpenseGroupAddEdit.class, pick.intent).setup().get();
        // Saved subcategories are loaded back joined by commas with no spaces.
        assertEquals("Fuel,Parking", ((EditText) edit.findViewById(R.id.subcategories)).getText().toString());
        // Renames the category and adds one subcategory in the same save.
        type(edit, "Auto", "Fuel,Parking,Tolls");
        edit.findViewById(R.id.save).performClick();

        // The rename replaces the old rows, leaving three under the new name and none under the
        // old one.
        assertEquals(0, count("select _id from expense_category where category='Car'"));
        assertEquals(3, count("select _id from expense_category where category='Auto'"));
        HashMap<String, String> iconMap = ExpenseUtils.stringToMap(setting("CATEGORY_ICON"));
        // The icon entry moves to the new name, and the old key is removed.
        assertEquals("cat_fuel", iconMap.get("Auto"));
        assertNull(iconMap.get("Car"));
        assertEquals(Activity.RESULT_OK, shadowOf(edit).getResultCode());
    }

    @Test
    public void resetIconAndRefusedNames() {
        ExpenseGroupAddEdit form = Robolectric.buildActivity(ExpenseGroupAddEdit.class).setup().get();
        type(form, "Food", "");
        form.findViewById(R.id.categoryIcon).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(form).getNextStartedActivityForResult();
        ExpenseCategoryIconSelection icons = Robolectric.buildActivity(ExpenseCategoryIconSelection.class, pick.intent).setup().get();
        // Menu item 0 on the icon screen resets the icon choice.
        shadowOf(icons).clickMenuItem(0);
        shadowOf(form).receiveResult(pick.intent, shadowOf(icons).getResultCode(), shadowOf(icons).getResultIntent());
        form.findViewById(R.id.save).performClick();
        // a category without subcategories is one row; the reset icon leaves it out of CATEGORY_ICON
        assertEquals(1, count(CATEGORY_ROWS, "Food", ""));
        // With the icon reset, nothing is stored and the map stays empty.
        assertEquals("{}", setting("CATEGORY_ICON"));

        // An empty name and the existing "Food" are both refused.
        for (String name : new String[] { "", "Food" }) {
            ExpenseGroupAddEdit again = Robolectric.buildActivity(ExpenseGroupAddEdit.class).setup().get();
            type(again, name, "Lunch");
            again.findViewById(R.id.save).performClick();
            assertEquals(Activity.RESULT_CANCELED, shadowOf(again).getResultCode());
        }
        // Neither refused save adds a row, so only the Food row remains.
        assertEquals(1, count("select _id from expense_category"));
    }
}
