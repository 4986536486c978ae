/*
 * Lets a user change a password. The three input fields are checked locally in a fixed order. Only
 * when every check passes are the old and new passwords MD5-hashed and posted as a JSON request on
 * the application's Volley queue. The user id comes from the Intent when the launching type is
 * "1020", and from dpf otherwise. A progress dialog is shown before sending and is dismissed in
 * both the success and error listeners.
 */
package com.zendetro.r2.zsjt.sjsp.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.zendetro.r2.zsjt.request.IHashMap;
import com.zendetro.r2.zsjt.request.IHashMapRequest;
import com.zendetro.r2.zsjt.sjsp.ProjectApplication;
import com.zendetro.r2.zsjt.utils.MD5Util;
import com.zendetro.r2.zsjt.utils.ToastUtil;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class ChangePswActivity extends BaseActivity {
	private Button btn_change_pwd_back, btn_change_pwd_submit;
	private EditText et_old_pwd, et_new_pwd1, et_new_pwd2;

	/**
	 * Both are read once in initview, and updatePwd relies on them, so initview must run before
	 * any submit.
	 */
	private String type = "";
	private String userId = "";
    private ProjectApplication applica;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.a_change_pwd);
		applica = ProjectApplication.getInstance();
		initview();
	}

	private void initview() {
		btn_change_pwd_back = (Button) findViewById(R.id.btn_change_pwd_back);
		btn_change_pwd_submit = (Button) findViewById(R.id.btn_change_pwd_submit);
		et_old_pwd = (EditText) findViewById(R.id.et_old_pwd);
		et_new_pwd1 = (EditText) findViewById(R.id.et_new_pwd1);
		et_new_pwd2 = (EditText) findViewById(R.id.et_new_pwd2);

		// The "type" extra is read unconditionally and compared with equals, so the launching
		// Intent is expected to carry it.
		type = getIntent().getStringExtra("type");
		/**
		 * type 为 1020 时，userId 由 Intent 传入
		 */
		if (type.equals("1020")) {
			userId = getIntent().getStringExtra("userId");
		}

		btn_change_pwd_back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Back opens Login instead of returning to the caller, and finish removes this
				// screen from the back stack.
				Intent intent = new Intent(ChangePswActivity.this,
						Login.class);
				startActivity(intent);
				finish();
			}
		});
		btn_change_pwd_submit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				submit();
			}
		});

	}

	/**
	 * 修改密码前的验证
	 */
	protected void submit() {
		String oldPassword = et_old_pwd.getText().toString();
		String newPassword = et_new_pwd1.getText().toString();
		String newPasswordRepeat = et_new_pwd2.getText().toString();
		// This is the lowercased form of the literal, and it is compared exactly, so only a new
		// password equal to that lowercase text is refused.
		String pwd = "INITIAL_PASSWORD".toLowerCase();

		// The checks run in this order and stop at the first failure, so at most one toast
		// appears. The initial-password and length checks run before the emptiness checks.
		if (pwd.equals(newPassword)) {
			Toast.makeText(this, "新密码不能设置为初始密码", Toast.LENGTH_SHORT).show();
		}else if(newPassword.length()>=15){
			Toast.makeText(this, "新密码过长，请重新输入！" ,Toast.LENGTH_SHORT).show();
		}else if (TextUtils.isEmpty(oldPassword)) {
			Toast.makeText(this, "请输入旧密码", Toast.LENGTH_SHORT).show();
		} else if (TextUtils.isEmpty(newPassword)) {
			Toast.makeText(this, "请输入新密码", Toast.LENGTH_SHORT).show();
		} else if (TextUtils.isEmpty(newPasswordRepeat)) {
			Toast.makeText(this, "请确认密码", Toast.LENGTH_SHORT).show();
		} else if (!newPassword.equals(newPasswordRepeat)) {
			Toast.makeText(this, "两次新密码输入不同,请重新输入", Toast.LENGTH_SHORT).show();
		} else if (!checkPsw(newPasswordRepeat)) {
			Toast.makeText(this, "新密码较简单，请输入至少8位含字母，数字，符号的密码", Toast.LENGTH_SHORT)
					.show();
		} else {
			updatePwd(oldPassword, newPassword);
		}
	}

	/**
	 * 判断密码的合法性
	 */

	private boolean checkPsw(String newPasswordRepeat) {
		// Requires 8 to 20 characters with at least one letter, one digit and one non-alphanumeric
		// character that follows a run of printable ASCII. For example, "abc12345!" passes, while
		// "abcdefg1" fails because it has no symbol.
		Pattern p = Pattern
				.compile("^(?=.*[a-zA-Z])(?=.*[0-9])(?=([\\x21-\\x7e]+)[^a-zA-Z0-9]).{8,20}$");
		Matcher m = p.matcher(newPasswordRepeat);
		return m.matches();
	}

	/**
	 * 修改密码并提交
	 * 
	 * @param oldPassword
	 * @param newPassword
	 */
	private void updatePwd(String oldPassword, final String newPassword) {
		getLoadingProgressDialog().setLoadingText("修改中...");
		progressDialog.show();
		IHashMap params = new IHashMap();
		// type 为 1020 且传入了 userId 时使用该 userId，否则使用当前登录用户
		if (type.equals("1020")&&!"".equals(userId)) {
			params.setReqData("{\"Info\":[{\"UserId\":\"" + userId
					+ "\",\"UserNewPwd\":\"" + MD5Util.toMd5(newPassword) + "\",\"UserPwd\":\"" + MD5Util.toMd5(oldPassword)
					+ "\",\"MethodName\":\"UpdatePwd\"}]}");

		} else {

			params.setReqData("{\"Info\":[{\"UserId\":\"" + dpf.getUserId()
					+ "\",\"UserNewPwd\":\"" + MD5Util.toMd5(newPassword) + "\",\"UserPwd\":\"" + MD5Util.toMd5(oldPassword)
					+ "\",\"MethodName\":\"UpdatePwd\"}]}");
		}
	
		IHashMapRequest request = new IHashMapRequest("http://203.0.113.25:8091/Service.asmx/GetInformation", params, new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    progressDialog.dismiss();                               
                    try {
                        JSONObject jsonData = new JSONObject(response);
                        String resultCode = jsonData.optString("resultCode");
                        // Only resultCode "100" counts as success; any other value, or a missing
                        // one, shows the failure toast.
                        if ("100".equals(resultCode)) {
                            ToastUtil.showPrompt(mContext, "修改密码成功");

                            // Stores the plain new password through dpf and clears all three
                            // fields, so a repeated submit starts from empty input.
                            dpf.setLoginPwd(newPassword);
                            et_old_pwd.setText("");
                            et_new_pwd1.setText("");
                            et_new_pwd2.setText("");
                        } else {
                            ToastUtil.showPrompt(mContext, "修改密码失败");
                        }
                    } catch (JSONException e) {
                        ToastUtil.showPrompt(mContext, "修改密码失败");
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    progressDialog.dismiss();
                    ToastUtil.showPrompt(mContext, "修改密码失败:" + error.getMessage());

                }
            });
        // Caching is turned off so that each submit really reaches the server rather than reusing
        // a stored response.
        request.setShouldCache(false);
        applica.getQueue().add(request);
	}
}
