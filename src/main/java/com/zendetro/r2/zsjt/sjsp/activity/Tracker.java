/*
 * Shows one vehicle's latest position on an AMap map and refreshes it by polling. onCreate reads
 * keyId and carNo from the intent extras, starts the timer in getLastTrack, then binds the map
 * fragment and back button. Each timer run fetches the car on a background thread, stores it in
 * carInfo and posts a status code to trackHandler. On the main thread, trackHandler either calls
 * updateMap or shows a toast. updateMap redraws a single status icon marker and opens its info
 * window, which getInfoWindow fills from carInfo plus a reverse geocode, and onDestroy cancels the
 * timer.
 */
package com.zendetro.r2.zsjt.sjsp.activity;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.amap.api.location.CoordinateConverter;
import com.amap.api.location.CoordinateConverter.CoordType;
import com.amap.api.location.DPoint;
import com.amap.api.maps.AMap;
import com.amap.api.maps.AMap.InfoWindowAdapter;
import com.amap.api.maps.AMap.OnMarkerClickListener;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.SupportMapFragment;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.geocoder.GeocodeSearch;
import com.amap.api.services.geocoder.RegeocodeAddress;
import com.amap.api.services.geocoder.RegeocodeQuery;
import com.amap.api.services.geocoder.RegeocodeRoad;
import com.zendetro.r2.bean.hessian.HCarInfo;
import com.zendetro.r2.service.CarService;
import com.zendetro.r2.zsjt.utils.NetCheck;
import com.zendetro.r2.zsjt.utils.States;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Acts as the map's InfoWindowAdapter, set in onCreate, so every info window shown for a marker
 * comes from getInfoWindow.
 */
public class Tracker extends FragmentActivity implements InfoWindowAdapter, OnMarkerClickListener {

    private AMap TrackerMap;
    private Button back;

    private LatLng position;
    private CarService carService;
    /**
     * volatile makes each new reference assigned on the timer thread visible to the main thread
     * without locking.
     */
    private volatile HCarInfo carInfo;
    private String keyId;
    private String carNo;
    private Marker marker;
    /**
     * One timer thread serves the whole activity; after onDestroy cancels it, it cannot be
     * scheduled again.
     */
    private Timer timer = new Timer();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.a_tracker);
        carService = new CarService(this);
        // getExtras() is dereferenced directly, so the starting intent must carry extras;
        // String.valueOf turns a missing key into the text "null" rather than failing.
        keyId = String.valueOf(getIntent().getExtras().get("keyId"));
        carNo = String.valueOf(getIntent().getExtras().get("carNo"));
        // 获取最新的位置
        getLastTrack();
        TrackerMap = ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.mv_tracker)).getMap();
        TrackerMap.setInfoWindowAdapter(this);
        back = (Button) findViewById(R.id.toPre);
        back.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    private void getLastTrack() {
        // Runs at once and then every 30000 ms (30 s) on the Timer's background thread. The
        // blocking carService call stays off the main thread, and results reach the UI only
        // through trackHandler. carInfo is written here, only with a fetched car, and read on the
        // main thread.
        timer.schedule(new TimerTask() {

            @Override
            public void run() {
                if (NetCheck.checkNetWorkStatus(Tracker.this)) {
                    try {
                        // Blocking call on the timer thread; a null result is reported as GET_FAIL
                        // just like an exception, and the last good carInfo stays on screen.
                        HCarInfo latest = carService.getCarTrem(keyId);
                        if (latest != null) {
                            carInfo = latest;
                            Message msg = new Message();
                            // The codes GET_SUCCESS (data), GET_FAIL (null result or exception) and
                            // NET_NULL (no network) must match the checks in trackHandler.
                            msg.what = States.GET_SUCCESS;
                            trackHandler.sendMessage(msg);
                        } else {
                            Message msg = new Message();
                            msg.what = States.GET_FAIL;
                            trackHandler.sendMessage(msg);
                        }
                    } catch (Exception e) {
                        Message msg = new Message();
                        msg.what = States.GET_FAIL;
                        trackHandler.sendMessage(msg);
                    }
                } else {
                    Message msg = new Message();
                    msg.what = States.NET_NULL;
                    trackHandler.sendMessage(msg);
                }
            }
        }, 0, 30000);

    }

    // 拿到数据之后更新地图
    private void updateMap() {
        // Any exception, such as a ParseException from a malformed time, is printed and swallowed;
        // parsing happens before moveCamera, so such a failure leaves the map as it was.
        try {
            // A latitude or longitude of exactly 0 counts as no fix: a toast appears and the old
            // marker and camera are kept.
            double lastLatitude = carInfo.getLastLatitude();
            double lastLongitude = carInfo.getLastLongitude();
            // 判断是否有经纬度
            if (lastLatitude == 0 || lastLongitude == 0) {
                Toast.makeText(this, "无法定位", Toast.LENGTH_SHORT).show();
                return;
            }

            // 先做一些准备工作
            int carStatus = carInfo.getTermStatus();
            String carSpeed = String.valueOf(carInfo.getLastSpeed());
            String carTime = carInfo.getLastTime();
            Bitmap icCarStatus;
            // Status 0 picks the offline icon and 2 the fault icon. Status 1 with a speed string
            // of "0" or "0.0" picks the stopped icon. Anything else, such as status 1 at speed
            // 35.5 or status 3, picks the online icon.
            if (carStatus == 0) {
                // 离线
                icCarStatus = BitmapFactory.decodeResource(getResources(), R.drawable.ic_car_offline);
            } else if (carStatus == 2) {
                // 故障
                icCarStatus = BitmapFactory.decodeResource(getResources(), R.drawable.ic_car_error);
            } else if (carStatus == 1 && ("0".equals(carSpeed) || "0.0".equals(carSpeed))) {
                // 实时静止
                icCarStatus = BitmapFactory.decodeResource(getResources(), R.drawable.ic_car_stop);
            } else {
                // 实时在线
                icCarStatus = BitmapFactory.decodeResource(getResources(), R.drawable.ic_car_online2);
            }

            DateFormat timeDate = new SimpleDateFormat("yyyyMMddHHmmss", Locale.CHINA);
            DateFormat dataTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA);
            // A compact 14-digit time is reformatted with dashes and colons for display; a null or
            // empty time is passed on unchanged.
            if (carTime != null && !"".equals(carTime)) {
                Date tempDate = timeDate.parse(carTime);
                carTime = dataTime.format(tempDate);
            }
            // 转换经纬度
            DPoint sourceLatLng = new DPoint(lastLatitude, lastLongitude);
            CoordinateConverter converter = new CoordinateConverter(this);
            // The raw coordinates are taken as GPS and converted into the coordinates the AMap map
            // draws in, so the marker lines up with the map tiles.
            DPoint desLatLng = converter.from(CoordType.GPS).coord(sourceLatLng).convert();
            position = new LatLng(desLatLng.getLatitude(), desLatLng.getLongitude());

            // Zoom 15 is applied on every successful poll, so any pan or zoom by the user is reset
            // every 30 seconds.
            TrackerMap.moveCamera(CameraUpdateFactory.newLatLngZoom(position, 15));
            // Clearing before adding leaves exactly one marker, the latest position.
            TrackerMap.clear();
            // 创建新图标
            marker = TrackerMap.addMarker(new MarkerOptions().position(position)
                    .icon(BitmapDescriptorFactory.fromBitmap(icCarStatus)).title(""));
            // The car attached here is read back by getInfoWindow through getObject, and
            // showInfoWindow makes the adapter build the window at once.
            marker.setObject(carInfo);
            marker.showInfoWindow();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onDestroy() {
        // cancel stops future runs but does not interrupt one that is already executing.
        timer.cancel();
        super.onDestroy();
    }

    @Override
    public boolean onMarkerClick(Marker marker) {

        // Returning false keeps the map's default marker-click handling.
        return false;
    }

    @Override
    public View getInfoContents(Marker marker) {
        // getInfoWindow returns an inflated view outside its try block, so this null contents view
        // is not the one displayed.
        return null;
    }

    @Override
    public View getInfoWindow(Marker marker) {
        // Speed comes from the marker's object, but time and position come from carInfo.
        // getFromLocation is a synchronous reverse geocode within 10 metres. The title, time and
        // speed are set before it, so a failed geocode leaves only the location as inflated; the
        // window is still returned.
        View infoWindow = getLayoutInflater().inflate(R.layout.layout_infowindow, null);
        TextView title = (TextView) infoWindow.findViewById(R.id.title);
        TextView speed = (TextView) infoWindow.findViewById(R.id.speed);
        TextView time = (TextView) infoWindow.findViewById(R.id.time);
        TextView location = (TextView) infoWindow.findViewById(R.id.location);
        try {
            // 获取最新的点击车辆
            HCarInfo info = (HCarInfo) marker.getObject();
            DateFormat timeDate = new SimpleDateFormat("yyyyMMddHHmmss", Locale.CHINA);
            DateFormat dataTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA);
            String carTime = carInfo.getLastTime();
            if (carTime != null && !"".equals(carTime)) {
                Date tempDate = timeDate.parse(carTime);
                carTime = dataTime.format(tempDate);
            }
            title.setText(carNo);
            time.setText("时间:" + carTime);
            speed.setText("速度:" + info.getLastSpeed() + "km/h");
            // 解析位置信息
            DPoint sourceLatLng = new DPoint(carInfo.getLastLatitude(), carInfo.getLastLongitude());
            CoordinateConverter converter = new CoordinateConverter(this);
            DPoint desLatLng = converter.from(CoordType.GPS).coord(sourceLatLng).convert();
            // The same GPS conversion as in updateMap is repeated, so the geocoder is queried with
            // map coordinates rather than raw ones.
            LatLonPoint latLonPoint = new LatLonPoint(desLatLng.getLatitude(), desLatLng.getLongitude());
            RegeocodeQuery query = new RegeocodeQuery(latLonPoint, 10, GeocodeSearch.AMAP);
            GeocodeSearch geoSearch = new GeocodeSearch(this);
            RegeocodeAddress address = geoSearch.getFromLocation(query);
            List<RegeocodeRoad> roadList = address.getRoads();
            // Concatenates city, district and township and appends the first road name if there is
            // one; for example, parts A, B and C with road R give ABCR. A null part appears as the
            // text "null".
            String localInfo = address.getCity() + address.getDistrict() + address.getTownship();
            if (roadList != null && !roadList.isEmpty()) {
                localInfo += roadList.get(0).getName();
            }
            location.setText("位置:" + localInfo);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return infoWindow;
    }

    // 获取地图数据
    private Handler trackHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            // Codes other than the three checked here produce no action.
            if (msg.what == States.GET_SUCCESS) {
                updateMap();
            } else if (msg.what == States.GET_FAIL) {
                Toast.makeText(Tracker.this, "获取车辆实时数据出错", Toast.LENGTH_SHORT).show();
            } else if (msg.what == States.NET_NULL) {
                Toast.makeText(Tracker.this, "请检查您的网络设置", Toast.LENGTH_SHORT).show();
            }

            super.handleMessage(msg);
        }

    };

}
