/*
 * Fragment showing an alarm list inside an AlarmList activity. A worker thread downloads or
 * filters alarms according to the static alarmTypeCode and posts state codes to
 * getAlarmListHandler. On the main thread the handler narrows alarmList into currentAlarmList by
 * the search text and builds a new list adapter. The full download is kept in the static
 * allAlarmList, so codes 0–4 reuse it without another request. A non-cancelable ProgressDialog
 * covers each networked load until HideLoading dismisses it, and the refresh text, search box and
 * menu button reload, filter, or toggle the activity's SlidingMenu.
 */
package com.zendetro.r2.zsjt.sjsp.activity;

import android.app.ProgressDialog;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zendetro.r2.bean.hessian.HAlarmInfo;
import com.zendetro.r2.service.CarService;
import com.zendetro.r2.zsjt.sjsp.adapter.AlarmListAdapter;
import com.zendetro.r2.zsjt.sjsp.data.DataPreferences;
import com.zendetro.r2.zsjt.utils.NetCheck;
import com.zendetro.r2.zsjt.utils.States;
import com.zendetro.tsp.wheelview.SlidingMenu;

import java.util.ArrayList;
import java.util.List;

/**
 * 告警信息
 */
public class CenterFragment extends Fragment {
    /**
     * Holds the result of the last load, which the worker replaces whole. currentAlarmList is the
     * search-filtered view of it.
     */
    private List<HAlarmInfo> alarmList = new ArrayList<HAlarmInfo>();
    /**
     * Static, so all instances share it and it survives fragment recreation within the process.
     */
    private static List<HAlarmInfo> allAlarmList;
    private CarService carService;
    private List<HAlarmInfo> currentAlarmList;
    /**
     * Supplies the company id used for the full download.
     */
    DataPreferences df;
    ProgressDialog pd;
    //告警类型：-1 重新下载全部告警；0 显示全部告警；1-4 按告警类型筛选
    public static int alarmTypeCode;
    /**
     * GET_BEGIN starts loading and GET_SUCCESS shows the list. Every other code (GET_FAIL empty,
     * NET_ERROR error, NET_NULL no network) hides loading, empties the list and shows textView1.
     */
    private Handler getAlarmListHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == States.GET_BEGIN) {
                ShowLoading();

            } else if (msg.what == States.GET_SUCCESS) {
                HideLoading();
                textView.setVisibility(View.GONE);
                // ShowLoading has already emptied the search box, so a null key shows the whole
                // alarmList.
                trimAlarmList(null);
                updateAlarmList();
            } else {
                HideLoading();
                textView.setVisibility(View.VISIBLE);
                // alarmList itself is not cleared here. After NET_ERROR or NET_NULL, a later
                // search filters whatever alarmList still holds.
                currentAlarmList = null;
                lvAlarm.setAdapter(null);
            }
            super.handleMessage(msg);
        }
    };

    private TextWatcher watcher = new TextWatcher() {
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            etSearch.setTextColor(Color.BLACK);
            String searchInfo = etSearch.getText().toString();
            // The cursor is pinned to the end of the text in all three callbacks.
            etSearch.setSelection(etSearch.getText().toString().length());
            trimAlarmList(searchInfo);
            updateAlarmList();
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            etSearch.setSelection(etSearch.getText().toString().length());
        }

        @Override
        public void afterTextChanged(Editable s) {
            etSearch.setSelection(etSearch.getText().toString().length());
        }
    };
    private ListView lvAlarm;
    private EditText etSearch;
    private TextView tvRefresh;
    private TextView textView;
    private Button back;
    private ProgressBar pbRefresh;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.a_alarmlist, container, false);
        // df and carService must exist before getAlarmList, because the worker uses both.
        df = DataPreferences.getInstance(getActivity());
        carService = new CarService(getActivity());
        // initialize must come before getAlarmList, because the handler's callbacks use the views
        // it finds.
        initialize(v);
        // Every view creation starts a load with the current alarmTypeCode.
        getAlarmList();
        return v;
    }

    protected void initialize(View v) {
        back = (Button) v.findViewById(R.id.toPre);
        back.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                getActivity().finish();
            }
        });
        textView = (TextView) v.findViewById(R.id.textView1);
        lvAlarm = (ListView) v.findViewById(R.id.lv_carlist);
        tvRefresh = (TextView) v.findViewById(R.id.tv_carlist_refresh);
        etSearch = (EditText) v.findViewById(R.id.et_carlist_search);
        pbRefresh = (ProgressBar) v.findViewById(R.id.pb_carlist_refresh);
        // watcher is a field initializer, so it is already set when initialize runs.
        etSearch.addTextChangedListener(watcher);
        tvRefresh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Refresh reuses alarmTypeCode, so it downloads again only when the code is -1.
                getAlarmList();
            }
        });
        Button btnutil = (Button) v.findViewById(R.id.btnutil);
        lvAlarm.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (getActivity() == null) {
                    return;
                }

            }
        });
        btnutil.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The host activity must be AlarmList, because the cast fails for any other
                // activity.
                AlarmList ra = (AlarmList) getActivity();
                SlidingMenu sm = ra.getSlidingMenu();
                sm.toggle();

            }
        });
    }

    private void getAlarmList() {
        // With no network, NET_NULL is posted directly and no dialog is created.
        if (NetCheck.checkNetWorkStatus(getActivity())) {

            // A new dialog is created only when the network check passes.
            pd = new ProgressDialog(getActivity());
            pd.setMessage("正在获取告警信息");
            pd.setProgress(0);
            pd.show();
            // The dialog cannot be dismissed by touch or back, so it blocks the screen until
            // HideLoading runs on the handler's reply.
            pd.setCanceledOnTouchOutside(false);
            pd.setCancelable(false);
            new Thread() {
                @Override
                public void run() {
                    Message Msg = new Message();
                    Msg.what = States.GET_BEGIN;
                    getAlarmListHandler.sendMessage(Msg);
                    try {
                        // Codes 0–4 depend on an earlier -1 download in this process. If
                        // allAlarmList is still null, code 0 posts GET_FAIL and codes 1–4 end in the
                        // catch with NET_ERROR.
                        if (alarmTypeCode == -1) {
                            allAlarmList = carService
                                    .getAlarmList(df.getCompanyId(), 20);
                            alarmList = allAlarmList;
                        } else {
                            if (alarmTypeCode == 0) {
                                // Code 0 shows the cached full list unchanged.
                                alarmList = allAlarmList;
                            } else {
                                // Built aside and then handed over whole: the main thread may show alarmList
                                // at any time (ShowLoading's search reset).
                                List<HAlarmInfo> typed = alarmList;
                                // Codes 1 to 4 each keep the alarms whose type equals one fixed
                                // label, as an exact string match. Any other code leaves typed as
                                // the current alarmList, so the shown list does not change.
                                if (alarmTypeCode == 1) {
                                    typed = new ArrayList<HAlarmInfo>();
                                    for (HAlarmInfo alarmInfo : allAlarmList) {
                                        if ("超速告警".equals(alarmInfo.getAlarmType())) {
                                            typed.add(alarmInfo);
                                        }
                                    }
                                } else if (alarmTypeCode == 2) {
                                    typed = new ArrayList<HAlarmInfo>();
                                    for (HAlarmInfo alarmInfo : allAlarmList) {
                                        if ("超时驾驶告警".equals(alarmInfo.getAlarmType())) {
                                            typed.add(alarmInfo);
                                        }
                                    }
                                } else if (alarmTypeCode == 3) {
                                    typed = new ArrayList<HAlarmInfo>();
                                    for (HAlarmInfo alarmInfo : allAlarmList) {
                                        if ("断电报警".equals(alarmInfo.getAlarmType())) {
                                            typed.add(alarmInfo);
                                        }
                                    }
                                } else if (alarmTypeCode == 4) {
                                    typed = new ArrayList<HAlarmInfo>();
                                    for (HAlarmInfo alarmInfo : allAlarmList) {
                                        if ("停车报警".equals(alarmInfo.getAlarmType())) {
                                            typed.add(alarmInfo);
                                        }
                                    }
                                }
                                alarmList = typed;
                            }
                        }
                        // A null or empty result posts GET_FAIL, which shows textView1 and empties the
                        // list view.
                        if (alarmList != null && alarmList.size() > 0) {
                            Msg = new Message();
                            Msg.what = States.GET_SUCCESS;
                            getAlarmListHandler.sendMessage(Msg);
                        } else {
                            Msg = new Message();
                            Msg.what = States.GET_FAIL;
                            getAlarmListHandler.sendMessage(Msg);
                        }
                    } catch (Exception e) {
                        // Any exception, including a failed download or an empty cache, is
                        // reported as NET_ERROR, which the handler's else branch handles.
                        Message msg = new Message();
                        msg.what = States.NET_ERROR;
                        getAlarmListHandler.sendMessage(msg);
                        e.printStackTrace();
                    }

                }
            }.start();
        } else {
            // The handler still runs its else branch, so the list is cleared and textView1 is
            // shown without a dialog.
            Message msg = new Message();
            msg.what = States.NET_NULL;
            getAlarmListHandler.sendMessage(msg);
        }
    }

    /**
     * A new adapter is built on every change. The view keeps its last list while currentAlarmList is
     * null.
     */
    private void updateAlarmList() {
        if (currentAlarmList != null) {
            AlarmListAdapter alarmAdapter = new AlarmListAdapter(getActivity(),
                    currentAlarmList);
            lvAlarm.setAdapter(alarmAdapter);
        }
    }

    /**
     * Acts only on a non-empty alarmList; otherwise currentAlarmList keeps its previous value. An
     * empty key aliases alarmList, and any other key keeps alarms whose car number contains it.
     */
    private void trimAlarmList(String searchKey) {
        if (alarmList != null && alarmList.size() > 0) {
            // A new list is built for a non-empty key, so filtering never changes alarmList. The
            // match is a case-sensitive substring test on the car number.
            currentAlarmList = new ArrayList<>();
            if (searchKey != null && !"".equals(searchKey)) {
                for (HAlarmInfo alarmInfo : alarmList) {
                    if (alarmInfo.getCarNO().contains(searchKey)) {
                        currentAlarmList.add(alarmInfo);
                    }
                }
            } else {
                currentAlarmList = alarmList;
            }
        }

    }

    private void ShowLoading() {
        // When the box held text, clearing it fires the watcher. The shown list then falls back to
        // the unfiltered alarmList until the new result arrives.
        etSearch.setText("");
        tvRefresh.setVisibility(View.GONE);
        pbRefresh.setVisibility(View.VISIBLE);
    }

    private void HideLoading() {
        tvRefresh.setVisibility(View.VISIBLE);
        pbRefresh.setVisibility(View.GONE);
        // pd is still null if no networked request has run yet, for example when the first load
        // takes the NET_NULL path.
        if (pd != null) {
            pd.dismiss();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Nothing extra is saved. A recreated fragment reloads in onCreateView and starts with an
        // empty search box.
        super.onSaveInstanceState(outState);
    }

}
