/*
 * Landing screen with login and register buttons that also sends a stored user straight on. If the
 * launching intent flags an account conflict or removal, it only shows the matching alert.
 * Otherwise routeActivity checks the stored login user and opens either profile completion or the
 * main screen.
 */
package com.alnelin.acspider.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.alnelin.acspider.R;
import com.alnelin.acspider.dao.LoginUser;
import com.alnelin.acspider.service.UserService;
import com.alnelin.acspider.util.Miscellaneous;

public class Main_Activity extends BaseActivity {

	private Context _context;
	private Button _login;
	private Button _register;
	private MyOnclick _myonclick;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		setWillDoubleClickExitApp(true);
		_myonclick = new MyOnclick();
		_context = this;

		_login = (Button) findViewById(R.id.login);
		_register = (Button) findViewById(R.id.register);

		_login.setOnClickListener(_myonclick);
		_register.setOnClickListener(_myonclick);
		
		// The flags are checked in this order, so when both are set only the conflict alert shows,
		// and neither alert case routes automatically.
		if (getIntent().getBooleanExtra("account_conflict", false)) {
			showAlertDialog(getString(R.string.account_conflict));
		} else if (getIntent().getBooleanExtra("account_removed", false)) {
			showAlertDialog(getString(R.string.account_removed));
		} else {
			routeActivity();
		}
	}
	
	private void routeActivity() {
		// When no user is stored, nothing happens and the landing buttons stay on screen.
		LoginUser user = UserService.getInstance().getLoginUser();
		
		if (user != null) {
			// A stored user without an acspider id still needs profile completion. This activity
			// stays open then, so Back returns here, while the main-screen branch finishes it.
			if (user.getAcspideruserid() == null) {
				Intent intent = new Intent(this, Perfect_data_Activity.class);
				intent.putExtra("tphone", user.getPhone());
				startActivity(intent);
			} else {
				startActivity(new Intent(this, MainsActivity.class));
				finish();
			}
		}
	}

	class MyOnclick implements View.OnClickListener {
		public void onClick(View v) {
			if(Miscellaneous.isFastClick()){
				switch (v.getId()) {
				case R.id.register:
					Intent intent = new Intent(_context, Register_Activity.class);
					startActivity(intent);
					break;
				case R.id.login:
					intent = new Intent(_context, Login_Activity.class);
					startActivity(intent);
					break;
				}
			}
		}
	}
}
