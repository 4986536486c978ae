/*
 * Screen listing vehicles fetched by CarService on a background thread, with a search box that
 * filters by car number and online/offline counters. The worker stores the raw list in hCarList
 * and posts state codes to getCarListHandler. On the main thread, both the handler and the text
 * watcher call trimCarList and then updateCarList, which rebuild carList and pass it to the
 * adapter. The "activity" intent extra sets the title and picks Tracker or History for a tapped
 * row, which receives the car's id, key, number, speed, time and position.
 */
package com.zendetro.r2.zsjt.sjsp.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.zendetro.r2.bean.hessian.HCarInfo;
import com.zendetro.r2.service.CarService;
import com.zendetro.r2.zsjt.sjsp.adapter.CarListAdapter;
import com.zendetro.r2.zsjt.utils.States;

import java.util.ArrayList;
import java.util.List;

public class CarList extends Activity {
    private TextView txtTitle, txtRefresh, txtOnline, txtOffline;
    private ListView listViewCar;
    private EditText editTextSearch;
    private CarService carService;
    private CarListAdapter carListAdapter;
    /**
     * hCarList is the full fetched list, written by the worker thread. carList is the filtered and
     * ordered copy that is shown.
     */
    private List<HCarInfo> carList, hCarList;
    private ProgressBar progressBarRefresh;
    /**
     * Holds "tracker" or "history" from the intent extras. Any other value leaves the title unset
     * and gives the row intent no target class.
     */
    private String activityId;
    /**
     * Created on the main thread, so it applies the worker's results there: GET_BEGIN loading,
     * GET_SUCCESS list ready, GET_NULL empty list, GET_FAIL failure.
     */
    private Handler getCarListHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            if (msg.what == States.GET_BEGIN) {
                showLoading();
            } else if (msg.what == States.GET_SUCCESS) {
                hideLoading();
                // The search box's text still filters the new list.
                trimCarList(editTextSearch.getText().toString());
                updateCarList();
            } else if (msg.what == States.GET_NULL) {
                hideLoading();
                // The empty list replaces the previous rows and counts.
                trimCarList(null);
                updateCarList();
                Toast.makeText(CarList.this, "没有车辆", Toast.LENGTH_SHORT).show();

            } else if (msg.what == States.GET_FAIL) {
                hideLoading();
                Toast.makeText(CarList.this, "获取车辆列表失败", Toast.LENGTH_SHORT).show();
            }
            super.handleMessage(msg);
        }

    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // getExtras() returns null when the intent carries no extras, so starting this screen
        // without them throws NullPointerException here.
        activityId = getIntent().getExtras().getString("activity");

        setContentView(R.layout.car_list);
        carService = new CarService(this);
        initViews();
        // initDatas writes txtTitle, so initViews must run first.
        initDatas();
        // The adapter must exist before a handler message or a text change reaches updateCarList,
        // which calls setDatas on it.
        carListAdapter = new CarListAdapter(this);
        listViewCar.setAdapter(carListAdapter);
        listViewCar.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                Intent intent = new Intent();
                if ("tracker".equals(activityId)) {
                    intent.setClass(CarList.this, Tracker.class);
                } else if ("history".equals(activityId)) {
                    intent.setClass(CarList.this, History.class);
                }
                // The tapped row's item is cast to HCarInfo, and its fields are passed to the next
                // screen as extras.
                HCarInfo carInfo = (HCarInfo) parent.getItemAtPosition(position);
                intent.putExtra("carId", carInfo.getCarId());
                intent.putExtra("keyId", carInfo.getKeyId());
                intent.putExtra("carNo", carInfo.getCarNo());
                intent.putExtra("carSpeed", carInfo.getLastSpeed());
                intent.putExtra("carTime", carInfo.getLastTime());
                intent.putExtra("carLat", carInfo.getLastLatitude());
                intent.putExtra("carLong", carInfo.getLastLongitude());
                startActivity(intent);
            }
        });
        getCarList();
    }

    private void initViews() {
        txtTitle = (TextView) findViewById(R.id.txtTitle);
        editTextSearch = (EditText) findViewById(R.id.editTextSearch);
        txtRefresh = (TextView) findViewById(R.id.txtRefresh);
        progressBarRefresh = (ProgressBar) findViewById(R.id.progressBarRefresh);
        txtOnline = (TextView) findViewById(R.id.txtOnline);
        txtOffline = (TextView) findViewById(R.id.txtOffline);
        listViewCar = (ListView) findViewById(R.id.listViewCar);
        // watcher is a field initializer, so it is already set when onCreate runs.
        editTextSearch.addTextChangedListener(watcher);
        txtRefresh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // While loading, txtRefresh is GONE and cannot be tapped again until hideLoading
                // restores it. Only one manual refresh runs at a time.
                showLoading();
                getCarList();
            }
        });
        findViewById(R.id.btnBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    private TextWatcher watcher = new TextWatcher() {
        @Override
        public void onTextChanged(CharSequence s, int start, int before,
                                  int count) {
            Log.i("CarList", "TextWatcher>onTextChanged");
            editTextSearch.setTextColor(Color.BLACK);
            String searchInfo = editTextSearch.getText().toString();
            // The cursor is pinned to the end of the text in all three callbacks.
            editTextSearch.setSelection(editTextSearch.getText().toString()
                    .length());
            // Every edit refilters hCarList and refreshes the counters and rows at once.
            trimCarList(searchInfo);
            updateCarList();
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                                      int after) {
            editTextSearch.setSelection(editTextSearch.getText().toString()
                    .length());
        }

        @Override
        public void afterTextChanged(Editable s) {
            editTextSearch.setSelection(editTextSearch.getText().toString()
                    .length());
        }
    };

    private void initDatas() {
        if ("tracker".equals(activityId)) {
            txtTitle.setText("车辆监控列表");
        } else if ("history".equals(activityId)) {
            txtTitle.setText("历史轨迹列表");
        }
    }

    private void getCarList() {
        // The service call runs off the main thread. Its outcome reaches the views only through
        // handler messages, because views may be touched only on the main thread.
        new Thread() {
            public void run() {
                Message Msg = new Message();
                Msg.what = States.GET_BEGIN;
                getCarListHandler.sendMessage(Msg);
                // 加载中...
                try {
                    // hCarList is written here and read on the main thread by trimCarList. A null
                    // result throws at isEmpty() and ends in GET_FAIL.
                    hCarList = carService.getCarList();
                    if (hCarList.isEmpty()) {
                        Msg = new Message();
                        Msg.what = States.GET_NULL;
                        getCarListHandler.sendMessage(Msg);
                    } else {
                        Msg = new Message();
                        Msg.what = States.GET_SUCCESS;
                        getCarListHandler.sendMessage(Msg);
                    }

                } catch (Exception e) {

                   e.printStackTrace();
                    // On failure the handler only hides loading and shows a toast, so the previous
                    // rows and counters stay on screen.
                    Msg = new Message();
                    Msg.what = States.GET_FAIL;
                    getCarListHandler.sendMessage(Msg);
                }

            }
        }.start();
    }

    /**
     * Builds carList from hCarList in display order: moving online cars, stopped online cars
     * (speed 0), other statuses, then offline. A null or empty key keeps every car; otherwise
     * carNo must contain the key. The online count includes stopped cars, and other statuses count
     * as neither. For example, statuses 1 at speed 40, 1 at speed 0, 2 and 0 give that order, with
     * 在线：2 and 下线：1. Before a list has been fetched there is nothing to filter.
     */
    private void trimCarList(String searchKey) {
        if (hCarList == null) {
            return;
        }
        List<HCarInfo> currentCarList = new ArrayList<HCarInfo>();
        int online = 0;
        int offline = 0;
        // The match is a case-sensitive substring test on carNo. Whitespace in the key counts, so
        // " A1" does not match "A1".
        if (searchKey != null && !"".equals(searchKey)) {
            for (HCarInfo carInfo : hCarList) {
                if (carInfo.getCarNo().contains(searchKey)) {
                    currentCarList.add(carInfo);
                }
            }
        } else {
            // This aliases hCarList, but the loops below only read it, so the fetched list is
            // never changed.
            currentCarList = hCarList;
        }
        // A fresh carList is built on every call, so the adapter never receives a list that is
        // later mutated here.
        carList = new ArrayList<HCarInfo>();
        List<HCarInfo> onlineCarList = new ArrayList<HCarInfo>();
        List<HCarInfo> offlineCarList = new ArrayList<HCarInfo>();
        List<HCarInfo> stopCarList = new ArrayList<HCarInfo>();
        List<HCarInfo> errorCarList = new ArrayList<HCarInfo>();
        for (HCarInfo carInfo : currentCarList) {
            if (carInfo.getTermStatus() == 1) {
                if (carInfo.getLastSpeed() != 0) {
                    onlineCarList.add(carInfo);
                } else {
                    stopCarList.add(carInfo);
                }
                online++;
            } else if (carInfo.getTermStatus() == 0) {
                offlineCarList.add(carInfo);
                offline++;
            } else {
                errorCarList.add(carInfo);
            }
        }
        // Each group keeps the order it had in hCarList.
        carList.addAll(onlineCarList);
        carList.addAll(stopCarList);
        carList.addAll(errorCarList);
        carList.addAll(offlineCarList);
        // Only matched cars are counted, so the counters change with the search text.
        txtOnline.setText("在线：" + online);
        txtOffline.setText("下线：" + offline);
    }

    /**
     * carList stays null until a fetched list has been shown or searched.
     */
    private void updateCarList() {
        if (carList != null) {
            carListAdapter.setDatas(carList);
        }
    }

    private void hideLoading() {
        // showLoading and hideLoading swap the refresh text and the progress bar, so exactly one
        // of them is visible.
        txtRefresh.setVisibility(View.VISIBLE);
        progressBarRefresh.setVisibility(View.GONE);
    }

    private void showLoading() {
        txtRefresh.setVisibility(View.GONE);
        progressBarRefresh.setVisibility(View.VISIBLE);
    }
}
