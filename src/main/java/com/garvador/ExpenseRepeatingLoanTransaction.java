/*
 * Lets the user create, copy or edit a repeating loan payment and works out the payment per period
 * from the loan amount, the number of payments and the interest rate. onCreate wires every field:
 * pickers launched with startActivityForResult send their choice back through onActivityResult,
 * and text watchers rerun calculatePayment. Saving goes through SaveClickListener, which validates
 * the input and then either calls saveTransaction directly or first asks for the update scope
 * through ScopeSelectListener and ConfirmSaveListener. saveTransaction writes one row to
 * expense_repeating and, when editing, first deletes generated expense_report rows matched by
 * account and "Repeating:" plus the description. The database handle, rowId, account, reminderFlag
 * and processFuture are shared across these callbacks.
 */
package com.garvador;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.garvador.pro.R;

import app.ui.ExpenseDatabase;
import app.ui.DateUtils;
import app.ui.Colors;
import app.ui.StringUtils;
import app.ui.ExpenseConstants;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Screen state lives in fields because the anonymous listeners, the dialog listeners and
 * saveTransaction all read the same views and values after onCreate returns.
 */
public class ExpenseRepeatingLoanTransaction extends AppCompatActivity {

	private TextView payeeView;
	private TextView categoryView;
	private TextView paymentMethodView;
	 private TextView dateView;
	private TextView statusView;
	
	private TextView accountView;
	private Spinner  frequencySpinner;
	private EditText amountInput;
	private EditText descriptionInput;
	private EditText numberOfPaymentInput;
	private EditText loanAmountInput;
	private CheckBox processFutureCheckBox;
	private Button   saveButton;
	private EditText interestRateInput;
	
	private ExpenseDatabase database;
	
	/**
	 * Kept as a field so the anonymous inner classes can pass the activity as a Context without
	 * qualifying this.
	 */
	private Context context=this;	
	/**
	 * Account the row is saved under; onCreate replaces it with the intent extra, and the action
	 * bar account list changes it when another entry is picked.
	 */
	private String account="Personal Expense";
	private Spinner reminderDateSpinner;
	private Spinner reminderTimeSpinner;
	/**
	 * onCreate replaces these labels with the reminder_list string resource; only the selected
	 * index is saved, as the first number of remindTime.
	 */
	private String[] reminderOptions={"Never","On due date","1 Day before due","2 Days before due","3 Days before due","4 Days before due","5 Days before due","6 Days before due","7 Days before due"};
	/**
	 * Index i is the hour i:00, so the saved index is also the reminder hour, for example index 9
	 * for 9:00.
	 */
	private String[] timeOptions={"0:00","1:00","2:00","3:00","4:00","5:00","6:00","7:00","8:00","9:00","10:00","11:00","12:00","13:00","14:00","15:00","16:00","17:00","18:00","19:00","20:00","21:00","22:00","23:00"};
	/**
	 * Count of payments already made, read from the loaded row; saveTransaction resets it to "0"
	 * unless an edit was confirmed with processFuture set.
	 */
	String  paidCycle="0";
    /**
     * Next payment time in milliseconds from the loaded row, passed back unchanged into
     * createRepeatingValues.
     */
    long nextPaymentDate=0;
    /**
     * Holds the payee text; on load it fills payeeView and on save it is read back from payeeView.
     */
    String property="";
    /**
     * Primary key of the edited row; stays 0 for a new entry, and update and delete both target
     * it.
     */
    long rowId=0;
    /**
     * Set by ScopeSelectListener to true when any update-scope choice other than the first is
     * picked; it controls paidCycle and which report rows are deleted on save.
     */
    private boolean processFuture=false;
    /**
     * Holds either "YES"/"NO" from the checkbox, the stored property2 value when editing, or
     * "Reminder:" plus current millis for a new reminder; saved as the reminder column.
     */
    String reminderFlag="NO";
	@Override
	protected void onActivityResult(int requestCode,int resultCode,Intent intent){
		super.onActivityResult(requestCode,resultCode,intent);
		// Empty defaults mean a cancelled picker or one with no extras leaves these blank; each
		// case also checks RESULT_OK before touching a view.
		String category="",payee="",paymentMethod="",amount="",status="",transferToAccount="";
		if(intent!=null){
			Bundle extras=intent.getExtras();
			if(extras!=null){
				category=extras.getString("category");
				payee=extras.getString("payee");
				paymentMethod=extras.getString("paymentMethod");
				amount=extras.getString("amount");
				status=extras.getString("status");
				transferToAccount=extras.getString("account");
			}
		}
		
		switch(requestCode){
			case 1:
				if(Activity.RESULT_OK==resultCode){
					categoryView.setText(category);
				}
				break;
			case 2:
				if(Activity.RESULT_OK==resultCode){
					paymentMethodView.setText(paymentMethod);
				}
				break;
			case 3:
				if(Activity.RESULT_OK==resultCode){
					payeeView.setText(payee);
				}
				break;
			case 4:
				if(Activity.RESULT_OK==resultCode){
					// Amounts are stored as positive numbers, so every '-' is removed; a
					// calculator result of "-250" becomes "250".
					if(amount!=null&&amount.trim().startsWith("-")){
							amount=amount.replace("-","");
					}

					amountInput.setText(amount);
				}
				break;
			case 5:
				if(Activity.RESULT_OK==resultCode){
					statusView.setText(status);
				}
				break;
			case 6:
				if(Activity.RESULT_OK==resultCode){
					accountView.setText(transferToAccount);
				}
				break;
			case 7:
				if(Activity.RESULT_OK==resultCode){
					payeeView.setText(transferToAccount);
				}
				break;
			case 8:
				if(Activity.RESULT_OK==resultCode){
					if(amount!=null&&amount.trim().startsWith("-")){
						amount=amount.replace("-","");
					}
					// Setting loanAmountInput fires the payment watcher added at the end of
					// onCreate, so the per-period amount is recalculated right away.
					loanAmountInput.setText(amount);
				}
				break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		// Theme is applied before setContentView so the inflated layout picks it up.
		ExpenseUtils.applyTheme(this,true);
		setContentView(R.layout.expense_repeating_loan_add);    
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		
		database=new ExpenseDatabase(this);
		// Replaces the built-in English labels with the localized list; the spinner depends only
		// on positions, which the saved remindTime stores.
		reminderOptions=getResources().getString(R.string.reminder_list).split(",");
		final ArrayAdapter<String> arrayAdapter;
		String rowId_s=getIntent().getStringExtra("rowId");
		if(rowId_s!=null){
			// rowId arrives as a string extra and is parsed here; a non-numeric value would throw
			// from onCreate.
			rowId=new Integer(rowId_s).intValue();
		}
		
		account=getIntent().getStringExtra("account");
		// A missing or empty account extra falls back to "Personal Expense".
		account=(account==null||"".equals(account))?"Personal Expense":account;
		// Comma-separated account names from settings feed the action bar drop-down; the current
		// account's index in that list sets the initial selection.
		String accounts=ExpenseUtils.getSetting(context,database,"MY_ACCOUNT_NAMES","Personal Expense");
		final String[] accountNames=accounts.split(",");
		final List<String> accountNamesList=new ArrayList<String>(Arrays.asList(accountNames));			
        int indexOfAccount=accountNamesList.indexOf(account);
        arrayAdapter=new ArrayAdapter<>(this,R.layout.simple_spinner_actionbar_item,accountNamesList);
        arrayAdapter.setDropDownViewResource(R.layout.simple_spinner_dropdown_item);
        // Choosing an account in the action bar only changes the account field; the form keeps its
        // values and the choice is used at save and delete time.
        ActionBar.OnNavigationListener listener=new ActionBar.OnNavigationListener() {
        public boolean onNavigationItemSelected(int position,long itemId){
			   			      account=accountNamesList.get(position);
			   			      return true;
			   			   }
			 };		
		getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setListNavigationCallbacks(arrayAdapter,listener);
        getSupportActionBar().setSelectedNavigationItem(indexOfAccount);
		
        interestRateInput=(EditText)findViewById(R.id.interestRate);
        // Shared amount watcher from StringUtils, attached to the loan amount field below.
        TextWatcher textWatcherLoan=StringUtils.amountWatcher;
        ImageButton editLoanAmountButton=(ImageButton)findViewById(R.id.editLoanAmount);
        // Opens the calculator with the current loan amount; the result comes back as request code
        // 8 and is handled in onActivityResult.
        editLoanAmountButton.setOnClickListener(new View.OnClickListener(){
        	public void onClick(View calculator){
        		Intent intent=new Intent(context,CalculatorActivity.class);    
	        	Bundle bundle=new Bundle();
	        	bundle.putString("amount",loanAmountInput.getText().toString());
	        	intent.putExtras(bundle);
	        	startActivityForResult(intent,8);
        	}
        });
        ExpenseUtils.tintButton(context,editLoanAmountButton,Colors.iconColors[6]);        
        
        loanAmountInput=(EditText)findViewById(R.id.loanAmount);
        loanAmountInput.addTextChangedListener(textWatcherLoan);
        
        dateView=(TextView)findViewById(R.id.datePickerRepeat);
        ImageButton imgButton=(ImageButton)findViewById(R.id.datePickerButton);
        ExpenseUtils.tintButton(context,imgButton,Colors.iconColors[8]);                  	
    	// Date shown in the app-wide format with Locale.US so that DateUtils.parseDate with the
    	// same format and locale can read it back on save.
    	SimpleDateFormat dateFormat=new SimpleDateFormat(ExpenseManager.dateFormat,Locale.US);       
                   	   	 
   	   	dateView.setText(dateFormat.format(new Date()));
		
        imgButton.setOnClickListener(new View.OnClickListener(){
         
        	public void onClick(View v){
 
 	 			// The picker opens on the date already shown; if the text is empty or fails to
 	 			// parse, the calendar stays on today.
 	 			final Calendar c=Calendar.getInstance();
 	 			 int year,month,day;
 	 			 try {
 	 				   SimpleDateFormat dateFormat=new SimpleDateFormat(ExpenseManager.dateFormat,Locale.US);  
 	 				   if(!"".equals(dateView.getText().toString())){
 	 					 c.setTime(dateFormat.parse(dateView.getText().toString()));
 	 				   }
 	 			   } catch(Exception e) {
 	 				    e.printStackTrace();
 	 			   }
 	 			year=c.get(Calendar.YEAR);
 	 			month=c.get(Calendar.MONTH);
 	 			day=c.get(Calendar.DAY_OF_MONTH);
 	 			
 	 			DatePickerDialog dlg=new DatePickerDialog(context,new DatePickerDialog.OnDateSetListener(){
 	     				public void onDateSet(DatePicker view,int year,int month,int day){
 	     					 // DatePicker months are 0-based, so 1 is added before zero-padding;
 	     					 // picking 5 March gives "yyyy-MM-dd" text like "...-03-05", which is
 	     					 // then converted to the display format.
 	     					 month=month+1;
 	     					 String monthS=""+month;
 	     					if (month<10) {
 	     						monthS="0"+month;
 	     					}
 	     					String dayS=""+day;
 	     					if (day<10) {
 	     						dayS="0"+day;
 	     					}	     					
 	     					String str=year+"-"+monthS+"-"+dayS;
 	    					 dateView.setText(DateUtils.convertDate("yyyy-MM-dd",ExpenseManager.dateFormat,str));
 	     				}
 				},year,month,day);
 	 			// setFirstDayOfWeek on the picker needs API level 21 or higher, so older devices
 	 			// keep their default first day.
 	 			if(Build.VERSION.SDK_INT>=21){
 	 		    	 dlg.getDatePicker().setFirstDayOfWeek(ExpenseManager.firstDayOfWeek);
 	 		    }
 	 			dlg.show();
 	        }
        });
		
		categoryView=(TextView)findViewById(R.id.categoryRepeat);
		// The category extra also decides below whether the payee label reads payer or payee.
		String category=getIntent().getStringExtra("category");
		categoryView.setTextColor(Colors.textColor);
		categoryView.setText(category);
		final ImageButton editCategoryButton=(ImageButton)findViewById(R.id.editCategory);
		editCategoryButton.setOnClickListener(new View.OnClickListener(){
        	public void onClick(View category){
        		String categoryName=categoryView.getText().toString();
        		Intent intent;
        		// Categories starting with "Income" open the income category list, all others the
        		// expense category list; both reply with request code 1.
        		if(categoryName!=null&&categoryName.startsWith("Income")){
        			intent=new Intent(context,ExpenseIncomeCategoryList.class);
        		}else{
        			intent=new Intent(context,ExpenseCategoryExpandableList.class);
        		}
	        	startActivityForResult(intent,1);
        	}
        });
		ExpenseUtils.tintButton(context,editCategoryButton,Colors.iconColors[4]);
		// Each change to the category text, from a picker or a loaded row, refreshes the category
		// button icon, with category_32 as the fallback drawable.
		categoryView.addTextChangedListener(new TextWatcher(){			      

				      public void onTextChanged(CharSequence sequence, int start, int before, int count){
				      }

				      public void beforeTextChanged(CharSequence sequence, int start, int count,
				        int after){ 
				      }

				      public void afterTextChanged(Editable editable){
				    	  ExpenseGroupAddEdit.setCategoryIcon(context,database,editable.toString(),editCategoryButton,R.drawable.category_32);  
				      }
		});
	    
		payeeView=(TextView)findViewById(R.id.payeeRepeat);
		ImageButton editPayeeButton=(ImageButton)findViewById(R.id.editPayee);
		editPayeeButton.setOnClickListener(new View.OnClickListener(){
        	public void onClick(View payee){
        		// Passes the current category so the payee list can tailor its display; the choice
        		// returns as request code 3.
        		String categoryName=categoryView.getText().toString();
        		Intent intent=new Intent(context,ExpensePayList.class);
	        	Bundle bundle=new Bundle();
	        	bundle.putString("categoryDisplay",categoryName);
	        	intent.putExtras(bundle);
	        	startActivityForResult(intent,3);
        	}
        });
		ExpenseUtils.tintButton(context,editPayeeButton,Colors.iconColors[3]);
		TextView payeeLabel=(TextView)findViewById(R.id.payeeLabel);
		// Label text follows the category read from the intent at start-up and is not updated when
		// the category changes later.
		if(category!=null&&category.startsWith("Income")){
			payeeLabel.setText(getResources().getString(R.string.payer));
		}else{
			payeeLabel.setText(getResources().getString(R.string.payee));
		}
		
		paymentMethodView=(TextView)findViewById(R.id.paymentMethodRepeat);
		ImageButton editPaymentMethodButton=(ImageButton)findViewById(R.id.editPaymentMethod);
		editPaymentMethodButton.setOnClickListener(new View.OnClickListener(){
        	public void onClick(View paymentMethod){
        		Intent intent=new Intent(context,ExpensePaymentMethodList.class);
	        	startActivityForResult(intent,2);
        	}
        });
		ExpenseUtils.tintButton(context,editPaymentMethodButton,Colors.iconColors[2]);
        
		   // Uses the localized frequency labels only when their count matches
		   // ExpenseConstants.FREQUENCIES, so spinner positions keep lining up with
		   // FREQUENCY_VALUES indexes in calculatePayment and saveTransaction.
		   String[] frequencyValues = getResources().getString(R.string.frequency_list).split(",");
		   if(frequencyValues==null||frequencyValues.length!=ExpenseConstants.FREQUENCIES.length){
				   frequencyValues = ExpenseConstants.FREQUENCIES;
		   }
		   List<String> frequencyValuesList=new ArrayList<String>(Arrays.asList(frequencyValues));
		   // Drops the last two frequencies from the choices; the remaining positions still map to
		   // the same indexes in FREQUENCY_VALUES.
		   frequencyValuesList.remove(frequencyValuesList.size()-1);
		   frequencyValuesList.remove(frequencyValuesList.size()-1);
		   frequencyValues=frequencyValuesList.toArray(new String[0]);
		   ArrayAdapter<String> frequencyAdapter=new ArrayAdapter<String>(this,R.layout.simple_spinner_item,frequencyValues);        
		   frequencyAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		   frequencySpinner=(Spinner)findViewById(R.id.frequencySpinnerRepeat);
		   frequencySpinner.setAdapter(frequencyAdapter);
		   // Preselects position 5 for new entries; an edit overrides it with the stored
		   // frequency.
		   frequencySpinner.setSelection(5);
		
		   amountInput=(EditText)findViewById(R.id.expenseAmountRepeat);
		   descriptionInput=(EditText)findViewById(R.id.expenseDescriptionRepeat);
		   numberOfPaymentInput=(EditText)findViewById(R.id.numberOfPayment);
        
		   ImageButton investmentNote=(ImageButton)findViewById(R.id.NumberOfPaymentNote);
		   investmentNote.setOnClickListener(new View.OnClickListener(){					
					      public void onClick(View v){
					    	  // Information-only dialog explaining the number-of-payments field;
					    	  // the same message is shown when validation rejects that field.
					    	  Dialog alertDialog=StringUtils.createAlertDialog(context,null,getResources().getString(R.string.number_of_payment),android.R.drawable.ic_dialog_alert,getResources().getString(R.string.alert_number_payment_msg),getResources().getString(R.string.ok),null,null,null);
					    	  alertDialog.show();     
					      }					
		   });
		   ExpenseUtils.tintButton(context,investmentNote,Colors.iconColors[12]);
		   
		   // Its checked state becomes reminderFlag "YES" or "NO" on save unless the screen was
		   // opened for a reminder.
		   processFutureCheckBox=(CheckBox)findViewById(R.id.processFutureTransaction);
		   ImageButton futureTransactionNote=(ImageButton)findViewById(R.id.futureTransactionNote);
		   futureTransactionNote.setOnClickListener(new View.OnClickListener(){					
			   public void onClick(View v){
				   Dialog alertDialog=StringUtils.createAlertDialog(context,null,getResources().getString(R.string.report_future_transactions),android.R.drawable.ic_dialog_alert,getResources().getString(R.string.report_future_transactions_msg),getResources().getString(R.string.ok),null,null,null);
				   alertDialog.show();           
			   }					
		   });
		ExpenseUtils.tintButton(context,futureTransactionNote,Colors.iconColors[12]);
		
		
		statusView=(TextView)findViewById(R.id.statusRepeat);
		ImageButton editStatusButton=(ImageButton)findViewById(R.id.editStatus);
		editStatusButton.setOnClickListener(new View.OnClickListener(){
        	public void onClick(View status){
        		// Reuses the generic sortable list with the status_list resource as defaults and
        		// TRANSACTION_STATUS_KEY as the settings key; the pick returns as request code 5.
        		Intent intent=new Intent(context,SortableItemList.class);
	        	Bundle bundle=new Bundle();
	        	bundle.putInt("default_string_resource",R.string.status_list);
	        	bundle.putString("saved_string_key","TRANSACTION_STATUS_KEY");
	        	bundle.putString("selected_item_key","status");
	    		intent.putExtras(bundle);
	    		startActivityForResult(intent,5);
        	}
        });
		 ExpenseUtils.tintButton(context,editStatusButton,Colors.iconColors[0]);
	    
		 // New entries start with reminder index 0 and hour 0; an edit restores both from
		 // remindTime.
		 reminderDateSpinner=(Spinner)findViewById(R.id.reminderDateSpinner);
		 ArrayAdapter<String> arrayAdapterTemp=new ArrayAdapter<>(this,R.layout.simple_spinner_item,reminderOptions);
		 arrayAdapterTemp.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		 reminderDateSpinner.setAdapter(arrayAdapterTemp);
		 reminderDateSpinner.setSelection(0);
			 
		 reminderTimeSpinner=(Spinner)findViewById(R.id.reminderTimeSpinner);
		 ArrayAdapter<String> reminderTimeSpinnerAdapter=new ArrayAdapter<>(this,R.layout.simple_spinner_item,timeOptions);
		 reminderTimeSpinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		 reminderTimeSpinner.setAdapter(reminderTimeSpinnerAdapter);
		 reminderTimeSpinner.setSelection(0);
		
		   // fromWhere selects the mode: "Edit" updates rowId, "Copy" loads a row but inserts a
		   // new one, and any other value inserts a blank new entry.
		   final String fromWhere=getIntent().getStringExtra("fromWhere");
		   saveButton=(Button)findViewById(R.id.expenseSave);
		   StringUtils.styleButton(this,saveButton,-1);
		   // Saving goes through SaveClickListener, which the Save menu item also triggers, so
		   // both paths share the same validation.
		   saveButton.setOnClickListener(new SaveClickListener(this,fromWhere));    	
		   Button backButton=(Button)findViewById(R.id.expenseBack);
		   StringUtils.styleButton(this,backButton,-1);
		   backButton.setOnClickListener(new View.OnClickListener() {
			   public void onClick(View b) {
				   setResult(Activity.RESULT_CANCELED);
				   finish();
			   }
		   });
    	 
		   // The delete button only becomes visible in Edit mode below, so rowId refers to a
		   // loaded row when these listeners run.
		   final Button deleteButton=(Button)findViewById(R.id.expenseDelete);
		   StringUtils.styleButton(this,deleteButton,R.drawable.button_red_selector);
		   deleteButton.setOnClickListener(new View.OnClickListener() {
			   public void onClick(View bDelete) {
				   
				   // The "stop" choice deletes the repeating row and only report rows dated from
				   // now on, then renames the older ones by appending " - Stopped", so
				   // "Repeating:Rent" becomes "Repeating:Rent - Stopped" and past payments are
				   // kept.
				   DialogInterface.OnClickListener listener=new DialogInterface.OnClickListener(){
				   			public void onClick(DialogInterface dialog,int which){
					   			   database.open();
					   			   boolean deleted=database.delete("expense_repeating",rowId);
					   			   // Report rows are linked to this loan only by account and
					   			   // "Repeating:" plus the description, which is why that text is
					   			   // locked once payments exist.
					   			   String where="account="+DatabaseUtils.sqlEscapeString(account)+" and description="+DatabaseUtils.sqlEscapeString("Repeating:"+descriptionInput.getText().toString())+" and expensed>="+(new Date().getTime());
					   			   String sql="DELETE from expense_report where "+where;
					   			   database.execSQL(sql);
					   			   
					   			   
					   			  where="account="+DatabaseUtils.sqlEscapeString(account)+" and description="+DatabaseUtils.sqlEscapeString("Repeating:"+descriptionInput.getText().toString());
					   			String updateSql="Repeating:"+descriptionInput.getText().toString()+" - Stopped";
					   	    	   database.updateColumn("expense_report",where,"description",updateSql);
					   			   
					   			   database.close();
					   			   
					   			   // Only the expense_repeating delete result decides success; the
					   			   // report deletes and updates do not change it.
					   			   if(deleted){
					   				  ExpenseUtils.setDataChanged(context,deleted);
					   				   setResult(Activity.RESULT_OK);
					   				   finish();
					   			   } else{
					   				      String alertMsg=getResources().getString(R.string.alert_delete_fail_msg);
					   				      Dialog alertDialog=StringUtils.createAlertDialog(context,null,getResources().getString(R.string.alert),android.R.drawable.ic_dialog_alert,alertMsg,getResources().getString(R.string.ok),null,null,null);
					   				      alertDialog.show();
					   			   }	
				   			}
				   	};
				   	
				   // The "delete" choice removes the repeating row and every linked report row,
				   // past and future.
				   DialogInterface.OnClickListener deleteAllListener=new DialogInterface.OnClickListener(){
							public void onClick(DialogInterface dialog,int which){
					   			   database.open();
					   			   boolean deleted=database.delete("expense_repeating",rowId);
					   			   String where="account="+DatabaseUtils.sqlEscapeString(account)+" and description="+DatabaseUtils.sqlEscapeString("Repeating:"+descriptionInput.getText().toString());
					   			   // When opened for a reminder, the match switches to report rows
					   			   // whose property3 equals reminderFlag instead of account and
					   			   // description.
					   			   if("YES".equalsIgnoreCase(getIntent().getStringExtra("reminder"))){
					   				 	where="property3="+DatabaseUtils.sqlEscapeString(String.valueOf(reminderFlag));
					   			   }
					   			   String sql="DELETE from expense_report where "+where;
					   			   database.execSQL(sql);
					   			   database.close();
					   			   if(deleted){
					   				   setResult(Activity.RESULT_OK);
					   				   finish();
					   			   } else{
					   				      String alertMsg=getResources().getString(R.string.alert_delete_fail_msg);
					   				      Dialog alertDialog=StringUtils.createAlertDialog(context,null,getResources().getString(R.string.alert),android.R.drawable.ic_dialog_alert,alertMsg,getResources().getString(R.string.ok),null,null,null);
					   				      alertDialog.show();
					   			   }	
							}
					};
				   	   
				    	   DialogInterface.OnClickListener cancelListener=new DialogInterface.OnClickListener(){
								public void onClick(DialogInterface dialog,int which){
									   dialog.dismiss();
								}
					    	};
					    	
					    	// Not cancelable, so the user must pick delete, stop or cancel.
					    	AlertDialog.Builder builder=new AlertDialog.Builder(context);
					    	builder.setTitle(getResources().getString(R.string.delete_confirmation)).setMessage(getResources().getString(R.string.delete_repeating_msg))
				    			.setCancelable(false)
				    			.setPositiveButton(getResources().getString(R.string.delete),deleteAllListener)	
				    			.setNeutralButton(getResources().getString(R.string.stop),listener)
				    			.setNegativeButton(getResources().getString(R.string.cancel),cancelListener);					
			    		    AlertDialog confirmDelete=builder.show();
			   }
		   });
    	
		   // Both Edit and Copy fill the form from the stored row; only Edit later shows the
		   // delete button and may lock the description.
		   if("Edit".equalsIgnoreCase(fromWhere)||"Copy".equalsIgnoreCase(fromWhere)){
			   try{
				   // Restricting by account as well as _id means a row from another account yields
				   // no rows, and the empty map below then fills the form with nulls.
				   String whereCondition="_id="+rowId+" and account="+DatabaseUtils.sqlEscapeString(account);
				  List<Map<String,String>> rows=new ArrayList<Map<String,String>>();
				  DateUtils.loadRepeatingRows(context,database,whereCondition,null,rows);  
				  setTitle(R.string.edit);
				  Map<String,String> row=new HashMap<String,String>();  
				  if(rows.size()>0){
			  					row=rows.get(0);
				  }    			
				  dateView.setText(row.get("firstExpenseDate"));
				  categoryView.setText(row.get("category"));
				  String categoryName=row.get("category");
				  amountInput.setText(row.get("amount"));
				  descriptionInput.setText(row.get("description"));
				  paymentMethodView.setText(row.get("paymentMethod"));
				  // Maps the stored frequency code back to its index in
				  // ExpenseConstants.FREQUENCIES to select the spinner entry.
				  frequencySpinner.setSelection(StringUtils.indexOf(ExpenseConstants.FREQUENCIES,row.get("frequency")));
				  numberOfPaymentInput.setText(row.get("numberOfPayment"));
				  paidCycle=row.get("paidCycle");
				  property=row.get("property");
				  payeeView.setText(property);
				  nextPaymentDate=StringUtils.parseLong(row.get("nextPaymentDateLong"));
				  // property2 drives both the future-transactions checkbox ("YES") and the initial
				  // reminderFlag.
				  processFutureCheckBox.setChecked("YES".equalsIgnoreCase(row.get("property2")));
				  reminderFlag=StringUtils.nullToEmpty(row.get("property2"));
				  String property3=row.get("property3");
				  // Loan details are kept in property3 as "loan,<amount>,<rate>", for example
				  // "loan,25000,5.5" fills loan amount 25000 and rate 5.5; shorter lists fill only
				  // the parts present.
				  if(property3.startsWith("loan")){
					  String[] properties=property3.split(",");
					  if(properties.length>1){
						  (loanAmountInput).setText(properties[1]);
					  }
					  if(properties.length>2){
						  (interestRateInput).setText(properties[2]);
					  }
				  }

				  statusView.setText(row.get("status"));
				
				  String remindTime=row.get("remindTime");
				  // remindTime holds "<reminder index>,<hour index>", for example "2,9" selects
				  // the third reminder option at 9:00.
				  String[] remindTimes=remindTime.split(",");
				  reminderDateSpinner.setSelection(new Integer(remindTimes[0]).intValue());
				  reminderTimeSpinner.setSelection(new Integer(remindTimes[1]).intValue());
				  
				  if("Edit".equalsIgnoreCase(fromWhere)){
				      deleteButton.setVisibility(View.VISIBLE);	   
				  }    
				  int numberPaid=0;
				  try{
					  numberPaid=new Integer(paidCycle);
				  } catch(Exception e){
						numberPaid=0;
				  }
				  // Once any cycle has been paid, renaming the description in Edit mode would
				  // break the "Repeating:" link to existing report rows, so the field is disabled.
				  if(numberPaid>0&&"Edit".equalsIgnoreCase(fromWhere)){
						descriptionInput.setEnabled(false);
					}
			   } catch(Exception e) {
		        	  e.printStackTrace();
		       }     
		   }
		   
		   // Added only after the Edit/Copy load, so filling the loan fields from the stored row
		   // does not overwrite the stored amount with a recalculated one.
		   TextWatcher textWatcher=new TextWatcher() {
			   public void afterTextChanged(Editable s){
	            }

	            public void beforeTextChanged(CharSequence s,int start,
	                    int count, int after) {
	            }

	            public void onTextChanged(CharSequence s,int start,
	                       int before,int count) {
	              ExpenseRepeatingLoanTransaction.this.calculatePayment();
	           }
	         };
	         (loanAmountInput).addTextChangedListener(textWatcher);	
	         (numberOfPaymentInput).addTextChangedListener(textWatcher);
	         (interestRateInput).addTextChangedListener(textWatcher);
	}

	/**
	 * A single Save action with id 0 is shown in the action bar.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu){
		super.onCreateOptionsMenu(menu);
		MenuItem menuItem=menu.add(0,0,0,R.string.save);
	    menuItem.setIcon(R.drawable.ic_action_accept);
	    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);	
	    return true;
	}
	 
	@Override
	public boolean onOptionsItemSelected(MenuItem item){
		switch(item.getItemId()){
			case 0:
				// Reuses the save button's listener so the menu action goes through the same
				// validation.
				saveButton.performClick();
				return true;
			case 1:
				Intent intent=new Intent(this,ExpenseManager.class);
				Bundle bundle=new Bundle();
				bundle.putString("account",account);
				intent.putExtras(bundle);
				startActivity(intent);
				return true;
			case android.R.id.home:
				onBackPressed();
				return true;
		}
		return super.onOptionsItemSelected(item);
	}
		
	/**
	 * Computes the payment per period from loan amount, number of payments and annual rate, then
	 * writes it into amountInput; the frequency spinner picks the per-period rate.
	 */
	private void calculatePayment(){
		   double payment,rate;
		   double loanAmount=StringUtils.parseAmount((loanAmountInput.getText().toString()));
	       double numberOfPayment=StringUtils.parseAmount(numberOfPaymentInput.getText().toString());
	       // The rate is entered as a percentage, so 12 becomes 0.12.
	       double interestRate=StringUtils.parseAmount((interestRateInput.getText().toString()))/100;
	       rate=interestRate;
	       // Spinner position indexes FREQUENCY_VALUES directly; a frequency code not matched
	       // below leaves rate equal to the annual rate.
	       String frequency=ExpenseConstants.FREQUENCY_VALUES[frequencySpinner.getSelectedItemPosition()];
	       // convert the annual rate to the rate per payment period
	       if("1d".equalsIgnoreCase(frequency)){
	    	   // Each branch treats the annual rate as compounded monthly and scales it to the
	    	   // period with an exponent of 12 over periods per year; the trailing multiply and
	    	   // divide cancel out.
	    	   rate=(Math.pow((interestRate/12.0)+1,12.0/365.0)-1)*365.0/365.0;
	       }
	       if("7d".equalsIgnoreCase(frequency)){
	    	   // Weekly example at 12 percent: 1.01 raised to 12/52 minus 1 gives about 0.0023 per
	    	   // week.
	    	   rate=(Math.pow((interestRate/12.0)+1,12.0/52.0)-1)*52.0/52.0;
	       }
	       if("14d".equalsIgnoreCase(frequency)){
	    	   rate=(Math.pow((interestRate/12.0)+1,12.0/26.0)-1)*26.0/26.0;
	       }
	       if("1/2m".equalsIgnoreCase(frequency)){
	    	   // Semi-monthly uses half a month, so 12 percent gives about 0.004988 per
	    	   // half-month.
	    	   rate=(Math.pow((interestRate/12.0)+1,0.5)-1)*24.0/24.0;
	       }
	       if("1m".equalsIgnoreCase(frequency)){
	    	   rate=(Math.pow((interestRate/12.0)+1,1.0)-1)*12.0/12.0;
	       }
	       if("2m".equalsIgnoreCase(frequency)){
	    	   rate=(Math.pow((interestRate/12.0)+1,2.0)-1)*6.0/6.0;
	       }
	       if("3m".equalsIgnoreCase(frequency)){
	    	   rate=(Math.pow((interestRate/12.0)+1,3.0)-1)*4.0/4.0;
	       }
	       if("6m".equalsIgnoreCase(frequency)){
	    	   rate=(Math.pow((interestRate/12.0)+1,6.0)-1)*2.0/2.0;
	       }
	       if("12m".equalsIgnoreCase(frequency)){
	    	   rate=(Math.pow((interestRate/12.0)+1,12.0)-1)*1.0/1.0;
	       }
	       // Standard annuity payment; with 1000 borrowed, 12 payments and 12 percent monthly,
	       // rate is 0.01 and 1000 times 1.126825 divided by 12.6825 gives about 88.85, the minus
	       // signs cancelling.
	       if(rate!=0){            	
	    	   payment=(-loanAmount)*Math.pow((1+rate),numberOfPayment)/((1-Math.pow((1+rate),numberOfPayment))/rate);  
	       } else{
				// With no interest the loan is split evenly, so 1000 over 12 payments gives 83.33.
				payment=loanAmount/numberOfPayment;
			}
	       // Grouping commas are removed because SaveClickListener checks the amount with new
	       // Double, which rejects text like "1,234.56".
	       String numberAsString=DateUtils.formatAmount(payment).replaceAll(",","");                	                   
           // With zero payments and zero rate the division gives Infinity, and then the amount
           // field keeps its previous text.
           if (!Double.isInfinite(payment)){
                amountInput.setText(numberAsString);
           }           
 }
		
 /**
  * Writes the form to expense_repeating, inserting for new or copied entries and updating rowId in
  * Edit mode; it returns the saved description and account to the caller and closes the screen on
  * success.
  */
 private void saveTransaction(String fromWhere){
	// show a loading dialog while saving
			AlertDialog.Builder builder=new AlertDialog.Builder(context);
			View loadView=((LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.loading,null);
			builder.setView(loadView);
			Dialog loadingDialog=builder.create();
			loadingDialog.show();
   // calculate payment
		    
	calculatePayment();
	
	// The handle may still be open from SaveClickListener's duplicate check, so it is only opened
	// when closed; it is closed again at the end.
	if(!database.isOpen()){
		database.open();
	}
	boolean isSuccess;
	
		try{	
		     
			   String description=descriptionInput.getText().toString().trim();
			   String amount=(amountInput.getText().toString().trim());
			   // Category text uses "category:subcategory", so "Food:Groceries" stores "Food" and
			   // "Groceries", and text with no colon has an empty subcategory.
			   String[] categoryInfo=categoryView.getText().toString().split(":");
			   String category=categoryInfo[0];
			   String subCategory="";
			   if(categoryInfo.length>1){
				   subCategory=categoryInfo[1];	   
			   }    				   
			   String payment=paymentMethodView.getText().toString();
			   // ArrayAdapter item ids equal positions, so this is the same index calculatePayment
			   // uses.
			   int frequencyNo=(int)frequencySpinner.getSelectedItemId();
			   String frequency=ExpenseConstants.FREQUENCY_VALUES[frequencyNo];
			   String paymentNumber=numberOfPaymentInput.getText().toString();
			   // Stores the two spinner indexes as "reminder,hour", the format the Edit load
			   // splits again.
			   String remindTime=reminderDateSpinner.getSelectedItemId()+","+reminderTimeSpinner.getSelectedItemId();
			   String status=statusView.getText().toString();
			   // Outside reminder mode the checkbox sets the flag; in reminder mode the loaded or
			   // generated reminder value is kept.
			   if(!"YES".equalsIgnoreCase(getIntent().getStringExtra("reminder"))){
			   if(processFutureCheckBox.isChecked()){
			   		reminderFlag="YES";
			   }else{
				   reminderFlag="NO";
			   }
			   }
			   String date1=dateView.getText().toString();
				 long date1ms=DateUtils.parseDate(date1,ExpenseManager.dateFormat,Locale.US);
				 long date2ms=new Date().getTime();
				 
				 property=payeeView.getText().toString();
				 // A new reminder gets a unique "Reminder:" plus current millis value as its flag.
				 if(!"Edit".equalsIgnoreCase(fromWhere)&&"YES".equalsIgnoreCase(getIntent().getStringExtra("reminder"))){
					 reminderFlag="Reminder:"+(new Date().getTime());
				 }
			   // Commas are removed from the loan amount so "25,000" is saved as
			   // "loan,25000,<rate>", which the Edit load splits on commas.
			   String loanProperty3="loan,"+loanAmountInput.getText().toString().replaceAll(",","")+","+interestRateInput.getText().toString();
			   paidCycle="0";
			   // Only an edit confirmed with a scope other than the first recounts paid cycles
			   // from the first date; every other save starts at "0".
			   if("Edit".equalsIgnoreCase(fromWhere)&&processFuture){
					paidCycle=DateUtils.countPaidCycles(date1,frequency,paymentNumber)+"";
			   }
			   ContentValues values=database.createRepeatingValues(account,description,amount,paymentNumber,category,subCategory,payment,frequency,remindTime,paidCycle,nextPaymentDate,date1ms,date2ms,property,status,reminderFlag,loanProperty3);
			   
			    isSuccess=false;
			    if("Edit".equalsIgnoreCase(fromWhere)){
			    	// Report rows from the first payment date on are deleted before the update so
			    	// they can be generated again from the new values.
			    	if(!processFuture||"YES".equalsIgnoreCase(reminderFlag)){
			    		//Delete all after this date
			   			String whereRepeat="account="+DatabaseUtils.sqlEscapeString(String.valueOf(getIntent().getStringExtra("account")))+" and "+"description"+"="+DatabaseUtils.sqlEscapeString("Repeating:"+description)+" and "+"expensed"+">="+date1ms;
			   			// When both processFuture and a "YES" flag apply, only rows later than now
			   			// are removed and earlier ones stay.
			   			if(processFuture&&"YES".equalsIgnoreCase(reminderFlag)){
			   				whereRepeat=whereRepeat+" and expensed>"+StringUtils.nowMillis();	
			   			}
			   			String sql="DELETE from expense_report where "+whereRepeat;
			   	         database.execSQL(sql);
			    	}
			   	 if(database.update("expense_repeating",rowId,values)){
						isSuccess=true;
				   }  
				 } else if(database.insert("expense_repeating",values)!=-1){
						isSuccess=true;
				 }
				
		} catch(Exception e) {
			 isSuccess=false;
		     e.printStackTrace();   
		}
		
		// On success the calling screen gets the saved description, account and its original list
		// position back.
		if(isSuccess){         
 	    	ExpenseUtils.setDataChanged(context,isSuccess);
 	    	Intent intent=new Intent(context,ExpenseRepeatingLoan.class);
			Bundle bundle=new Bundle();
			bundle.putString("description",descriptionInput.getText().toString().trim());
			bundle.putString("account",account);
			bundle.putInt("position",getIntent().getIntExtra("position",0));
			intent.putExtras(bundle);
 	    	setResult(Activity.RESULT_OK,intent);	    	
 	    	finish();         	    	
 	    }else{
 	    	String alertMsg=getResources().getString(R.string.alert_save_fail_msg);
 	    	Dialog alertDialog=StringUtils.createAlertDialog(context,null,getResources().getString(R.string.alert),android.R.drawable.ic_dialog_alert,alertMsg,getResources().getString(R.string.ok),null,null,null);
 	  	    alertDialog.show();
 	    }        
		database.close();
		loadingDialog.dismiss();
     }

	// This class is the callback to save the repeating loan
	class SaveClickListener implements View.OnClickListener {
		final String fromWhere;
		final ExpenseRepeatingLoanTransaction transaction;
		/**
		 * Keeps the activity for reading its intent, and fromWhere so the dialog listeners can
		 * pass the mode on to saveTransaction.
		 */
		SaveClickListener(ExpenseRepeatingLoanTransaction transaction,String fromWhere){
			this.transaction=transaction;
			this.fromWhere=fromWhere;
		}

		@Override
		public void onClick(View v){
			
			try{
     			   // Used only as a number check; empty text or text with commas throws and shows
     			   // the invalid-number alert.
     			   new Double(amountInput.getText().toString());
     		}catch(Exception e){
     			Dialog alertDialog=StringUtils.createAlertDialog(context,null,getResources().getString(R.string.alert),android.R.drawable.ic_dialog_alert,getResources().getString(R.string.alert_valid_number_msg),getResources().getString(R.string.ok),null,null,null);
     			alertDialog.show();    
				return;
     		}
			
			try{
				// Zero or more than 365 payments shows the alert; non-integer text such as "12.5"
				// reaches the catch and shows the same alert.
				int numberPaid=new Integer(numberOfPaymentInput.getText().toString());
				if(numberPaid>365||numberPaid==0){
					Dialog alertDialog=StringUtils.createAlertDialog(context,null,getResources().getString(R.string.alert),android.R.drawable.ic_dialog_alert,getResources().getString(R.string.alert_number_payment_msg),getResources().getString(R.string.ok),null,null,null);
					alertDialog.show();           
					return;
				}
			} catch(Exception e) {
				Dialog alertDialog=StringUtils.createAlertDialog(context,null,getResources().getString(R.string.alert),android.R.drawable.ic_dialog_alert,getResources().getString(R.string.alert_number_payment_msg),getResources().getString(R.string.ok),null,null,null);
				alertDialog.show();           
				return;
			}
			
			String dateStr=dateView.getText().toString();
			// The shown date is parsed with the same format and locale it was written with;
			// getDate below gives its day of month.
			long dateLong=DateUtils.parseDate(dateStr,ExpenseManager.dateFormat,Locale.US );	
			Date firstPaymentDate=new Date(dateLong);
			
			// semi-monthly payments have to start on the 1st or the 15th
			if(frequencySpinner.getSelectedItemId()==3&&firstPaymentDate.getDate()!=1&&firstPaymentDate.getDate()!=15){              
                    Dialog alertDialog=StringUtils.createAlertDialog(context,null,getResources().getString(R.string.alert),android.R.drawable.ic_dialog_alert,getResources().getString(R.string.alert_first_pay_on_msg),getResources().getString(R.string.ok),null,null,null);
     			 	alertDialog.show();
     			 	return;       
			}
	    	
	    	String description=descriptionInput.getText().toString().trim();    	
	    	// Descriptions containing an apostrophe are refused outright.
	    	if(description!=null&&description.indexOf("'")!=-1){
	    		 Dialog alertDialog=StringUtils.createAlertDialog(context,null,getResources().getString(R.string.alert),android.R.drawable.ic_dialog_alert,getResources().getString(R.string.alert_add_msg),getResources().getString(R.string.ok),null,null,null);
	  	    		alertDialog.show();     
	  	    		return;
	    	}    	
	    	// Looks for other repeating rows with the same description in this account.
	    	String where="description="+DatabaseUtils.sqlEscapeString(description)+" and account="+DatabaseUtils.sqlEscapeString(account); 
	    	
			if(!database.isOpen()){
				database.open();
			}
		    List<Map<String,String>> rows=new ArrayList<Map<String,String>>();
		    DateUtils.loadRepeatingRows(context,database,where,null,rows);

			// For a new or copied entry a duplicate description gets a space plus the current
			// date-time appended in the input; saveTransaction rereads the input, so the suffixed
			// text is what gets saved.
			if(rows.size()>0&&!"Edit".equalsIgnoreCase(fromWhere)){ 
				String timeStamp=StringUtils.formatNow(ExpenseManager.dateFormat+" HH:mm:ss");
				String repeatingDesc=description+" "+timeStamp;
			    descriptionInput.setText(repeatingDesc);
		    }
			
			String amount=amountInput.getText().toString().trim();
			// Commas are stripped here only in the local copy; saveTransaction reads amountInput
			// again.
			if(amount!=null)amount=amount.replaceAll(",","");
			// The empty check uses the description read before any timestamp suffix was added.
			if("".equals(StringUtils.nullToEmpty(description))){
		    	String alertMsg=getResources().getString(R.string.alert_desc_missing_msg);
		    	Dialog alertDialog=StringUtils.createAlertDialog(context,null,getResources().getString(R.string.alert),android.R.drawable.ic_dialog_alert,alertMsg,getResources().getString(R.string.ok),null,null,null);
		  	    alertDialog.show();
				return;
		    }
			String categoryName=categoryView.getText().toString();
			// New and copied entries save at once; only Edit goes through the scope choice.
			if(!"Edit".equalsIgnoreCase(fromWhere)){
				saveTransaction(fromWhere);
	    	}else{
	    		// Reminder edits skip the scope dialog and save immediately.
	    		if("YES".equalsIgnoreCase(transaction.getIntent().getStringExtra("reminder"))){
	    			saveTransaction(fromWhere);
	    			return;
	    		}
				// Scope choices come from a comma-separated resource; only whether the first entry
				// is picked matters, through ScopeSelectListener.
				String updateSpace=getResources().getString(R.string.repeating_update_selection);
					String[] updateSpaces=updateSpace.split(",");
					AlertDialog.Builder confirmDialog=new AlertDialog.Builder(context);
					confirmDialog.setTitle(R.string.update_from); 
	      			// The preselected choice 0 does not fire the listener, so processFuture is reset
	      			// to match it here and then changes when the user taps an option.
	      			processFuture=false;
	      			confirmDialog.setSingleChoiceItems(updateSpaces,0,new ScopeSelectListener(this));
	      		    confirmDialog.setPositiveButton(R.string.ok,new ConfirmSaveListener(this));  
		      		confirmDialog.setNegativeButton(R.string.cancel,null);
		      		confirmDialog.show();
				
	    	}
		}
	}
	
	/**
	 * OK button of the scope dialog; saves with the mode held by the SaveClickListener that opened
	 * it.
	 */
	final class ConfirmSaveListener implements DialogInterface.OnClickListener{
		final SaveClickListener saveListener;
		ConfirmSaveListener(SaveClickListener saveClickListener){
			saveListener=saveClickListener;
		}
		public void onClick(DialogInterface dialog,int which){
			saveTransaction(saveListener.fromWhere);
	 	}
	}
	
	/**
	 * Records the tapped scope choice in processFuture before OK is pressed.
	 */
	final class ScopeSelectListener implements DialogInterface.OnClickListener{
		final SaveClickListener saveListener;
		ScopeSelectListener(SaveClickListener saveClickListener){
		saveListener=saveClickListener;
		}
		public void onClick(DialogInterface dialog,int which){
			// Index 0 means processFuture is false; any other index means it is true and paid
			// cycles are recounted on save.
			processFuture=which!=0;
		}
	}
}
