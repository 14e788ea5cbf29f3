/*
 * Lets the user set a new PIN after answering the stored security question. The question and
 * answer are read once from the MY_PORTFOLIO_TITLES preferences in onCreate. The OK handler checks
 * the answer, then a PIN of at least 4 characters entered twice, and only then writes the encoded
 * PIN under NEW_PIN and closes. When no question is stored, a dialog offers a help mail, and the
 * word "reset" is accepted as the answer.
 */
package com.garvador;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import app.ui.Base642;
import app.ui.StringUtils;

import com.garvador.pro.R;

public class PinReset extends androidx.appcompat.app.AppCompatActivity
{
	EditText choosePinInput, confirmPinInput;
	TextView securityQuestionView;
	EditText securityAnswerInput; 
	private Context context = this;
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		ExpenseUtils.applyTheme(this, true);
		setTitle("Reset PIN");
		setContentView(R.layout.pin_reset);
		
		SharedPreferences settings = getSharedPreferences("MY_PORTFOLIO_TITLES", Context.MODE_PRIVATE);
		final String securityQuestion = settings.getString("SECURITY_QUESTION", null);
		final String securityAnswer = settings.getString("SECURITY_ANSWER", null);

		choosePinInput = (EditText) findViewById(R.id.choosePinEditText);		
		confirmPinInput = (EditText) findViewById(R.id.confirmPinEditText);
		securityQuestionView = (TextView) findViewById(R.id.securityQuestionText);
		securityAnswerInput = (EditText) findViewById(R.id.securityAnswerEditText);
		
		Button cancelButton = (Button)findViewById(R.id.cancelButton);
		StringUtils.styleButton(this, cancelButton, -1);		
		cancelButton.setOnClickListener(new View.OnClickListener() 
		{
	        public void onClick(View view) 
	        {
	        	closeScreen();	        	
	        }
		});
		Button okButton = (Button)findViewById(R.id.okButton);
		StringUtils.styleButton(this, okButton, -1);			
		okButton.setOnClickListener(new View.OnClickListener() 
		{
	        public void onClick(View view) 
	        {
	    		String choosePin = choosePinInput.getText().toString();
	    		String confirmPin = confirmPinInput.getText().toString();
	    		String securityAnswer2 = securityAnswerInput.getText().toString().trim();
	    		String message;
	    		// There counts as no security question when either the question or the stored
	    		// answer is null or empty.
	    		boolean noSecurityQuestion = securityQuestion == null || securityQuestion.equals("") || securityAnswer == null || securityAnswer.equals("");
	    		// Answers compare case-insensitively after trim. For example, stored "Paris" and
	    		// typed " paris " pass. With no question set, typing "Reset" passes instead.
	    		if (!(securityAnswer2 != null && securityAnswer2.equalsIgnoreCase(securityAnswer)) && !(noSecurityQuestion && "reset".equalsIgnoreCase(securityAnswer2)))
	    		{
	    			message = "You answer to security question is not correct. Please try again.";
	    		}
	    		else if (choosePin == null || choosePin.length() < 4)
	    		{
	    			message = "PIN must be at least 4 characters";
	    		}
	    		else if (!choosePin.equals(confirmPin))
	    		{
	    			message = "PINs don't match";
	    		}
	    		else
	    		{
	    			SharedPreferences settings = getSharedPreferences("MY_PORTFOLIO_TITLES", Context.MODE_PRIVATE);
	    			SharedPreferences.Editor editor = settings.edit();
	    			// commit writes synchronously, so the new value is stored before the screen
	    			// finishes.
	    			editor.putString("NEW_PIN", Base642.encodeToString(choosePin));
	    			editor.commit(); 
	    			closeScreen();
	    			return;
	    		}
	    		// Every failed check shows its message in one dialog, and the typed fields are
	    		// kept for another try.
	    		StringUtils.createAlertDialog(context, null, "Reset PIN?", android.R.drawable.ic_dialog_alert, message, "OK", null, null, null).show();
			}
		});
		// Only the question is tested here, so a stored question with an empty answer still shows
		// the question, while the OK handler accepts "reset".
		if (securityQuestion == null || securityQuestion.equals(""))
		{
			DialogInterface.OnClickListener sendMailListener = new DialogInterface.OnClickListener()
			{
	            public void onClick(DialogInterface dialog, int which) 
	            {
	        		// The help mail is sent through a chooser, with a subject built from the app
	        		// name plus ":Forgot PIN".
	        		Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
	        		emailIntent.setType("plain/text");
	        		emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{"support@mail.example, help@mail.example"});
	        		emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, getResources().getString(R.string.app_name) + ":Forgot PIN");
	        		emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, "Forgot PIN. Please Help!");
	        		context.startActivity(Intent.createChooser(emailIntent, "Send mail..."));
	        		dialog.dismiss();	            	
	            }
	        };
			DialogInterface.OnClickListener listenerHelp = new DialogInterface.OnClickListener()
			{
	            // The OK button only closes the dialog, which the dialog's button does by itself.
	            public void onClick(DialogInterface dialog, int which) 
	            {
	            }
	        };
	        StringUtils.createAlertDialog(context, null, getResources().getString(R.string.reset_password), android.R.drawable.ic_dialog_alert, getResources().getString(R.string.reset_password_msg), getResources().getString(R.string.ok), listenerHelp, 
	        getResources().getString(R.string.help), sendMailListener).show();
		}
		else
		{
			securityQuestionView.setText(securityQuestion);
		}
	}
	private void closeScreen() 
	{
		finish();
	}	
}
