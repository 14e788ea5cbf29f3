/*
 * Builds the backup page's HTML from the backup.html asset by filling its placeholder tokens with
 * the account list, the index of the preselected account and localized labels. The result is then
 * passed to HtmlPageBuilder.wrapPage.
 */
package app.report;

import android.content.Context;

import app.ui.ExpenseDatabase;
import app.ui.StringUtils;

import com.garvador.ExpenseUtils;
import com.garvador.pro.R;

import java.util.List;
import java.util.Map;

public class BackupPage {

    public static String buildBackupPage(Context context, ExpenseDatabase db,
                                         Map<String, String> paramMap){
         String text = "";
            try
            {
                text = WebPageHandler.readAsset(context, "backup.html");
                String accountListStr = ExpenseUtils.getSetting(context, db,"MY_ACCOUNT_NAMES", "Personal Expense");
                List<String> accountList = StringUtils.split(accountListStr);
                // With more than one account, "All" is put first in both the string and the list
                // so that the index computed below follows the option order on the page. For
                // example, "A,B" becomes "All,A,B", and selecting "B" gives index 2.
                if (accountList.size() > 1)
                {
                    accountListStr = "All," + accountListStr;
                    accountList.add(0, "All");
                }

                text = text.replace("accountListStr", accountListStr);
                String accountsSelectedIndex = "";
                if (paramMap.get("account_select") != null) {
                    // indexOf returns -1 when the posted account is not in the list, and that -1
                    // is written into the page unchanged.
                    accountsSelectedIndex = accountList.indexOf(paramMap.get("account_select")) + "";
                } else {
                    accountsSelectedIndex = "0";
                }
                text = text.replaceAll("account_default_index", accountsSelectedIndex);
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }

        // The labels are replaced outside the try so they still run after a failure. If reading
        // the asset throws, text is still "" and these replacements do nothing.
        text = text.replaceAll("label_account", context.getString(R.string.account));
        text = text.replaceAll("label_export_to_pc", context.getString(R.string.export_to_pc));
        text = text.replaceAll("label_import_from_pc", context.getString(R.string.import_from_pc));
        text = text.replaceAll("label_export_file_to_pc_msg", context.getString(R.string.export_to_pc_msg));
        text = text.replaceAll("label_import_file_from_pc_msg", context.getString(R.string.import_from_pc_msg));
        text = text.replaceAll("label_export_receipt_to_pc_msg", context.getString(R.string.export_receipt_to_pc_msg));
        text = text.replaceAll("label_import_receipt_from_pc_msg", context.getString(R.string.import_receipt_from_pc_msg));

        return HtmlPageBuilder.wrapPage(context, text);

    }

}
