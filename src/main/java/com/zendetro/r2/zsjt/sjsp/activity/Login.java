/*
 * Runs the login screen. It fetches the selectable servers, fills in saved credentials, checks for
 * an app update and, on a login tap, authenticates in one of two ways: a JSON web-service request
 * when the stored remote code is "common", or CarService on a worker thread otherwise. Background
 * work reports back by posting States codes to two main-thread Handlers, one for the server list
 * and one for login, which switch progress views and show toasts. The credential fields, hUser,
 * loginResponse, realCode and WrongLoginCount are shared by the click listener, the worker threads
 * and these handlers. On success the user's data goes into DataPreferences and Main starts; from
 * the third failed attempt on, a captcha must match before each further try.
 */
package com.zendetro.r2.zsjt.sjsp.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.Selection;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.ralviria.hessian.api.CommonAPI;
import com.ralviria.hessian.bean.ServerInfo;
import com.zendetro.r2.bean.hessian.HUser;
import com.zendetro.r2.service.CarService;
import com.zendetro.r2.zsjt.request.IHashMap;
import com.zendetro.r2.zsjt.request.IHashMapRequest;
import com.zendetro.r2.zsjt.sjsp.ProjectApplication;
import com.zendetro.r2.zsjt.sjsp.data.DataPreferences;
import com.zendetro.r2.zsjt.sjsp.data.LoginResponse;
import com.zendetro.r2.zsjt.utils.ClickTimeUtils;
import com.zendetro.r2.zsjt.utils.Code;
import com.zendetro.r2.zsjt.utils.DialogHelper;
import com.zendetro.r2.zsjt.utils.FormUtils;
import com.zendetro.r2.zsjt.utils.HessianUtil;
import com.zendetro.r2.zsjt.utils.MD5Util;
import com.zendetro.r2.zsjt.utils.NetCheck;
import com.zendetro.r2.zsjt.utils.States;
import com.zendetro.r2.zsjt.utils.ToastHandler;
import com.zendetro.r2.zsjt.utils.ToastUtil;
import com.umeng.analytics.MobclickAgent;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class Login extends Activity {
	/**
	 * Handles the server-list states sent by getServerList, on the main thread. GET_BEGIN shows
	 * the small spinner. GET_SUCCESS hides it, reveals the dropdown button and fills the Spinner
	 * from serverList. Any other code (NET_NULL, NET_ERROR, GET_FAIL) hides the spinner and toasts
	 * that code.
	 */
	private Handler getServerListHandler = new Handler() {
		public void handleMessage(Message msg) {
			if (msg.what == States.GET_BEGIN) {
				pb_login_loading2.setVisibility(View.VISIBLE);
			} else if (msg.what == States.GET_SUCCESS) {
				pb_login_loading2.setVisibility(View.INVISIBLE);
				drawdownbtn.setVisibility(View.VISIBLE);
				updateServerList();
			} else {
				pb_login_loading2.setVisibility(View.INVISIBLE);
				toastHandler.toastShow(msg.what);
			}
			super.handleMessage(msg);
		};
	};
	private ImageButton drawdownbtn;
	/**
	 * Receives login states from both login paths on the main thread. GET_BEGIN starts the
	 * progress animation and GET_SUCCESS completes it and navigates. LOGIN_USER_ERROR counts a
	 * failed attempt. Every other code, including network errors and the parse-failure code 1000,
	 * only refreshes the captcha, toasts and hides the loading layer.
	 */
	private Handler loginHandler = new Handler() {
		public void handleMessage(Message msg) {

			if (msg.what == States.GET_BEGIN) {
				loadingShow();
			} else if (msg.what == States.GET_SUCCESS) {
				// The bar's max is 101, so this fills it completely, beyond the 100 at which
				// loadingShow stops.
				pbLoading.setProgress(101);

				// Only the web-service path sets obj to "100", with its data held in
				// loginResponse. The CarService path leaves obj null, so its data is taken from
				// hUser.
				if ("100".equals(msg.obj)) {
					saveWebServiceUserInfo();
				} else {
					saveUserInfo();
				}

				// The top of the visible display frame is the status-bar height in pixels, handed
				// to Main as an extra; a frame whose top is 63 passes 63.
				Rect rect = new Rect();
				Window win = Login.this.getWindow();
				win.getDecorView().getWindowVisibleDisplayFrame(rect);
				int statusBarHeight = rect.top;

				// Both fields are compared lower-cased, so "LBSSY" also sets the visitor flag. Any
				// other pair clears the flag, so an earlier value does not carry over.
				if (_userName.toLowerCase().equals("lbssy")
						&& _comName.toLowerCase()
								.equals("lbssy")) {
					dpf.setIsVistor(true);
				} else {
					dpf.setIsVistor(false);
				}

				Intent intent = new Intent(Login.this, Main.class);
				intent.putExtra("statusBarHeight", statusBarHeight);
				startActivity(intent);
				finish();
			} else if (msg.what == States.LOGIN_USER_ERROR) {

				// The third rejected attempt (count reaching 3) reveals the captcha row; from then
				// on the click listener only logs in when the typed captcha matches.
				WrongLoginCount = WrongLoginCount + 1;
				if (WrongLoginCount >= 3) {
					ll_yanzhengma.setVisibility(View.VISIBLE);
				}
				// A new captcha is drawn on every failure and realCode is reset from it, so an
				// earlier code cannot be reused.
				ivShowCode.setImageBitmap(Code.getInstance().createBitmap());
				realCode = Code.getInstance().getCode().toLowerCase();

				toastHandler.toastShow(msg.what);
				loadingHide();
			}

			else {
				ivShowCode.setImageBitmap(Code.getInstance().createBitmap());
				realCode = Code.getInstance().getCode().toLowerCase();
				toastHandler.toastShow(msg.what);
				loadingHide();
			}
			super.handleMessage(msg);
		}
	};

	private EditText etCompanyName;
	private EditText etUserName;
	private EditText etUserPwd;

	private Spinner ServSelect;

	private EditText etPhoneCodes;

	private Button btLogin;
	private View layoutLoading;
	private ProgressBar pbLoading;
	private Context ctx;

	/**
	 * Counts rejected attempts for this Activity instance only. Nothing here resets it, so once it
	 * reaches 3 the captcha stays required until the screen is created anew.
	 */
	private int WrongLoginCount = 0;

	private ArrayAdapter<String> adapter;
	private DataPreferences dpf;
	private String _userName, _userPwd, _comName;
	private HUser hUser;
	private CarService carService;
	private ToastHandler toastHandler;
	private UpdateManager updateMan;
	private ProgressDialog updateProgressDialog;
	private List<ServerInfo> serverList;

	private ProjectApplication applica;
	private LoginResponse loginResponse;
	private LinearLayout ll_yanzhengma;
	private ImageView ivShowCode;
	/**
	 * Lower-cased text of the captcha currently drawn in ivShowCode; it is replaced every time a
	 * new bitmap is drawn.
	 */
	private String realCode;
	/**
	 * Lower-cased text typed into the captcha field, kept current by the TextWatcher, so the
	 * comparison with realCode ignores case.
	 */
	private String inputCode;
	private ProgressBar pb_login_loading2;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.a_login);

		// ctx is used by the server-list worker thread to obtain the Hessian remote.
		ctx = this;
		applica = ProjectApplication.getInstance();
		dpf = DataPreferences.getInstance(this);
		carService = new CarService(this);
		toastHandler = new ToastHandler(this);

		// appUpdateCb is a field initializer, so it is already set when passed here. Its callbacks
		// only work with dialogs, not with the views bound below.
		updateMan = new UpdateManager(this, appUpdateCb);
		updateMan.checkUpdate();

		// initViews must run before the captcha setup below and before any handler message is
		// processed, because both use the view fields it binds.
		initViews();

		getVerNumber();

		getServerList();

		// ====================验证码初始化====================
		ivShowCode.setImageBitmap(Code.getInstance().createBitmap());
		// Tapping the captcha image draws a fresh code. The fast-double-click guard skips rapid
		// repeat taps, so the bitmap and realCode are not regenerated twice in a row.
		ivShowCode.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (!ClickTimeUtils.isFastDoubleClick()) {
					ivShowCode
							.setImageBitmap(Code.getInstance().createBitmap());
					realCode = Code.getInstance().getCode().toLowerCase();
				}

			}
		});

		// ==========生成全局变量验证码=============
		realCode = Code.getInstance().getCode().toLowerCase();
		// Starts from the field's current text; after that, the watcher below keeps it updated.
		inputCode = etPhoneCodes.getText().toString().trim();

		etPhoneCodes.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				// Lower-casing here, with realCode lower-cased too, makes a typed "Ab3x" match a
				// drawn "ab3X".
				inputCode = s.toString().toLowerCase();
			}
		});

		btLogin.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Credentials are read at tap time into the shared fields that loginHandler and
				// the save methods use later.
				if (!ClickTimeUtils.isFastDoubleClick()) {
					_userName = etUserName.getText().toString();
					_comName = etCompanyName.getText().toString();
					_userPwd = etUserPwd.getText().toString();
					// Any empty field stops the attempt with a LOGIN_NULL toast; whitespace-only
					// input is not treated as empty.
					if ("".equals(_userName) || "".equals(_userPwd)
							|| "".equals(_comName)) {
						toastHandler.toastShow(States.LOGIN_NULL);
						return;
					}
					// The remote code is set by the server Spinner selection: "common" chooses the
					// JSON web-service login, any other code the CarService login.
					if (("common").equals(dpf.getRemoteCode())) {

						// Below three failures no captcha is checked. From the third on, only a
						// matching captcha proceeds; an empty one prompts for input, and a wrong
						// one draws a new captcha.
						if (WrongLoginCount < 3) {
							loadingByWebService(_userName, _userPwd, _comName);
						}

						else if (realCode.equals(inputCode)) {
							loadingByWebService(_userName, _userPwd, _comName);
						} else if (inputCode.equals("")) {
							ToastUtil.showPrompt(Login.this.getBaseContext(),
									"请输入验证码");
						} else if (inputCode == null) {
							ToastUtil.showPrompt(Login.this.getBaseContext(),
									"请输入验证码");
						} else if (realCode != inputCode) {
							ToastUtil.showPrompt(Login.this.getBaseContext(),
									"验证码错误");
							ivShowCode.setImageBitmap(Code.getInstance()
									.createBitmap());
							realCode = Code.getInstance().getCode()
									.toLowerCase();
						}
					} else {

						// Applies the same captcha gate as the web-service branch, but the attempt
						// goes through loading().
						if (WrongLoginCount < 3) {
							Log.d("test", "test" + _userName + ">" + _comName);
							loading(_userName, _userPwd, _comName);
						}

						else if (realCode.equals(inputCode)) {
							loading(_userName, _userPwd, _comName);
						} else if (inputCode.equals("")) {
							ToastUtil.showPrompt(Login.this.getBaseContext(), "请输入验证码");
						} else if (inputCode == null) {
							ToastUtil.showPrompt(Login.this.getBaseContext(), "请输入验证码");
						} else if (realCode != inputCode) {
							ToastUtil.showPrompt(Login.this.getBaseContext(), "验证码错误");
							ivShowCode.setImageBitmap(Code.getInstance().createBitmap());
							realCode = Code.getInstance().getCode().toLowerCase();
						}
					}
				}
			}
		});
	}

	/**
	 * 获取APP版本信息
	 */
	private void getVerNumber() {
		// Shows the installed versionName in the version label. Looking up the app's own package
		// is not expected to fail; if it does, only the stack trace is printed.
		try {
			PackageInfo pi = getPackageManager().getPackageInfo(
					getPackageName(), 0);
			TextView version = (TextView) findViewById(R.id.versiontxt);
			version.setText("版本：" + pi.versionName);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 初始化所有控件，并填入已保存的登录信息
	 */
	private void initViews() {
		etCompanyName = (EditText) findViewById(R.id.et_login_companyName);
		etUserName = (EditText) findViewById(R.id.et_login_userName);
		etUserPwd = (EditText) findViewById(R.id.et_login_userPwd);
		ServSelect = (Spinner) findViewById(R.id.spinner);
		drawdownbtn = (ImageButton) findViewById(R.id.drawdownbtn);
		pb_login_loading2 = (ProgressBar) findViewById(R.id.pb_login_loading2);

		btLogin = (Button) findViewById(R.id.bt_login_login);
		layoutLoading = findViewById(R.id.layout_login_loading);
		pbLoading = (ProgressBar) findViewById(R.id.pb_login_loading);
		ll_yanzhengma = (LinearLayout) findViewById(R.id.ll_yanzhengma);
		etPhoneCodes = (EditText) findViewById(R.id.et_phoneCodes);
		ivShowCode = (ImageView) findViewById(R.id.iv_showCode);

		// With a max of 101, loadingShow's steps of 5 stop at 100, and only a successful login
		// (setProgress(101)) fills the bar.
		pbLoading.setMax(101);

		// An empty saved company means nothing has been stored through DataPreferences yet. In
		// that case the values come from three separate preference files, each holding one key;
		// otherwise the last successful login's company, user and password are restored.
		if ("".equals(dpf.getLoginCom())) {

			SharedPreferences df = getSharedPreferences("mobile_no", Context.MODE_PRIVATE);
			SharedPreferences df1 = getSharedPreferences("password", Context.MODE_PRIVATE);
			SharedPreferences df2 = getSharedPreferences("company_name", Context.MODE_PRIVATE);

			etUserName.setText(df.getString("mobile_no", ""));
			etUserPwd.setText(df1.getString("password", ""));

			etCompanyName.setText(df2.getString("company_name", ""));

		} else {

			etCompanyName.setText(dpf.getLoginCom());
			etUserName.setText(dpf.getLoginUser());
			etUserPwd.setText(dpf.getLoginPwd());

		}

	}

	/**
	 * Fills the Spinner from serverList and preselects the saved server. For codes [A,B,C] and a
	 * saved code B, posi becomes 1; with no saved code or no match it stays 0. If several entries
	 * share the code, the last one wins.
	 */
	private void updateServerList() {
		if (null != serverList) {
			String[] serverNames = new String[serverList.size()];
			String code = dpf.getRemoteCode();
			int posi = 0;
			for (int i = 0; i < serverList.size(); i++) {
				serverNames[i] = serverList.get(i).getServerName();
				if (!"".equals(code)) {
					if (serverList.get(i).getServerCode().equals(code)) {
						posi = i;
					}
				}
			}

			adapter = new ArrayAdapter<String>(this, R.layout.my_spinner_item,
					serverNames);// 创建一个数组适配器

			adapter.setDropDownViewResource(R.drawable.drop_list_ys); // 设置下拉框的样式
			ServSelect.setAdapter(adapter);
			ServSelect.setSelection(posi);// 设置默认显示

			// A selection writes the server address and code to DataPreferences, and the login
			// click reads that code to choose its path. The Spinner also reports its initial
			// selection, so the preselected entry is stored as well.
			ServSelect.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

				@Override
				public void onItemSelected(AdapterView<?> parent, View view,
						int position, long id) {
					dpf.setRemoteUrl(serverList.get(position).getServerAddress());
					dpf.setRemoteCode(serverList.get(position).getServerCode());
					System.err.println("SelectedListener"
							+ serverList.get(position).getServerAddress() + "--->>"
							+ serverList.get(position).getServerCode());
				}

				@Override
				public void onNothingSelected(AdapterView<?> parent) {

				}
			});
		}
	}

	/**
	 * Fetches the server list on a worker thread through the Hessian CommonAPI and reports the
	 * outcome via getServerListHandler. Without a network, NET_NULL is posted at once and no
	 * thread starts.
	 */
	private void getServerList() {
		if (NetCheck.checkNetWorkStatus(this)) {
			Message Msg = new Message();
			Msg.what = States.GET_BEGIN;
			getServerListHandler.sendMessage(Msg);

			new Thread() {
				@Override
				public void run() {
					try {
						CommonAPI commonAPI = HessianUtil.getHessianUtil()
								.getCommonRemote(ctx);
						// A null API object is reported the same way as having no network.
						if (null == commonAPI) {
							Message msg = new Message();
							msg.what = States.NET_NULL;
							getServerListHandler.sendMessage(msg);
							return;
						}

						// serverList is written on this thread and read by updateServerList on the
						// main thread after GET_SUCCESS. A null or empty list is reported as
						// GET_FAIL.
						serverList = commonAPI.getAllServerInfo();
						if (serverList != null && serverList.size() > 0) {
							Message Msg = new Message();
							Msg.what = States.GET_SUCCESS;
							getServerListHandler.sendMessage(Msg);
						} else {
							Message Msg = new Message();
							Msg.what = States.GET_FAIL;
							getServerListHandler.sendMessage(Msg);
						}
					} catch (Exception e) {
						// Any exception from the remote call ends as NET_ERROR.
						Message msg = new Message();
						msg.what = States.NET_ERROR;
						getServerListHandler.sendMessage(msg);
						e.printStackTrace();
					}
				}
			}.start();
		} else {
			Message msg = new Message();
			msg.what = States.NET_NULL;// 网络不可用
			getServerListHandler.sendMessage(msg);
		}
	}

	/**
	 * 登录进程
	 * 
	 * @param userName
	 * @param userPwd
	 * @param comName
	 */
	private void loading(final String userName, final String userPwd,
			final String comName) {
		// The CarService login makes a blocking call on a worker thread, sending the password as
		// its MD5 hash, and posts the outcome to loginHandler.
		if (NetCheck.checkNetWorkStatus(this)) {
			new Thread() {
				@Override
				public void run() {
					Message startMsg = new Message();
					startMsg.what = States.GET_BEGIN;
					loginHandler.sendMessage(startMsg);
					try {
						System.err.println(userName + "---" + comName);

						hUser = carService.Login(userName, MD5Util
								.toMd5(userPwd), comName);

						// Success requires a returned user with isCheck equal to 1. A null user or
						// any other isCheck is reported as wrong credentials, which counts toward
						// the captcha threshold.
						if (null != hUser && hUser.getIsCheck() == 1) { // 登录成功
							Message msg = new Message();
							msg.what = States.GET_SUCCESS;
							loginHandler.sendMessage(msg);
						} else {
							Message msg = new Message();
							msg.what = States.LOGIN_USER_ERROR;
							loginHandler.sendMessage(msg);
						}
					} catch (Exception e) {
						// Exceptions become NET_ERROR and do not count as wrong attempts.
						Message msg = new Message();
						msg.what = States.NET_ERROR;
						loginHandler.sendMessage(msg);
						e.printStackTrace();
					}
				}

			}.start();
		} else {
			Message msg = new Message();
			msg.what = States.NET_NULL;// 网络不可用
			loginHandler.sendMessage(msg);
		}
	}

	/**
	 * 登录进程
	 * 
	 * @param userName
	 * @param userPwd
	 * @param comName
	 */
	private void loadingByWebService(final String userName, final String userPwd,
			final String comName) {
		// The web-service login builds a JSON body, posts it through the application's Volley
		// queue and acts on the result code. Volley delivers callbacks on the main thread, so the
		// listeners update views directly; only success goes through loginHandler.
		if (NetCheck.checkNetWorkStatus(this)) {

			// GET_BEGIN is posted to loginHandler to start the loading animation before the
			// request is queued.
			Message startMsg = new Message();
			startMsg.what = States.GET_BEGIN;
			loginHandler.sendMessage(startMsg);

			// 加密
			String passWord = MD5Util.toMd5(userPwd);
			String userLoginJson = "";
			try {
				// Company and user names pass through JSONObject.quote, which adds the quotes and
				// escapes special characters; the two password forms are placed raw between
				// literal quotes. If building throws, userLoginJson stays empty and that empty
				// body is still sent.
				userLoginJson = "{\"Info\":[{\"MethodName\":\"Login\",\"PType\":\"android\",\"CompanyName\":"
						+ JSONObject.quote(comName)
						+ ",\"UserName\":"
						+ JSONObject.quote(userName)
						+ ",\"OriginalPass\":\""
						+ FormUtils.EncryptAsDoNet(userPwd, "KEY_HERE")
						+ "\",\"UserPwd\":\""
						+ passWord
						+ "\"}]}";
			} catch (Exception e1) {
				e1.printStackTrace();
			}

			IHashMap params = new IHashMap();
			params.setReqData(userLoginJson);

			IHashMapRequest request = new IHashMapRequest(
					"http://203.0.113.25:8091/Service.asmx/GetInformation",
					params, new Response.Listener<String>() {

						@Override
						public void onResponse(String response) {
							try {
								loginResponse = applica.getGson().fromJson(
										response, LoginResponse.class);

								// "100" means success only when IsCheck is 1. Codes 102, 114,
								// 1023, 1024 and any unlisted code count as a wrong attempt toward
								// the captcha threshold. Codes 101, 108, 109 and 1022 only toast,
								// hide the loading layer and redraw the captcha, and 1020 opens
								// ChangePswActivity.
								if ("100".equals(loginResponse.getResultCode())) { // 登录成功															
									// IsCheck is parsed with Integer.valueOf, so a non-numeric
									// value throws and is handled by the catch below as code 1000.
									if (null != loginResponse
											&& Integer.valueOf(loginResponse
													.getIsCheck()).intValue() == 1) {
										Message msg = new Message();
										msg.what = States.GET_SUCCESS;
										msg.obj = "100";
										loginHandler.sendMessage(msg);
									} else {
										ToastUtil.showPrompt(Login.this,"登录失败");
										loadingHide();
										ivShowCode.setImageBitmap(Code.getInstance().createBitmap());
										realCode = Code.getInstance().getCode().toLowerCase();
									}
								} else if ("101".equals(loginResponse.getResultCode())) {
									ToastUtil.showPrompt(Login.this, "公司名不存在");
									loadingHide();
									ivShowCode.setImageBitmap(Code.getInstance().createBitmap());
									realCode = Code.getInstance().getCode().toLowerCase();
								} else if ("102".equals(loginResponse.getResultCode())) {
									ToastUtil.showPrompt(Login.this, "登录失败");
									loadingHide();
									WrongLoginCount = WrongLoginCount + 1;
									if (WrongLoginCount >= 3) {
										ll_yanzhengma.setVisibility(View.VISIBLE);
									}
									ivShowCode.setImageBitmap(Code.getInstance().createBitmap());
									realCode = Code.getInstance().getCode().toLowerCase();
								} else if ("108".equals(loginResponse.getResultCode())) {
									ToastUtil.showPrompt(Login.this, "该帐号已停用");
									loadingHide();
									ivShowCode.setImageBitmap(Code.getInstance().createBitmap());
									realCode = Code.getInstance().getCode().toLowerCase();
								} else if ("109".equals(loginResponse.getResultCode())) {
									ToastUtil.showPrompt(Login.this, "该帐号是临时帐号，已超过有效时间");
									loadingHide();
									ivShowCode.setImageBitmap(Code.getInstance().createBitmap());
									realCode = Code.getInstance().getCode().toLowerCase();
								} else if ("114".equals(loginResponse.getResultCode())) {
									WrongLoginCount = WrongLoginCount + 1;
									if (WrongLoginCount >= 3) {
										ll_yanzhengma.setVisibility(View.VISIBLE);
									}
									ToastUtil.showPrompt(Login.this, "用户名或密码错误");
									ivShowCode.setImageBitmap(Code.getInstance().createBitmap());
									realCode = Code.getInstance().getCode().toLowerCase();
									loadingHide();
								} else if ("1020".equals(loginResponse
										.getResultCode())) {
									ToastUtil.showPrompt(Login.this,
											"密码为弱密码，请修改密码");
									loadingHide();
									// Passes type "1020" and the returned userId to
									// ChangePswActivity. Login is not finished here, so it stays
									// on the back stack.
									Intent intent = new Intent();
									intent.putExtra("type", "1020");
									intent.putExtra("userId", loginResponse.getUserId());
									intent.setClass(Login.this, ChangePswActivity.class);
									startActivity(intent);
								} else if ("1022".equals(loginResponse
										.getResultCode())) {
									ToastUtil.showPrompt(Login.this,
											"当前版本过低，请进行升级版本！");
									loadingHide();
									ivShowCode.setImageBitmap(Code
											.getInstance().createBitmap());
									realCode = Code.getInstance()
											.getCode().toLowerCase();
								} else if ("1023".equals(loginResponse
										.getResultCode())) {
									ToastUtil.showPrompt(Login.this,
											"调用次数过于频繁,请稍候再试！");
									loadingHide();
									WrongLoginCount = WrongLoginCount + 1;
									if (WrongLoginCount >= 3) {
										ll_yanzhengma
												.setVisibility(View.VISIBLE);
									}
									ivShowCode.setImageBitmap(Code
											.getInstance().createBitmap());
									realCode = Code.getInstance()
											.getCode().toLowerCase();
								} else if ("1024".equals(loginResponse
										.getResultCode())) {
									ToastUtil.showPrompt(Login.this,
											"已在1小时内连续输错5次，账户锁定,请过30分钟再试！");
									loadingHide();
									WrongLoginCount = WrongLoginCount + 1;
									if (WrongLoginCount >= 3) {
										ll_yanzhengma
												.setVisibility(View.VISIBLE);
									}
									ivShowCode.setImageBitmap(Code
											.getInstance().createBitmap());
									realCode = Code.getInstance()
											.getCode().toLowerCase();
								} else {
									ToastUtil.showPrompt(Login.this, "登录失败");
									loadingHide();
									WrongLoginCount = WrongLoginCount + 1;
									if (WrongLoginCount >= 3) {
										ll_yanzhengma
												.setVisibility(View.VISIBLE);
									}
									ivShowCode.setImageBitmap(Code
											.getInstance().createBitmap());
									realCode = Code.getInstance()
											.getCode().toLowerCase();
								}

							}catch(Exception e){
								// A parse or handling failure posts what 1000 to loginHandler,
								// whose fallback branch redraws the captcha, toasts that code and
								// hides the loading layer.
								Message msg = new Message();
								msg.what = 1000;
								loginHandler.sendMessage(msg);
								e.printStackTrace();
							}
						}
					}, new Response.ErrorListener() {
						@Override
						public void onErrorResponse(VolleyError error) {
							// Errors whose message mentions "Network" get a connectivity hint; all
							// others, including a null message, show the raw message text.
							if (error.getMessage() != null
									&& error.getMessage().contains("Network")) {
								ToastUtil.showPrompt(Login.this, "登录失败：网络连接失败，请检查网络设置");
							}else{
								ToastUtil.showPrompt(Login.this, "登录失败："
										+ error.getMessage());
							}
							ivShowCode.setImageBitmap(Code.getInstance()
									.createBitmap());
							realCode = Code.getInstance()
									.getCode().toLowerCase();
							loadingHide();
						}
					});

			// Caching is off, so every attempt reaches the server, and the "Login" tag lets queued
			// login requests be cancelled as a group.
			request.setShouldCache(false);
			request.setTag("Login");
			// 设置超时时间为5秒 重试次数1次
			request.setRetryPolicy(new DefaultRetryPolicy(5000, 1, 1.0f));
			// The policy allows one retry with a 5000 ms timeout. Volley adds timeout × multiplier
			// on retry, so the retry waits up to 10000 ms.
			applica.getQueue().add(request);

		} else {
			Message msg = new Message();
			msg.what = States.NET_NULL;// 网络不可用
			loginHandler.sendMessage(msg);
		}
	}

	/**
	 * 显示登录加载进度
	 */
	private void loadingShow() {
		// Shows the loading layer and, on its own thread, steps the bar from 0 to 100 in steps of
		// 5: 21 steps 10 ms apart, about 210 ms in total.
		layoutLoading.setVisibility(View.VISIBLE);
		new Thread() {
			@Override
			public void run() {
				for (int i = 0; i < 21; i++) {
					int currentProgress = i * 5;
					try {
						Thread.sleep(10);
						pbLoading.setProgress(currentProgress);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
		}.start();
	}

	/**
	 * 隐藏进度条
	 */
	private void loadingHide() {
		// Resetting to 0 makes the next loadingShow start from an empty bar.
		layoutLoading.setVisibility(View.INVISIBLE);
		pbLoading.setProgress(0);
	}

	/**
	 * 保存登录用户信息
	 */
	private void saveUserInfo() {
		// Copies the CarService user into DataPreferences. It only runs after loading() has
		// reported GET_SUCCESS, which requires hUser to be non-null.
		Log.d("saveUserInfo", "saveUserInfo::" + hUser.toString());

		dpf.setCompanyId(hUser.getCompanyId());
		dpf.setUserId(hUser.getUserId());
		dpf.setCompanyCMP(hUser.getCompany_CMP());
		dpf.setGroupId(hUser.getGroupList());
		dpf.setVideoIp(hUser.getVideoIP());
		dpf.setVideoPort(hUser.getVideoPort());
		dpf.setVideoPWD(hUser.getVideoPwd());
		dpf.setVideoUser(hUser.getVideoUser());

		// The trimmed field texts are saved so that initViews can restore them on the next launch.
		dpf.setLoginCom(etCompanyName.getText().toString().trim());
		dpf.setLoginUser(etUserName.getText().toString().trim());
		dpf.setLoginPwd(etUserPwd.getText().toString().trim());
	}

	/**
	 * 保存登录用户信息2
	 */
	private void saveWebServiceUserInfo() {
		// The web-service counterpart of saveUserInfo, reading the fields of loginResponse.
		Log.d("saveUserInfo2", "saveUserInfo2::" + loginResponse.toString());

		dpf.setCompanyId(loginResponse.getCompanyId());
		dpf.setUserId(loginResponse.getUserId());
		dpf.setCompanyCMP(loginResponse.getCompany_CMP());
		// GroupList is comma-separated, so "3,7" becomes ["3","7"]; an empty string gives a single
		// empty entry, because String.split returns [""].
		String[] temp = loginResponse.getGroupList().split(",");// 逗号分隔字符串转列表
		List<String> tempList = new ArrayList<String>();
		for (int i = 0; i < temp.length; i++) {
			tempList.add(temp[i]);
		}
		dpf.setGroupId(tempList);
		dpf.setVideoIp(loginResponse.getVideoIP());
		// VideoPort arrives as text and is parsed here, so a non-numeric value throws
		// NumberFormatException.
		dpf.setVideoPort(Integer.valueOf(loginResponse.getVideoPort()));
		dpf.setVideoPWD(loginResponse.getVideoPwd());
		dpf.setVideoUser(loginResponse.getVideoUser());

		dpf.setLoginCom(etCompanyName.getText().toString().trim());
		dpf.setLoginUser(etUserName.getText().toString().trim());
		dpf.setLoginPwd(etUserPwd.getText().toString().trim());
	}

	/**
	 * Receives UpdateManager's callbacks. updateProgressDialog exists only after the user accepts
	 * an update in checkUpdateCompleted, so before that the progress and completion callbacks
	 * leave it alone.
	 */
	UpdateManager.UpdateCallback appUpdateCb = new UpdateManager.UpdateCallback() {

		// 下载进度变化
		@Override
		public void downloadProgressChanged(int progress) {
			if (null != updateProgressDialog
					&& updateProgressDialog.isShowing()) {
				updateProgressDialog.setCancelable(false);
				updateProgressDialog.setCanceledOnTouchOutside(false);
				updateProgressDialog.setProgress(progress);
			}
		}

		// 下载包结束后执行
		@Override
		public void downloadCompleted(Boolean sucess, CharSequence errorMsg) {
			if (null != updateProgressDialog
					&& updateProgressDialog.isShowing()) {
				updateProgressDialog.setCancelable(false);
				updateProgressDialog.setCanceledOnTouchOutside(false);
				updateProgressDialog.dismiss();
			}

			// On success the manager's update() runs. On failure a confirm dialog offers to retry
			// downloadPackage, and its other button does nothing.
			if (sucess) {
				updateMan.update();
			} else {
				DialogHelper.Confirm(Login.this, R.string.dialog_error_title,
						R.string.dialog_downfailed_msg,
						R.string.dialog_downfailed_btndown,
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								updateMan.downloadPackage();
							}
						}, R.string.dialog_downfailed_btnnext, null);
			}
		}

		// 点击下载进度的取消按钮
		@Override
		public void downloadCanceled() {

		}

		// 更新检测后执行
		@Override
		public void checkUpdateCompleted(Boolean hasUpdate,
				CharSequence newVersion, CharSequence updateInfo) {
			// The dialog title appends newVersion to the update message. Accepting creates a
			// horizontal 0–100 progress dialog before starting the download, so
			// downloadProgressChanged has a dialog to update.
			if (hasUpdate) {
				DialogHelper.Confirm(Login.this, getText(
						R.string.dialog_update_msg).toString()
						+ newVersion, updateInfo,
						getText(R.string.dialog_update_btnupdate),
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								updateProgressDialog = new ProgressDialog(
										Login.this);
								updateProgressDialog
										.setMessage(getText(R.string.dialog_downloading_msg));
								updateProgressDialog.setIndeterminate(false);
								updateProgressDialog
										.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
								updateProgressDialog.setMax(100);
								updateProgressDialog.setProgress(0);
								updateProgressDialog.show();
								updateMan.downloadPackage();
							}
						}, getText(R.string.dialog_update_btnnext), null);
			}
		}

	};

	@Override
	public void onResume() {
		super.onResume();
		// The analytics resume call here pairs with the pause call in onPause.
		MobclickAgent.onResume(this);
		// On every resume the company field takes focus, and the cursor moves to the end of the
		// user and password text.
		etCompanyName.requestFocus();
		Selection.setSelection(etUserName.getText(), etUserName.length());
		Selection.setSelection(etUserPwd.getText(), etUserPwd.length());
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

}
