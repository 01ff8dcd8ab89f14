/*
 * Serves as a shared base screen that gives subclasses one reusable dialog slot, a lazily built
 * network image loader, lookup of user-facing messages by numeric status codes,
 * double-back-to-exit, and hiding the soft keyboard on outside taps. onCreate registers the screen
 * with MyExit and builds the message table, and onDestroy closes the dialog and removes that
 * registration. The show*Dialog methods always close the current dialog before replacing mDialog,
 * so only one is on screen at a time. Messages come from errormap, which every showErrorMessge
 * overload reads, so onCreate must have run before those are called.
 */
package com.alnelin.acspider.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

import com.android.volley.toolbox.ImageLoader;
import com.alnelin.acspider.Application;
import com.alnelin.acspider.R;
import com.alnelin.ui.CustomToast;
import com.alnelin.ui.MyExit;
import com.alnelin.util.BitmapCache;

import java.util.HashMap;
import java.util.Map;

public class BaseActivity extends FragmentActivity {

	// 用于回退的定时器
	private long exitTime = 0;
	/**
	 * Off by default; only setWillDoubleClickExitApp turns on the double-back exit in onKeyDown.
	 */
	private boolean mWillExit = false;
	/**
	 * On by default, so every touch passes through the keyboard-hiding check in dispatchTouchEvent
	 * unless a subclass turns it off.
	 */
	private boolean mAutoHideKeyboard = true;

	// 对话框
	public Dialog mDialog;

	@Override
	protected void onCreate(Bundle arg0) {
		super.onCreate(arg0);
		// Paired with removeActivity in onDestroy, so MyExit knows this screen while it is alive
		// and can include it when exit() is called.
		MyExit.getInstance().addActivity(this);
		// Fills errormap here, so error lookups only work once onCreate has run.
		instanceMap();
	}

	// 错误提示框
	public void showAlertDialog(String msg) {
		dismissDialog();
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		mDialog = builder.setMessage(msg).create();
		// The message is used as the dialog title, not the body, because showDialog sets it
		// through setTitle.
		showDialog(msg);
	}

	// 等待框
	public void showProgressDialog(String msg) {
		dismissDialog();
		mDialog = new ProgressDialog(this);
		// The user cannot close the wait box with back, so the caller must end it with
		// dismissDialog.
		mDialog.setCancelable(false);
		showDialog(msg);
	}

	/**
	 * Also lets a caller retitle the current dialog, since an already visible one only gets a new
	 * title and is not shown again.
	 */
	public void showDialog(String msg) {
		if (mDialog == null) {
			Log.e("baseActivity", "showDialog error dialog is null! ");
		} else {
			mDialog.setTitle(msg);
			if (!mDialog.isShowing()) {
				mDialog.show();
			}
		}
	}

	public void dismissDialog() {
		if (mDialog != null && mDialog.isShowing()) {
			mDialog.dismiss();
			// The field is cleared only when the dialog was visible; a created but hidden dialog
			// keeps its reference.
			mDialog = null;
		}
	}

	@Override
	public void onDestroy() {
		// Closes any visible dialog before the screen is torn down, so no window is left attached
		// to it.
		dismissDialog();
		MyExit.getInstance().removeActivity(this);
		super.onDestroy();
	}

	// 网络图片加载器
	private ImageLoader mImageLoader;

	/**
	 * Built on the first call and then reused; it draws on the application-wide request queue and
	 * the BitmapCache instance.
	 */
	public ImageLoader getImageLoder() {
		if (mImageLoader == null) {
			mImageLoader = new ImageLoader(Application.getInstance()
					.getRequestQueue(), BitmapCache.getInstance(this));
		}
		return mImageLoader;
	}

	// ==========错误信息处理类开始===========//
	@SuppressLint("UseSparseArrays")
	public Map<Integer, Object> errormap;

	/**
	 * code must be a key from 1 to 15 and errorcode a key in that nested map; for example
	 * getErrorMessage(1, 302) returns the user-blocked text from the login table.
	 */
	String getErrorMessage(int code, int errorcode) {
		return ((Map) errormap.get(code)).get(errorcode).toString();
	}

	public void showErrorMessge(int code, String message) {
		// errorkey -1 is never a key in errormap, so this overload always shows the given message;
		// for example showErrorMessge(5, "x") shows "x".
		showErrorMessge(code, -1, message);
	}

	public void showErrorMessge(int code, int errorkey) {
		showErrorMessge(code, errorkey, null);
	}

	public void showErrorMessge(int code, int errorkey, String defalut) {
		String errorMessage = "";
		// Here errorkey picks the nested table and code is looked up inside it:
		// showErrorMessge(301, 1) reads table 1 (login), then key 301, giving the
		// phone-or-password-wrong text.
		Object mapobj = errormap.get(errorkey);
		if (errormap.containsKey(errorkey)) {
			Object obj = (((Map) mapobj).get(code));
			if (obj != null)
				errorMessage = obj.toString();
			else if (errormap.get(code) != null) {
				errorMessage = errormap.get(code).toString();
			} else
				errorMessage = defalut != null ? defalut : String.valueOf(code);
		}
		// Cancels the previous toast so repeated errors replace it rather than queue up behind it.
		if (mErrorMessageToast != null)
			mErrorMessageToast.cancel();
		// When errorkey was not found, errorMessage still holds the starting empty literal, so the
		// default takes its place.
		if (errorMessage == "" && defalut != null)
			errorMessage = defalut;

		mErrorMessageToast = Toast.makeText(this, errorMessage, Toast.LENGTH_SHORT);
		mErrorMessageToast.setText(errorMessage);
		mErrorMessageToast.show();
	}

	private Toast mErrorMessageToast;

	/**
	 * 是否在应用的主界面点击两次后退时退出程序
	 * 
	 * @param exit
	 */
	protected void setWillDoubleClickExitApp(boolean exit) {
		mWillExit = exit;
	}

	/**
	 * 两次点击后退键退出程序
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (mWillExit && keyCode == KeyEvent.KEYCODE_BACK
				&& event.getAction() == KeyEvent.ACTION_DOWN) {
			// Two presses within 2000 ms exit: a press at 10000 ms with exitTime 0 shows the hint
			// and stores 10000, and a press at 11500 ms (1500 ms later) calls exit.
			if ((System.currentTimeMillis() - exitTime) > 2000) {
				showToast(R.string.click_exit_app, Toast.LENGTH_SHORT);
				exitTime = System.currentTimeMillis();
			} else {
				MyExit.getInstance().exit();
			}
			// The back press is consumed in both branches, so the screen is never finished by the
			// default back handling while double-back is on.
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	public void setAutoHideKeyboard(boolean autohide) {
		mAutoHideKeyboard = autohide;
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		if (!mAutoHideKeyboard) {
			return super.dispatchTouchEvent(ev);
		}
		// Only the press-down of a gesture is checked, so the keyboard hides once per tap and not
		// on every move event.
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			View v = getCurrentFocus();
			if (isShouldHideInput(v, ev)) {
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				if (imm != null) {
					// v cannot be null here, because isShouldHideInput returns true only for a
					// non-null EditText.
					imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
				}
			}
			return super.dispatchTouchEvent(ev);
		}
		// 必不可少，否则所有的组件都不会有TouchEvent了
		if (getWindow().superDispatchTouchEvent(ev)) {
			return true;
		}
		// This reaches the activity's own touch handling only when no view in the window took the
		// event.
		return onTouchEvent(ev);
	}

	/**
	 * Returns true only when the focused view is an EditText and the touch lies outside it; null
	 * focus or any other view type returns false.
	 */
	public boolean isShouldHideInput(View v, MotionEvent event) {
		if (v != null && (v instanceof EditText)) {
			int[] leftTop = { 0, 0 };
			// 获取输入框当前的location位置
			v.getLocationInWindow(leftTop);
			int left = leftTop[0];
			int top = leftTop[1];
			int bottom = top + v.getHeight();
			int right = left + v.getWidth();
			// Bounds are strict, so a touch exactly on an edge counts as outside: for a 200x50 box
			// at (40,100), a touch at (100,120) keeps the keyboard and one at (100,200) hides it.
			if (event.getX() > left && event.getX() < right && event.getY() > top
					&& event.getY() < bottom) {
				// 点击的是输入框区域，保留点击EditText的事件
				return false;
			} else {
				return true;
			}
		}
		return false;
	}

	@Override
	public void finish() {
		// Runs before super.finish while the window and focused view still exist, since
		// hideSoftInput needs the focused view's window token.
		cancels(); // 隐藏提示框
		hideSoftInput();
		super.finish();
	}

	/**
	 * Toast提示简单信息
	 * @param text
	 * @param duration
	 */
	public void showToast(String text, int duration) {
		// Every toast goes through the CustomToast instance for this context, which cancels()
		// later hides.
		CustomToast.getMyToast(this).show(text, duration);
	}
	
	public void showToast(int resId, int duration) {
		showToast(getString(resId), duration);
	}
	
	public void cancels() {
		CustomToast.getMyToast(this).hide();
	}

	@SuppressLint("UseSparseArrays")
	private void instanceMap() {

		// Each table maps a server status to its text: 200 success, 300 general failure, and 301
		// to 304 specific causes.
		Map<Integer, String> errorlogin = new HashMap<Integer, String>();
		errorlogin.put(200, getString(R.string.map_error_login_success));//登录成功
		errorlogin.put(301, getString(R.string.map_error_phone_or_pwd_incorrect));//手机号或密码错误
		errorlogin.put(302, getString(R.string.map_error_user_shield));//该用户已被屏蔽
		errorlogin.put(303, getString(R.string.map_error_phone_or_pwd_incorrect));//登录失败，手机号存在，密码不正确
		errorlogin.put(300, getString(R.string.map_error_login_fail));//登录失败

		Map<Integer, String> errorcode = new HashMap<Integer, String>();
		errorcode.put(200, getString(R.string.map_error_send_success));//发送成功
		errorcode.put(301, getString(R.string.phoneno_not_correct));//手机号不正确
		errorcode.put(302, getString(R.string.map_error_phone_exist));//手机号已经存在
		errorcode.put(303, getString(R.string.map_error_phone_does_not_exist));//手机号不存在
		errorcode.put(300, getString(R.string.map_error_send_code_fail));//发送验证码操作失败

		Map<Integer, String> errorschool = new HashMap<Integer, String>();
		errorschool.put(200, getString(R.string.map_error_send_success));//发送成功
		errorschool.put(300, getString(R.string.map_error_obtain_fail));//获取失败

		Map<Integer, String> errorregister = new HashMap<Integer, String>();
		errorregister.put(200, getString(R.string.map_error_register_success));//注册成功
		errorregister.put(301, getString(R.string.map_error_phone_does_not_exist));//手机号不存在
		errorregister.put(302, getString(R.string.map_error_phone_exist));//手机号已经存在
		errorregister.put(303, getString(R.string.map_error_code_fail));//验证码已经失效
		errorregister.put(304, getString(R.string.map_error_pwd_incorrect));//密码不正确
		errorregister.put(300, getString(R.string.map_error_register_fail));//注册失败

		Map<Integer, String> errorfillInfo = new HashMap<Integer, String>();
		errorfillInfo.put(200, getString(R.string.map_error_send_success));//发送成功
		errorfillInfo.put(301, getString(R.string.map_error_user_not_exist));//用户不存在
		errorfillInfo.put(302, getString(R.string.map_error_jurisdiction_error));//权限错误
		errorfillInfo.put(303, getString(R.string.map_error_student_code_there_is_no));//学生用户的学号校园系统里没有
		errorfillInfo.put(304, getString(R.string.map_error_tercher_code_there_is_no));//教师用户的工号校园系统里面没有
		errorfillInfo.put(300, getString(R.string.map_error_operation_fail));//信息填写失败

		Map<Integer, String> errormodifyPwd = new HashMap<Integer, String>();
		errormodifyPwd.put(200, getString(R.string.map_error_update_pwd_success));//修改密码成功
		errormodifyPwd.put(301, getString(R.string.map_error_phone_does_not_exist));//手机号不存在
		errormodifyPwd.put(302, getString(R.string.map_error_code_fail));//验证码已经失效
		errormodifyPwd.put(304, getString(R.string.map_error_pwd_incorrect));//密码不正确
		errormodifyPwd.put(300, getString(R.string.map_error_operation_fail));//操作失败

		Map<Integer, String> errorgetInfo = new HashMap<Integer, String>();
		errorgetInfo.put(200, getString(R.string.map_error_obtain_success));//获取用户信息成功
		errorgetInfo.put(300, getString(R.string.map_error_obtain_userdata_fail));//获取用户信息失败
		errorgetInfo.put(301, getString(R.string.map_error_no_fillInfo));//用户没有填写信息
		errorgetInfo.put(302, getString(R.string.map_error_jurisdiction_error));//权限错误

		// Left empty, so any lookup in table 8 falls through to the top-level key or the default
		// in showErrorMessge.
		Map<Integer, String> errorgetCourseTable = new HashMap<Integer, String>();

		Map<Integer, String> errortlocation = new HashMap<Integer, String>();
		errortlocation.put(200, getString(R.string.map_error_send_success));//发送成功
		errortlocation.put(300, getString(R.string.map_error_send_fail));//发送失败

		Map<Integer, String> errorslocation = new HashMap<Integer, String>();
		errorslocation.put(200, getString(R.string.map_error_send_success));//发送成功
		errorslocation.put(300, getString(R.string.map_error_send_fail));//发送失败
		
		Map<Integer, String> errornoticeinfo = new HashMap<Integer, String>();
		errornoticeinfo.put(200, getString(R.string.map_error_send_success));//发送成功
		errornoticeinfo.put(300, getString(R.string.map_error_send_fail));//发送失败
		
		Map<Integer,String> errornoticeinfotarget = new HashMap<Integer, String>();
		errornoticeinfotarget.put(200, getString(R.string.map_error_send_success));//发送成功
		errornoticeinfotarget.put(300, getString(R.string.map_error_send_fail));//发送失败
		
		Map<Integer,String> errornoticeinfouser = new HashMap<Integer, String>();
		errornoticeinfouser.put(200, getString(R.string.map_error_send_success));//发送成功
		errornoticeinfouser.put(300, getString(R.string.map_error_send_fail));//发送失败
		
		Map<Integer,String> errornoticeinfodata = new HashMap<Integer, String>();
		errornoticeinfodata.put(200, getString(R.string.map_error_send_success));//发送成功
		errornoticeinfodata.put(300, getString(R.string.map_error_send_fail));//发送失败
		
		Map<Integer,String> errorhuanxin = new HashMap<Integer,String>();
		// This table uses statuses 501 to 504 instead of the 200 and 300 range used by the others.
		errorhuanxin.put(501, getString(R.string.attendance_success));//签到成功
		errorhuanxin.put(502, getString(R.string.pass_attendance_faild));//签到失败
		errorhuanxin.put(503, getString(R.string.map_error_face_save_success));//保存人脸成功
		errorhuanxin.put(504, getString(R.string.error_fr_add_faild));//保存人脸失败
		
		// 服务器端错误消息
		errormap = new HashMap<Integer, Object>();
		errormap.put(1, errorlogin);
		errormap.put(2, errorcode);
		errormap.put(3, errorschool);
		errormap.put(4, errorregister);
		errormap.put(5, errorfillInfo);
		errormap.put(6, errormodifyPwd);
		errormap.put(7, errorgetInfo);
		errormap.put(8, errorgetCourseTable);
		errormap.put(9, errortlocation);
		errormap.put(10, errorslocation);
		errormap.put(11, errornoticeinfo);
		errormap.put(12, errornoticeinfotarget);
		errormap.put(13, errornoticeinfouser);
		errormap.put(14, errornoticeinfodata);
		errormap.put(15, errorhuanxin);

		// 本地错误信息
		errormap.put(20000, getString(R.string.error_login_user_not_bind));
		errormap.put(20010,
				getString(R.string.error_sync_user_info_fail));
		errormap.put(20020, getString(R.string.error_network_no_connect));
		errormap.put(20021, getString(R.string.error_network_timeout));
	}

	/**
	 * HIDE_NOT_ALWAYS leaves the keyboard up if it was opened with SHOW_FORCED; with no focused
	 * view nothing is hidden.
	 */
	public void hideSoftInput() {
		if (getCurrentFocus() != null) {
			InputMethodManager manager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			manager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),
					InputMethodManager.HIDE_NOT_ALWAYS);
		}

	}

}
