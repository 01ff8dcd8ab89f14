/*
 * Signs a user in with phone and password, prefilling both fields from the first stored login
 * record when one exists. The confirm, register-link and forgot-password views share one listener,
 * which acts only when Miscellaneous.isFastClick() returns true. A login checks that both fields
 * are non-empty and that the password has a valid format. It then shows a progress dialog, calls
 * the acspider service and routes by result code: 20000 to profile completion, 200 to the main
 * screen, and any other code to an error message.
 */
package com.alnelin.acspider.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.alnelin.acspider.R;
import com.alnelin.acspider.service.AcspiderInter;
import com.alnelin.acspider.service.UserService;
import com.alnelin.acspider.util.Factory;
import com.alnelin.acspider.util.Miscellaneous;

public class Login_Activity extends BaseActivity {
	Context _context;
	Button _confirm;
	EditText _phoneno;
	EditText _password;
	MyOnclick _myonclick;
	Button _register;
	Thread login;
	View customFrame;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);
		_context = this;
		_myonclick = new MyOnclick();
		_confirm = (Button) findViewById(R.id.confirm);
		_phoneno = (EditText) findViewById(R.id.phoneno);
		_password = (EditText) findViewById(R.id.password);

		_confirm.setOnClickListener(_myonclick);

		findViewById(R.id.nousers).setOnClickListener(_myonclick);
		findViewById(R.id.forget_password).setOnClickListener(_myonclick);

		// loadAll is queried again for each field, and with no stored records both fields stay
		// blank.
		if (Factory.getLoginUserDao().loadAll().size() > 0) {
			_phoneno.setText(Factory.getLoginUserDao().loadAll().get(0)
					.getPhone());
			_password.setText(Factory.getLoginUserDao().loadAll().get(0)
					.getPassword());
		}
	}

	class MyOnclick implements View.OnClickListener {
		public void onClick(View v) {
			// When this returns false, every click is ignored, including the navigation links.
			if(Miscellaneous.isFastClick()){
				switch (v.getId()) {
				case R.id.confirm:
					final String phone = _phoneno.getText().toString().trim();
					final String password = _password.getText().toString()
							.trim();
					// The trimmed text is checked, so input made only of spaces counts as empty.
					if (TextUtils.isEmpty(phone)) {
						showToast(R.string.usernname_is_null, Toast.LENGTH_SHORT);
					
					} else if (TextUtils.isEmpty(password)) {
						showToast(R.string.password_is_null, Toast.LENGTH_SHORT);
					} else{
						// A password that fails Miscellaneous.ifPassword never reaches the
						// service, and the user sees a format error instead.
						if (Factory.getMiscellaneous().ifPassword(password)) {
							showProgressDialog(getString(R.string.logging));
							Factory.getAcspiderService().login(phone, password, new AcspiderInter.Callback<Object>() {
										@Override
										public void Callback(int resultCode,
												Object resultMessge) {
											// The dialog is dismissed first, whatever the result
											// code.
											dismissDialog();
											switch (resultCode) {
											case 20000:
												// account exists but the profile data is not complete yet
												UserService.getInstance().getLoginUser();
												Intent intent = new Intent(_context,
														Perfect_data_Activity.class);
												startActivity(intent);
												break;
											case 200:
												startActivity(new Intent(_context,
														MainsActivity.class));
												break;
												
											default:
												// Neither success branch above finishes this
												// activity, so it stays on the back stack under the
												// next screen.
												showErrorMessge(resultCode, 1);
												break;
											}

										}
									});
						} else {
							dismissDialog();
							showToast(getString(R.string.password_format_error), Toast.LENGTH_SHORT);
						}
					}
					break;
				case R.id.nousers:
					Intent intent = new Intent(_context, Register_Activity.class);
					startActivity(intent);
					break;
				case R.id.forget_password:
					intent = new Intent(_context, Update_Password_Activity.class);
					startActivity(intent);
					break;
				}
			}
		}
	}
}
