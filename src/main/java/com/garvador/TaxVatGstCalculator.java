/*
 * Runs a tax/VAT/GST keypad calculator. Key presses edit an expression field that a text watcher
 * reformats through formatInput after every change. The equal key, or a percent that follows + or
 * −, calls calculate. calculate evaluates the expression and, through applyPercent, splits it into
 * net, tax, tax% and total. It stores these in a row map in historyRows. That list is shared by
 * the on-screen history adapter, the grand-total dialog, the per-row detail dialog, saveHistory
 * and the settings screen. setupViews reads the shared preferences (theme, decimals, quick-percent
 * labels) and wires every view, and it runs again when settings return OK.
 */
package com.garvador;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import app.ui.StringUtils;

import java.io.Serializable;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import math.ExpressionEvaluator;

public class TaxVatGstCalculator extends AppCompatActivity implements View.OnClickListener {

    private Button digit0Button;
    private Button digit1Button;
    private Button digit2Button;
    private Button digit3Button;
    private Button digit4Button;
    private Button digit5Button;
    private Button digit6Button;
    private Button digit7Button;
    private Button digit8Button;
    private Button digit9Button;
    private Button dotButton;
    private Button divButton;
    private Button mulButton;
    private Button minButton;
    private Button plusButton;
    private Button equalButton;
    private Button clearAllButton;
    private ImageButton deleteButton;
    private Button percentButton;
    private Button grandTotalButton;
    private Button plus1Button, plus2Button, plus3Button, plus4Button, plus5Button;
    private Button minus1Button, minus2Button, minus3Button, minus4Button, minus5Button;
    /**
     * Holds the expression being typed; after each calculation it is replaced by the result so the
     * next key press continues from it.
     */
    EditText expressionInput;

    /**
     * Static, so the static evaluate method and every instance round with the same value;
     * setupViews reloads it from preferences, defaulting to 2.
     */
    public static int decimalPlaces = 2;
    /**
     * Always this activity; the static getActivity helper returns it for use inside anonymous
     * listeners.
     */
    private Activity activity = this;
    ListView listView;
    /**
     * One map per successful calculation, keyed by expression, result, net, tax, tax%, total, id
     * and sometimes taxExpression; created in onCreate before setupViews so the adapter can bind
     * to it.
     */
    List<Map<String, String>> historyRows;
    ResultRowAdapter rowAdapter;
    /**
     * The last grand-total dialog, kept so the entry dialog's edit button can close it as well.
     */
    DialogInterface resultDialog;

    /**
     * True only after calculate succeeds; deleting, typing or editing a row from the detail dialog
     * sets it back to false.
     */
    boolean calculated = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The theme must be applied before setContentView so that the layout is inflated with it.
        ExpenseUtils.applyTheme(this, true);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        setTitle("TAX/VAT/GST");
        setContentView(com.garvador.pro.R.layout.tax_vat_gst_calculator);
        // Tells the window it does not need the input method, so the system soft keyboard stays
        // away and the on-screen keypad drives the field.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM,
                WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);

        historyRows = new ArrayList<>();
        setupViews();
    }

    /**
     * Both ASCII and display forms count as operators, i.e. plus, hyphen minus, the display minus,
     * multiply and divide signs, slash and asterisk.
     */
    public static boolean isOperatorChar(char c) {
        return "+-−×÷/*".indexOf(c) != -1;
    }

    /**
     * Only a one-character string can be an operator, so a quick-percent label such as +18% never
     * qualifies.
     */
    public static boolean isOperator(String t) {
        return t.length() == 1 && isOperatorChar(t.charAt(0));
    }

    /**
     * Inserts grouping into every number inside an expression while leaving operators and other
     * characters in place. It returns the text unchanged for locales whose decimal separator is a
     * comma.
     */
    public static String formatInput(String input) {

        if ("".equals(input)) return input;

        if (new DecimalFormatSymbols(Locale.getDefault()).getDecimalSeparator() == ',') {

            return input;
        }
        // Existing grouping commas are stripped first so reformatting never doubles them.
        input = input.replaceAll(",", "");

        // A plain number is formatted in one step and skips the splitting below.
        if (StringUtils.isNumber(input))
            return StringUtils.formatNumber(input);

        // Each non-digit, non-dot character is wrapped in semicolons, so 1234+56.5 becomes
        // 1234;+;56.5 and splits into the number, operator, number pieces.
        String temp = "";
        for (int i = 0; i < input.length(); i++) {
            if (Character.isDigit(input.charAt(i)) || input.charAt(i) == '.') {
                temp += input.charAt(i);
            } else {
                temp = temp + ";" + input.charAt(i) + ";";
            }
        }

        String[] parts = temp.split(";");
        temp = "";
        for (int i = 0; i < parts.length; i++) {

            // Consecutive operators such as ×− leave empty pieces between their delimiters, and
            // these are skipped so nothing extra is joined back.
            if (!"".equals(parts[i])) {

                String s = parts[i];
                // Only pieces that start with a digit or dot are formatted; operators, percent
                // signs and other single characters are copied as they are.
                if (Character.isDigit(s.charAt(0)) || s.charAt(0) == '.') {

                    s = StringUtils.formatNumber(s);
                }
                temp += s;
            }
        }

        return temp;
    }

    /**
     * Returns the evaluated expression rounded to decimalPlaces, or an empty string both for blank
     * input and when the evaluator throws.
     */
    public static String evaluate(String term) {

        try {

            if (term.trim().equals("")) return "";

            return StringUtils.round(new ExpressionEvaluator().evaluate(term), decimalPlaces);
        } catch (Exception e) {

            e.printStackTrace();
            return "";
        }
    }

    /**
     * Evaluates the current input and, on success, appends a history row, puts the result back
     * into the field and refreshes the list. It returns false without adding a row when evaluation
     * gives back the same text it was given, which includes empty input.
     */
    private boolean calculate() {

        Map<String, String> aMap = new HashMap<>();
        String term = "";
        boolean success = true;

        try {

            term = expressionInput.getText().toString();
            aMap.put("expression", term);

            // translate the displayed operators into the ones the evaluator understands
            char[] trans = new char[]{'*', '/', '-'};
            char[] arabicTrans = new char[]{'×', '÷', '−'};
            // Maps the display signs ×, ÷ and − to the ASCII *, / and - that the evaluator reads;
            // the three replacements are independent, so their order does not matter.
            for (int i = 2; i >= 0; i--) {

                term = term.replace(arabicTrans[i], trans[i]);
            }
            // Grouping commas added by formatInput must go before evaluation.
            term = term.replaceAll(",", "");

            String result = evaluate(term);
            // An unchanged result means nothing was calculated, so no row is recorded and the list
            // is not refreshed.
            if (term.equals(result)) return false;
            term = StringUtils.formatNumber(result);
            aMap.put("resultWithEqual", " = " + term);

            // Defaults for a row with no percentage: net and total equal the result, and tax and
            // tax% stay empty; applyPercent overwrites them when a % is present.
            aMap.put("result", term);
            aMap.put("net", term);
            aMap.put("tax", "");
            aMap.put("tax%", "");
            aMap.put("total", term);

            if (aMap.get("expression").indexOf("%") != -1) {

                // The original display text is passed, since applyPercent looks for the display ×,
                // ÷ and − signs and strips commas itself.
                String x = applyPercent(expressionInput.getText().toString(), aMap);
                if (x != null) aMap.put("taxExpression", x);

                // In GST minus mode applyPercent replaces result with the backed-out net, so the
                // field and the summary use that value.
                term = aMap.get("result");
            }

            // Pairs the typed expression with the final value; saveHistory stores exactly this
            // string.
            aMap.put("expression_result", expressionInput.getText().toString() + " = " + term);
            // Row ids are 1-based and follow insertion order, so they restart at 1 after clear-all
            // empties the list.
            aMap.put("id", historyRows.size() + 1 + "");
            historyRows.add(aMap);

            expressionInput.setText(term);
            expressionInput.setSelection(term.length());
        } catch (Exception e) {

            e.printStackTrace();

            success = false;
        }

        // Reached after a success or a caught exception, but not after the early false return.
        if (rowAdapter != null) rowAdapter.notifyDataSetChanged();

        return success;
    }

    /**
     * Splits an expression ending in a percentage at its last + or −. Everything before that
     * operator is evaluated as the base amount, and the rest is the percentage. It fills net, tax,
     * tax% and possibly result/total in aMap and returns the tax line shown under the expression,
     * or null when there is no such operator or the last one is × or ÷.
     */
    private String applyPercent(String value, Map<String, String> aMap) {

        String term;
        try {

            term = value.replaceAll(",", "");

            // find the operator
            int j = -1;
            String sign = "";
            // Keeps overwriting sign and j, so the last operator wins: 5-3+18% gives the base 5-3,
            // evaluated to 2, and the percentage 18%.
            for (int i = 0; i < term.length(); i++) {

                char c = term.charAt(i);
                if (c == '−') c = '-';

                if (c == '+' || c == '-' || c == '×' || c == '÷') {

                    sign = c + "";
                    j = i;
                }
            }

            // Catches the case with no operator, where j would still be -1 and substring would
            // fail.
            if ("".equals(sign) || "×".equals(sign) || "÷".equals(sign)) return null; // % is only applied after + or -

            String preAmount = term.substring(0, j);
            String percentText = term.substring(j + 1);
            String percentage = percentText.replace("%", ""); // remove the %

            // The base may itself be an expression, so it goes through the evaluator rather than a
            // number parser.
            double pre = new ExpressionEvaluator().evaluate(preAmount);

            String n = StringUtils.formatNumber(StringUtils.round(pre, decimalPlaces));
            // Additive tax on the base, e.g. 1000+18% gives 1000 × 18 / 100 = 180.
            String tax = StringUtils.formatNumber(StringUtils.round(pre * StringUtils.parseDouble(percentage) / 100, decimalPlaces));

            // MINUS_PERCENT_MODE defaults to GST; any other stored value makes a minus percentage
            // subtract from the base, like the plus case.
            SharedPreferences settings = getSharedPreferences("MY_PORTFOLIO_TITLES", Context.MODE_PRIVATE);
            String minusPercentMode = settings.getString("MINUS_PERCENT_MODE", "GST");

            // In GST mode a minus percent removes tax that is already included. The amount before
            // the sign is treated as the tax-inclusive gross, and the net is backed out of it:
            // 1180−18% gives 1180 / 1.18 = 1000 net and 1180 − 1000 = 180 tax. The total stays at
            // the gross 1180.
            if (sign.equals("-") && "GST".equalsIgnoreCase(minusPercentMode)) {

                double newPre = pre / (1 + (StringUtils.parseDouble(percentage) / 100));
                String r = StringUtils.formatNumber(StringUtils.round(newPre, decimalPlaces));
                tax = StringUtils.formatNumber(StringUtils.round(pre - newPre, decimalPlaces));
                aMap.put("resultWithEqual", " = " + r);
                aMap.put("result", r);
                // Total is the raw text before the sign, not a rounded or formatted number.
                aMap.put("total", preAmount);
            }

            aMap.put("net", n);
            // For every minus, net follows result: the backed-out value in GST mode, otherwise the
            // evaluator's result. Only plus keeps the base as net.
            if (sign.equals("-")) {

                aMap.put("net", aMap.get("result"));
            }
            aMap.put("tax", tax);
            aMap.put("tax%", percentText);

            // For 1000+18% this builds the base, the sign and 18, then (+18%); the base is shown
            // rounded and formatted.
            return n + sign + percentage + " (" + sign + percentText + ")";
        } catch (Exception e) {

            e.printStackTrace();
            return null;
        }
    }

    /**
     * Lets anonymous listeners reach the activity field without naming the outer instance.
     */
    static Activity getActivity(TaxVatGstCalculator taxVatGstCalculator) {

        return taxVatGstCalculator.activity;
    }

    /**
     * Reads preferences and binds every view and listener. onActivityResult calls it again after
     * settings change, and because it reuses historyRows, the history survives that reload.
     */
    private void setupViews() {

        SharedPreferences settings = getSharedPreferences("MY_PORTFOLIO_TITLES", Context.MODE_PRIVATE);

        int color = settings.getInt("THEME_COLOR", 0);
        LinearLayout calculator = (LinearLayout) findViewById(com.garvador.pro.R.id.calc);
        int buttonColor;
        // Theme values 1 and anything above 3 get the dark variant, a black keypad background and
        // a lighter accent; 0, 2 and 3 keep the default background with the other accent.
        if (color == 1 || color > 3) {

            buttonColor = 0xFF1DE9B6;
            calculator.setBackgroundResource(com.garvador.pro.R.drawable.background_solid_black);
        } else {
            buttonColor = 0xFF009688;
        }

        decimalPlaces = settings.getInt("tax_vat_gst_decimal", 2);

        expressionInput = (EditText) findViewById(com.garvador.pro.R.id.input);
        // A prefilled expression is set before the text watcher is attached, so this first value
        // is not reformatted.
        if (!"".equals(StringUtils.nullToEmpty(getIntent().getStringExtra("input")))) {

            String input = StringUtils.nullToEmpty(getIntent().getStringExtra("input"));
            expressionInput.setText(input);
            expressionInput.setSelection(input.length());

        }

        // The formatting flag is needed because replacing the editable inside afterTextChanged
        // fires the watcher again; without it the call would recurse.
        TextWatcher tw = new TextWatcher() {
            boolean formatting;

            @Override
            public void afterTextChanged(Editable s) {
                // check formatting flag
                if (formatting == false) {
                    // set formatting flag
                    formatting = true;
                    // replace content with formatted value
                    s.replace(0, s.length(), formatInput(s.toString()));
                    // unset formatting flag
                    formatting = false;
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
            }
        };

        expressionInput.addTextChangedListener(tw);

        digit0Button = (Button) findViewById(com.garvador.pro.R.id.digit0);
        digit1Button = (Button) findViewById(com.garvador.pro.R.id.digit1);
        digit2Button = (Button) findViewById(com.garvador.pro.R.id.digit2);
        digit3Button = (Button) findViewById(com.garvador.pro.R.id.digit3);
        digit4Button = (Button) findViewById(com.garvador.pro.R.id.digit4);
        digit5Button = (Button) findViewById(com.garvador.pro.R.id.digit5);
        digit6Button = (Button) findViewById(com.garvador.pro.R.id.digit6);
        digit7Button = (Button) findViewById(com.garvador.pro.R.id.digit7);
        digit8Button = (Button) findViewById(com.garvador.pro.R.id.digit8);
        digit9Button = (Button) findViewById(com.garvador.pro.R.id.digit9);
        dotButton = (Button) findViewById(com.garvador.pro.R.id.dot);
        divButton = (Button) findViewById(com.garvador.pro.R.id.div);
        mulButton = (Button) findViewById(com.garvador.pro.R.id.mul);
        minButton = (Button) findViewById(com.garvador.pro.R.id.min);
        plusButton = (Button) findViewById(com.garvador.pro.R.id.plus);
        equalButton = (Button) findViewById(com.garvador.pro.R.id.equal);
        percentButton = (Button) findViewById(com.garvador.pro.R.id.percent);
        grandTotalButton = (Button) findViewById(com.garvador.pro.R.id.grandTotal);
        plus1Button = (Button) findViewById(com.garvador.pro.R.id.plus1);
        plus2Button = (Button) findViewById(com.garvador.pro.R.id.plus2);
        plus3Button = (Button) findViewById(com.garvador.pro.R.id.plus3);
        plus4Button = (Button) findViewById(com.garvador.pro.R.id.plus4);
        plus5Button = (Button) findViewById(com.garvador.pro.R.id.plus5);
        minus1Button = (Button) findViewById(com.garvador.pro.R.id.minus1);
        minus2Button = (Button) findViewById(com.garvador.pro.R.id.minus2);
        minus3Button = (Button) findViewById(com.garvador.pro.R.id.minus3);
        minus4Button = (Button) findViewById(com.garvador.pro.R.id.minus4);
        minus5Button = (Button) findViewById(com.garvador.pro.R.id.minus5);

        // Quick-percent labels come from preferences with defaults of ±3, 5, 12, 18 and 28. The %
        // is appended here, so pressing one inserts text such as +18% at the cursor.
        plus1Button.setText(settings.getString("plus1", "+3") + "%");
        plus2Button.setText(settings.getString("plus2", "+5") + "%");
        plus3Button.setText(settings.getString("plus3", "+12") + "%");
        plus4Button.setText(settings.getString("plus4", "+18") + "%");
        plus5Button.setText(settings.getString("plus5", "+28") + "%");
        minus1Button.setText(settings.getString("minus1", "-3") + "%");
        minus2Button.setText(settings.getString("minus2", "-5") + "%");
        minus3Button.setText(settings.getString("minus3", "-12") + "%");
        minus4Button.setText(settings.getString("minus4", "-18") + "%");
        minus5Button.setText(settings.getString("minus5", "-28") + "%");

        digit0Button.setOnClickListener(this);
        digit1Button.setOnClickListener(this);
        digit2Button.setOnClickListener(this);
        digit3Button.setOnClickListener(this);
        digit4Button.setOnClickListener(this);
        digit5Button.setOnClickListener(this);
        digit6Button.setOnClickListener(this);
        digit7Button.setOnClickListener(this);
        digit8Button.setOnClickListener(this);
        digit9Button.setOnClickListener(this);
        dotButton.setOnClickListener(this);
        divButton.setOnClickListener(this);
        mulButton.setOnClickListener(this);
        minButton.setOnClickListener(this);
        plusButton.setOnClickListener(this);
        equalButton.setOnClickListener(this);
        percentButton.setOnClickListener(this);
        grandTotalButton.setOnClickListener(this);
        plus1Button.setOnClickListener(this);
        plus2Button.setOnClickListener(this);
        plus3Button.setOnClickListener(this);
        plus4Button.setOnClickListener(this);
        plus5Button.setOnClickListener(this);
        minus1Button.setOnClickListener(this);
        minus2Button.setOnClickListener(this);
        minus3Button.setOnClickListener(this);
        minus4Button.setOnClickListener(this);
        minus5Button.setOnClickListener(this);

        // Only operator and control keys take the accent color; digit keys keep the layout's
        // color.
        divButton.setTextColor(buttonColor);
        mulButton.setTextColor(buttonColor);
        minButton.setTextColor(buttonColor);
        plusButton.setTextColor(buttonColor);
        equalButton.setTextColor(buttonColor);
        percentButton.setTextColor(buttonColor);
        grandTotalButton.setTextColor(buttonColor);

        deleteButton = (ImageButton) findViewById(com.garvador.pro.R.id.del);
        deleteButton.setOnClickListener(this);
        deleteButton.setColorFilter(buttonColor, PorterDuff.Mode.SRC_IN);

        clearAllButton = (Button) findViewById(com.garvador.pro.R.id.clearAll);
        clearAllButton.setTextColor(buttonColor);
        clearAllButton.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // Clears both the field and the whole history, so the grand total and row
                        // ids start over.
                        expressionInput.setText(null);
                        if (rowAdapter != null) {

                            historyRows.clear();
                            rowAdapter.notifyDataSetChanged();
                        }
                    }
                }
        );

        ImageView settingsImgView = (ImageView) findViewById(com.garvador.pro.R.id.settings);
        // This icon is hidden; settings are reached through the options menu, which sends the same
        // extras.
        settingsImgView.setVisibility(View.GONE);
        settingsImgView.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        Intent myIntent = new Intent(getActivity(TaxVatGstCalculator.this), TaxVatGstSettings.class);

                        Bundle bundle = new Bundle();
                        // The history is handed to the settings screen as a serializable extra;
                        // the cast works because historyRows is created as an ArrayList of
                        // HashMaps.
                        bundle.putSerializable("myData", (Serializable) historyRows);
                        myIntent.putExtras(bundle);
                        startActivityForResult(myIntent, 0);
                    }
                }
        );

        listView = (ListView) findViewById(com.garvador.pro.R.id.listview);

        // Each row shows the typed expression, the tax breakdown line (blank for rows without a
        // percentage) and the = result.
        rowAdapter = new ResultRowAdapter(this, historyRows,
                com.garvador.pro.R.layout.tax_vat_gst_list_row, new String[]{"expression", "taxExpression", "resultWithEqual"},
                new int[]{com.garvador.pro.R.id.text1, com.garvador.pro.R.id.text2, com.garvador.pro.R.id.text3});
        listView.setAdapter(rowAdapter);
    }

    /**
     * Adds striped backgrounds and click handling to the history rows. Tapping the result either
     * opens a new transaction with that amount or appends it to the expression, and tapping
     * elsewhere on the row opens the detail dialog.
     */
    class ResultRowAdapter extends SimpleAdapter {

        public ResultRowAdapter(Context context, List<Map<String, String>> data, int resource, String[] from, int[] to) {

            super(context, data, resource, from, to);
        }

        /**
         * Two colors, picked by position % 2, so rows alternate; dark themes swap in a transparent
         * and grey pair.
         */
        private int[] rowColors = {Color.WHITE, 0x1848ADFF};

        @Override
        public View getView(final int position, View view, ViewGroup parent) {

            view = super.getView(position, view, parent);

            int colorPos = position % rowColors.length;

            SharedPreferences settings = getSharedPreferences("MY_PORTFOLIO_TITLES", Context.MODE_PRIVATE);
            int color = settings.getInt("THEME_COLOR", 0);
            // The same theme test as setupViews, repeated per row so the stripes match the keypad
            // background.
            if (color == 1 || color > 3) {

                rowColors = new int[]{Color.TRANSPARENT, 0x66555555};
            }
            view.setBackgroundColor(rowColors[colorPos]);

            // The result view is cast to Button so it can take its own click separately from the
            // row.
            final Button result = (Button) view.findViewById(com.garvador.pro.R.id.text3);
            result.setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            // Removes the leading equals sign that calculate put into
                            // resultWithEqual, leaving only the formatted number.
                            String amount = result.getText().toString().replace("=", "").trim();

                            String fromWhere = getIntent().getStringExtra("fromWhere");
                            Intent myIntent = new Intent(getActivity(TaxVatGstCalculator.this), ExpenseNewTransaction.class);

                            Bundle bundle = new Bundle();
                            bundle.putString("fromWhere", fromWhere);
                            bundle.putString("amount", amount);
                            bundle.putString("account", getIntent().getStringExtra("account"));
                            myIntent.putExtras(bundle);

                            // When opened from the tools screen, the amount starts a new
                            // transaction together with the account passed in to this activity.
                            if ("tools".equalsIgnoreCase(fromWhere)) {
                                startActivity(myIntent);
                            } else {
                                String s = expressionInput.getText().toString().trim();
                                // Appends only to an empty field or one ending in a single
                                // operator: 100+ with 1,180 becomes 100+1,180. After a digit,
                                // nothing happens.
                                if (!"".equals(s) && !isOperator(s.substring(s.length() - 1))) return;
                                String newExpression = s + amount;
                                expressionInput.setText(newExpression);
                                expressionInput.setSelection(newExpression.length());
                            }
                        }
                    }
            );

            // position is captured as final, so the listener opens the row this view was last
            // bound to.
            view.setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            Map<String, String> param = historyRows.get(position);
                            showEntryDialog(param);
                        }
                    }
            );

            return view;
        }
    }

    /**
     * Adds every row's expression_result, tagged with the current time, to the string set kept in
     * preferences. Because it is a set, a line identical to one saved in the same minute is stored
     * only once.
     */
    public static void saveHistory(Context context, List<Map<String, String>> data) {

        SharedPreferences settings = context.getSharedPreferences("MY_PORTFOLIO_TITLES", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();

        // copy the stored set, the instance returned by getStringSet must not be modified
        Set<String> set = new HashSet<String>(settings.getStringSet("tax_vat_gst_history", new HashSet<String>()));
        // Minute precision is used; the date follows the last semicolon of each stored entry.
        String date = StringUtils.formatNow("yyyy-MM-dd EEE HH:mm");
        for (int i = 0; i < data.size(); i++) {

            String s = data.get(i).get("expression_result");
            set.add(s + ";" + date);
        }

        editor.putStringSet("tax_vat_gst_history", set);
        // commit writes synchronously, so the save toast appears only after the data is stored.
        editor.commit();
    }

    /**
     * Sums net and tax over all history rows and shows the totals above a per-row table in a
     * dialog, with buttons to save the history or email a text report.
     */
    private void showGrandTotal() {

        String details = "";
        double gn = 0, gtax = 0;
        for (int i = 0; i < historyRows.size(); i++) {

            Map<String, String> aMap = historyRows.get(i);

            // The grand total is rebuilt from the formatted strings in each row, so it follows the
            // rounded values the user saw.
            gn += StringUtils.parseAmount(aMap.get("net"));
            gtax += StringUtils.parseAmount(aMap.get("tax"));
            details += "Net Amount: " + aMap.get("net") + "\n";
            details += "Tax Percent: " + aMap.get("tax%") + "\n";
            details += "Tax Amount: " + aMap.get("tax") + "\n";
            details += "Total Amount: " + aMap.get("total") + "\n\n";
        }

        // Gross is net plus tax. For a GST minus row such as 1180−18%, net 1000 and tax 180 give
        // back the 1180 gross.
        double gross = gn + gtax;

        LayoutInflater inflater = getLayoutInflater();
        View layout = inflater.inflate(com.garvador.pro.R.layout.tax_vat_gst_total_list, null);

        ListView profitlossview = (ListView) layout.findViewById(com.garvador.pro.R.id.listview);

        TextView	text1 = (TextView) layout.findViewById(com.garvador.pro.R.id.text1),
                text2 = (TextView) layout.findViewById(com.garvador.pro.R.id.text2),
                text3 = (TextView) layout.findViewById(com.garvador.pro.R.id.text3),
                text4 = (TextView) layout.findViewById(com.garvador.pro.R.id.text4),
                text5 = (TextView) layout.findViewById(com.garvador.pro.R.id.text5);

        text1.setText("GT");
        text2.setText(StringUtils.formatNumber(StringUtils.round(gn, decimalPlaces)));
        // The displayed rate is tax as a share of gross, not of net: net 1000 with tax 180 shows
        // 100 × 180 / 1180 = 15.25%. The guard leaves it blank instead of dividing by zero.
        if (gross != 0) {
            text3.setText(StringUtils.round(100 * gtax / gross, decimalPlaces) + "%");
        }
        text4.setText(StringUtils.formatNumber(StringUtils.round(gtax, decimalPlaces)));
        text5.setText(StringUtils.formatNumber(StringUtils.round(gross, decimalPlaces)));
        // The table's fifth column shows each row's result, while the emailed report lists the
        // total.
        SimpleAdapter listAdapter = new SimpleAdapter(this, historyRows, com.garvador.pro.R.layout.tax_vat_gst_total_list_row,
                new String[] {"id", "net", "tax%", "tax", "result"},
                new int[] { com.garvador.pro.R.id.text1, com.garvador.pro.R.id.text2,
                        com.garvador.pro.R.id.text3, com.garvador.pro.R.id.text4,
                        com.garvador.pro.R.id.text5 });

        profitlossview.setAdapter(listAdapter);

        // The table rows are in the same order as historyRows, so the clicked position picks the
        // matching map.
        profitlossview.setOnItemClickListener(
                new AdapterView.OnItemClickListener() {

                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                        Map<String, String> param = historyRows.get(position);
                        showEntryDialog(param);
                    }
                }
        );

        final String report = details;
        android.content.DialogInterface.OnClickListener listener = new android.content.DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {

                // Saves the history itself, not the report text.
                saveHistory(getActivity(TaxVatGstCalculator.this), historyRows);
                Toast.makeText(getActivity(TaxVatGstCalculator.this), "The calculation is saved.", Toast.LENGTH_LONG).show();
            }
        };

        android.content.DialogInterface.OnClickListener emailListener = new android.content.DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {

                // The report lists net, percent, tax and total for each row in calculation order.
                StringUtils.sendEmail(getActivity(TaxVatGstCalculator.this), "Tax/VAT/GST Calculation from Financial Calculators", report);
            }
        };

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle("Grand Total").setView(layout)
                .setCancelable(true)
                .setPositiveButton(getString(com.garvador.pro.R.string.save), listener)
                .setNegativeButton(getString(com.garvador.pro.R.string.email_report), emailListener)
                .setNeutralButton(getString(com.garvador.pro.R.string.cancel), null);

        // Kept so that editing a row from inside this dialog can also close it.
        resultDialog = builder.show();
    }

    /**
     * Shows one row's net, tax percent, tax and total. Edit loads its expression back into the
     * field for recalculation, and the email button sends the four values as text.
     */
    private void showEntryDialog(final Map<String, String> row) {

        List<Map<String, String>> rowsList = new ArrayList<Map<String, String>>();
        Map<String, String> numRow =  new HashMap<String, String>();

        numRow.put("name", "Net Amount");
        numRow.put("value", row.get("net"));
        rowsList.add(numRow);
        numRow =  new HashMap<String, String>();
        numRow.put("name", "Tax Percent");
        numRow.put("value", row.get("tax%"));
        rowsList.add(numRow);
        numRow =  new HashMap<String, String>();
        numRow.put("name", "Tax Amount");
        numRow.put("value", row.get("tax"));
        rowsList.add(numRow);
        numRow =  new HashMap<String, String>();
        numRow.put("name", "Total Amount");
        numRow.put("value", row.get("total"));
        rowsList.add(numRow);

        LayoutInflater inflater = getLayoutInflater();
        View layout = inflater.inflate(com.garvador.pro.R.layout.listview, null);

        ListView profitlossview = (ListView) layout.findViewById(com.garvador.pro.R.id.listview);

        // Set the Text for elements
        android.widget.SimpleAdapter listAdapter = new android.widget.SimpleAdapter(this, rowsList, com.garvador.pro.R.layout.tax_vat_gst_dialog_row,
                new String[] {"name", "value"},
                new int[] { com.garvador.pro.R.id.text1,
                        com.garvador.pro.R.id.text2 });

        profitlossview.setAdapter(listAdapter);

        android.content.DialogInterface.OnClickListener listener = new android.content.DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {

                // Editing restores the typed expression, not the result, so calculate must run
                // again to produce a new row; the old row remains in the history.
                expressionInput.setText(row.get("expression"));
                if (row.get("expression") != null) expressionInput.setSelection(row.get("expression").length());
                calculated = false;
                dialog.dismiss();
                // Closes the grand-total dialog too when the row was opened from it; resultDialog
                // stays set afterwards.
                if (resultDialog != null) resultDialog.dismiss();
            }
        };

        android.content.DialogInterface.OnClickListener emailListener = new android.content.DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {

                String details = "";
                details += "Net Amount: " + row.get("net") + "\n";
                details += "Tax Percent: " + row.get("tax%") + "\n";
                details += "Tax Amount: " + row.get("tax") + "\n";
                details += "Total Amount: " + row.get("total") + "\n";
                StringUtils.sendEmail(getActivity(TaxVatGstCalculator.this), "Tax/VAT/GST Calculation", details);
            }
        };

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(row.get("expression")).setView(layout)
                .setCancelable(true)
                .setPositiveButton(getString(com.garvador.pro.R.string.edit), listener)
                .setNegativeButton(getString(com.garvador.pro.R.string.email_report), emailListener)
                .setNeutralButton(getString(com.garvador.pro.R.string.cancel), null);

        builder.show();
    }

    /**
     * Request code 0 is the settings screen; only an OK result reloads preferences and rebinds the
     * views.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        if (requestCode == 0 && Activity.RESULT_OK == resultCode)
            setupViews();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);

        // Item id 0 is matched in onOptionsItemSelected to open settings.
        MenuItem settingsMenu = menu.add(0, 0, 1, "Settings");
        settingsMenu.setIcon(com.garvador.pro.R.drawable.ic_settings).setShowAsAction(
                MenuItem.SHOW_AS_ACTION_ALWAYS);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {

            case android.R.id.home:

                onBackPressed();
                return true;

            case 0:

                // Opens settings with the history attached; the result returns through
                // onActivityResult with request code 0.
                Intent myIntent = new Intent(activity, TaxVatGstSettings.class);
                Bundle bundle = new Bundle();
                bundle.putSerializable("myData", (Serializable) historyRows);
                myIntent.putExtras(bundle);
                startActivityForResult(myIntent, 0);
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Routes every keypad press. Delete and equal are matched by view id and GT by its label.
     * Every other key's label is inserted at the cursor, after replacing a trailing operator, and
     * a percent may trigger a calculation at once.
     */
    @Override
    public void onClick(View view) {

        if (view.getId() == com.garvador.pro.R.id.del) {

            // Removes the character before the cursor, and does nothing when the cursor is at the
            // start.
            if (expressionInput.getSelectionEnd() > 0) {

                expressionInput.getText().delete(expressionInput.getSelectionEnd() - 1,
                        expressionInput.getSelectionEnd());
            }
            calculated = false;
            return;
        } else if (view.getId() == com.garvador.pro.R.id.equal) {

            calculated = calculate();
            return;
        }

        // Every remaining clickable view is a Button, so its label is the text to insert.
        String text = ((Button) view).getText().toString();
        if ("GT".equals(text)) {

            // With no rows yet, a message explains that calculations must be done first instead of
            // showing an empty total.
            if (historyRows.size() > 0) {

                showGrandTotal();
            } else {

                android.content.DialogInterface.OnClickListener listener = new android.content.DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) { }
                };

                new androidx.appcompat.app.AlertDialog.Builder(activity).setTitle("Grand Total")
                        .setMessage("Please do the calculations first and then click this button for Grand Total.")
                        .setPositiveButton("Close", listener)
                        .show();
            }

            return;
        }

        // An expression may not start with ×, ÷ or %, but + and − are allowed so it can start with
        // a sign.
        if ("".equals(expressionInput.getText().toString()) && (text.equals("×") || text.equals("÷") || "%".equals(text))) {

            return;
        }

        String expression = expressionInput.getText().toString();
        // A new operator replaces a trailing one, so 12+ followed by × gives 12×. The length check
        // means a lone leading sign is never replaced.
        if (expression.length() > 1
                && (isOperator(text)
                || "equal".equalsIgnoreCase((String) view.getTag()))) {

            if (isOperator(expression.substring(expression.length() - 1))) {

                expressionInput.getText()
                        .delete(expressionInput.getSelectionEnd() - 1,
                                expressionInput.getSelectionEnd());
            }
        }

        // Inserting at the cursor lets keys edit the middle of the expression, not only its end.
        int position = expressionInput.getSelectionEnd();
        expressionInput.getText().insert(position, text);
        calculated = false;

        // Any view tagged equal inserts its label and then calculates, so the inserted text
        // becomes part of the evaluated expression.
        if ("equal".equalsIgnoreCase((String) view.getTag())) {

            calculated = calculate();
        }

        if ("%".equals(text)) {

            // applyPercent runs on a throwaway map only to test the expression: a % after a + or −
            // calculates immediately, for example 1000+18 then % records a row, while a % after ×,
            // ÷ or no operator just stays in the field.
            if (applyPercent(expressionInput.getText().toString(), new HashMap<String, String>()) == null) return;

            calculated = calculate();
        }
    }
}
