/*
 * Shows music teachers around a map position, in a map of clustered markers and in a drawer list.
 * Both views read one teacher list fetched from a nearby-teacher endpoint. Startup fills the list
 * from a response cached in MainActivity.dateHashMap and then sets up the map. Once the map has
 * loaded (after fetching open cities if none are held yet), it takes one location fix. That fix, a
 * tap on the tips bar, a search result or the recenter button calls findNearbyDating. The response
 * replaces teachersInMap and teacherBeen and redraws the clusters. isRelocation marks a search in
 * flight, and each map touch resets clickedMarker and the info window.
 */
package com.jalritec.ychmusic.activity;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptor;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.InfoWindow;
import com.baidu.mapapi.map.MapStatus;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.map.MyLocationData;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.core.SearchResult;
import com.baidu.mapapi.search.geocode.GeoCodeResult;
import com.baidu.mapapi.search.geocode.GeoCoder;
import com.baidu.mapapi.search.geocode.OnGetGeoCoderResultListener;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeResult;
import com.baidu.mapapi.utils.DistanceUtil;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.fresco.sample.instrumentation.InstrumentedDraweeView;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.jalritec.api.AccountInfoManager;
import com.jalritec.api.PFInterface;
import com.jalritec.common.DensityUtil;
import com.jalritec.config.AppConstants;
import com.jalritec.location.BaiduLBSManager;
import com.jalritec.model.DataClusterEntity;
import com.jalritec.model.TeacherBean;
import com.jalritec.robospice.RoboSpiceInstance;
import com.jalritec.robospice.RoboSpiceInterface;
import com.jalritec.robospice.RoboSpiceManager;
import com.jalritec.util.BaiduMapUtils;
import com.jalritec.view.DrawerListView;
import com.jalritec.ychmusic.BaseActivity;
import com.jalritec.ychmusic.MusicApplication;
import com.jalritec.ychmusic.R;
import com.jalritec.ychmusic.activity2.PFCityActivity;
import com.jalritec.ychmusic.activity2.PFSearchLessonActivity;
import com.jalritec.ychmusic.adapter.TeacherAdapter;
import com.jalritec.ychmusic.baidu.map.mapapi.clusterutil.clustering.Cluster;
import com.jalritec.ychmusic.baidu.map.mapapi.clusterutil.clustering.ClusterManager;
import com.jalritec.ychmusic.permission.PermissionUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.kobjects.htmlview.DefaultRequestHandler;

/**
 * Acts as its own click listener, network callback for the nearby-teacher request and geocoder
 * listener, so all of these callbacks share the activity's fields directly.
 */
public class PFDatingActivity extends BaseActivity implements View.OnClickListener, RoboSpiceInterface, OnGetGeoCoderResultListener {

    private final static String TAG = "PFMapActivity";

    /**
     * Search radius in metres sent with each nearby-teacher request; 5000 until updateRange
     * replaces it with the distance from the map centre to the nearer edge after each map
     * movement.
     */
    public static float mRange = 5000.0f;
    public static float mConcertRange = 30000.0f;
    /**
     * Set to the most recently created instance in onCreate.
     */
    public static PFDatingActivity instance = null;
    /**
     * Display density divided by 320, computed in onCreate and used to scale the grid sizes; 0
     * until then.
     */
    public static float screenScale = 0;

    private View headerDating;
    private MapView mvMap;
    private LocationClient mLocClient;
    /**
     * Registered with the location client in initMap; handles each fix delivered after
     * mLocClient.start.
     */
    public MyLocationListenner myListener = new MyLocationListenner();
    private DrawerListView dlvTeacher;
    /**
     * Cleared by the first accepted location fix so that only that fix recentres the map, saves
     * the position and starts the search.
     */
    boolean isFirstLoc = true;
    /**
     * Backs the drawer list adapter; it is only changed in place (clear then addAll), so the
     * adapter keeps the same list object.
     */
    private List<TeacherBean> teacherBeen;
    private TeacherAdapter teacherAdapter;
    private List<DataClusterEntity> dataClusterEntities;
    private Context context;

    private TextView tvLeft, tvRight, tvTips;
    private Button btnSearch;
    private RelativeLayout rlDatingHeader;
    private TextView tvEmpty, tvApply;
    private ImageView ivReturn;

    private BaiduMap mBaiduMap;

    private String mKeyWords = "";
    private float mLon = 0;
    private float mLat = 0;
    /**
     * Fallback coordinates used when neither a selected nor a known location exists, and as the
     * marker position when a fix type is rejected.
     */
    private float lat_CD = 30.663795f;
    private float lon_CD = 104.072365f;

    /**
     * Latest parsed teacher list; Gson assigns a new list on each parse, so code must read the
     * field each time rather than keep a reference.
     */
    private List<TeacherBean> teachersInMap = new ArrayList<>();

    private int REQUEST_SEARCH = 1;

    /**
     * The marker whose icon was swapped and its previous icon; any map touch restores that icon
     * and clears both fields.
     */
    public Marker clickedMarker = null;
    public BitmapDescriptor clicledMarkerIcon = null;

    /**
     * True while a search started by relocation or checkSwitch is in flight; cleared on failure,
     * parse errors, non-zero error codes and successful REQUEST_YUEKE responses.
     */
    private boolean isRelocation = false;


    private BaiduMapUtils baiduMapUtils;


    private double mDistance = 600000;

    private Boolean isAverageCenter = true;

    // 网格大小，单位：像素
    private Integer mGridSizeWidth = 200;
    private Integer mGridSizeHeight = 200;

    /**
     * All four grid sizes are multiplied by screenScale in onCreate; at 480 dpi the scale is 1.5,
     * so 200 becomes 300, 400 becomes 600 and 150 becomes 225.
     */
    private Integer mConcertGridSizeWidth = 400;
    private Integer mConcertGridSizeHeight = 150;
    // 描述地图 SDK 中比例尺等级为 13
    private float scaleLevel = 13f;

    /**
     * Starting centre chosen in initMap, passed to the teacher adapter and replaced by checkSwitch
     * with the point it searches around.
     */
    private LatLng relocateLatLng = null;
    private boolean noData = false;     // 地图上没有老师的提示
    private boolean notOpenCity = false; // 地图上未开放城市的提示

    /**
     * Created in initMap with this activity as listener, and destroyed in onDestroy.
     */
    private GeoCoder mSearch;

    /**
     * Horizontal position recorded on ACTION_DOWN; later ACTION_MOVE events compare against it to
     * detect a drag.
     */
    private float moveX = 0;

    private LocationChangeReceiver locationChangeReceiver = new LocationChangeReceiver();
    /**
     * Holds the multi-teacher list window currently shown on the map.
     */
    private InfoWindow mInfoWindow;

    /**
     * Set when a city is chosen through the broadcast; the next successful nearby-teacher response
     * is then stored in MainActivity.dateHashMap and the flag cleared.
     */
    private boolean needUpdateYueke = false;


    @Override
    public void onDestroy() {
        // Location updates are stopped first. mvMap is then nulled, so a late location callback
        // sees null and stops the client instead of touching the destroyed map.
        mLocClient.stop();
        // 关闭定位图层
        mBaiduMap.setMyLocationEnabled(false);
        if (mvMap != null) {
            mvMap.onDestroy();
            mvMap = null;
        }
        mSearch.destroy();

        clickedMarker = null;
        clicledMarkerIcon = null;
        // Pairs with the registration at the end of onCreate.
        unregisterReceiver(locationChangeReceiver);
        super.onDestroy();
    }

    @Override
    public void onPause() {
        // MapView has to be told of the activity's pause and resume so its rendering follows the
        // lifecycle.
        mvMap.onPause();
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        mvMap.onResume();
    }

    /**
     * Extra query text from the launch intent, appended to the open-cities request URL in
     * loadOpenCity.
     */
    private String urlAttach = null;

    /**
     * Builds the launch intent; attach ends up appended to the open-cities request URL.
     */
    public static Intent createIntent(Context context, String attach) {

        Intent intent = new Intent(context, PFDatingActivity.class);
        intent.putExtra("attach", attach);
        return intent;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_map);
        context = this;
        urlAttach = getIntent().getStringExtra("attach");
        instance = this;
        new DensityUtil(this);
        // Density divided by 320: a 320 dpi screen gives 1.0, a 160 dpi screen 0.5.
        screenScale = DensityUtil.getDmDensityDpi() / 320.0f;

        mGridSizeWidth = (int) (mGridSizeWidth * screenScale);
        mGridSizeHeight = (int) (mGridSizeHeight * screenScale);

        mConcertGridSizeWidth = (int) (mConcertGridSizeWidth * screenScale);
        mConcertGridSizeHeight = (int) (mConcertGridSizeHeight * screenScale);

        dataClusterEntities = new ArrayList<>();

        // initViews creates the adapter and runs preloadData and initMap. It must run before
        // initEvents, which attaches listeners to the views it finds.
        initViews();
        initEvents();
        // Receives city choices as NOTIFICATION_LOCATION_CHANGE broadcasts carrying a city extra.
        registerReceiver(locationChangeReceiver, new IntentFilter("NOTIFICATION_LOCATION_CHANGE"));
    }

    /**
     * Fills the list from a nearby-teacher response cached in MainActivity.dateHashMap under
     * REQUEST_YUEKE, parsing the teachers array as onRequestSuccess does. With no cached entry or
     * no teachers key, teachersInMap stays empty, so checkSwitch later starts a fresh search
     * instead of only drawing markers. teacherBeen and teacherAdapter must already exist.
     */
    private void preloadData() {
        String responeMsg = MainActivity.dateHashMap.get(REQUEST_YUEKE);
        Gson gson = new Gson();
        teachersInMap.clear();
        if (responeMsg != null) {

            JSONObject obj = null;
            try {
                obj = new JSONObject(responeMsg);
                if (!obj.isNull("teachers")) {
                    JSONArray items = obj.optJSONArray("teachers");
                    // A JSON error leaves teachersInMap as the cleared list.
                    teachersInMap = gson.fromJson(items.toString(), new TypeToken<ArrayList<TeacherBean>>() {
                    }.getType());
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        if (teachersInMap != null) {
            teacherBeen.clear();
            teacherBeen.addAll(teachersInMap);
            teacherAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Sets the header message and shows it only when teacherBeen is empty, so it must be called
     * after the list is updated. Only the no-teachers text gets the red style, the icon and the
     * apply link, and enables the header click that leads to teacher certification. The
     * connection-lost case is empty and falls through to default, which like any other text uses
     * grey and disables the header.
     */
    private void handleEmpty(String tips) {
        tvEmpty.setText(tips);
        if (teacherBeen.size() > 0) {

            tvEmpty.setVisibility(View.GONE);
            tvApply.setVisibility(View.GONE);
        } else {
            tvEmpty.setVisibility(View.VISIBLE);
            switch (tips) {
                case "附近还没有老师，敬请期待":
                    tvEmpty.setTextColor(context.getResources().getColor(R.color.state_red));
                    tvEmpty.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.btn_map_tishi, 0, 0);
                    tvApply.setVisibility(View.VISIBLE);
                    rlDatingHeader.setEnabled(true);

                    break;
                case "似乎已断开与互联网的连接":

                default:
                    tvEmpty.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                    tvEmpty.setTextColor(context.getResources().getColor(R.color.text_gray_normal));
                    tvApply.setVisibility(View.GONE);
                    rlDatingHeader.setEnabled(false);

                    break;
            }

        }

    }

    @Override
    protected void initViews() {
        tvLeft = (TextView) findViewById(R.id.tv_left);
        tvRight = (TextView) findViewById(R.id.tv_right);
        btnSearch = (Button) findViewById(R.id.btn_search);
        mvMap = (MapView) findViewById(R.id.mv_map);
        ivReturn = (ImageView) findViewById(R.id.iv_return);
        tvTips = (TextView) findViewById(R.id.tv_tips);
        // 老师列表
        dlvTeacher = (DrawerListView) findViewById(R.id.dlv_teacher);

        // Inflated without a parent so it can serve as the list's header view, where it takes list
        // position 0.
        headerDating = LayoutInflater.from(context).inflate(R.layout.header_dating, null);
        // 申请老师区域
        rlDatingHeader = (RelativeLayout) headerDating.findViewById(R.id.rl_dating_header);
        tvEmpty = (TextView) headerDating.findViewById(R.id.tv_empty);
        tvApply = (TextView) headerDating.findViewById(R.id.tv_apply);

        // The city label prefers the user's chosen city, then the located city; with neither, it
        // keeps the layout's text.
        if (!TextUtils.isEmpty(AccountInfoManager.sharedManager().getUserSelectedCity())) {
            tvRight.setText(AccountInfoManager.sharedManager().getUserSelectedCity());
        } else if (!TextUtils.isEmpty(AccountInfoManager.sharedManager().getLocationCity())) {
            tvRight.setText(AccountInfoManager.sharedManager().getLocationCity());
        }

        tvTips.setText("正在加载当前屏幕范围内老师");
        teacherBeen = new ArrayList<>();
        teacherAdapter = new TeacherAdapter(context, teacherBeen, true);

        // The header is added before setAdapter, which older ListView versions require.
        dlvTeacher.getmInnerContainer().addHeaderView(headerDating);
        dlvTeacher.getmInnerContainer().setAdapter(teacherAdapter);


        // preloadData needs the adapter created above, and initMap also uses teacherAdapter.
        preloadData();

        initMap();
    }



    /**
     * Measures in metres from the map centre to the middle of the nearer edge: the top edge when
     * the map is wider than tall, otherwise the left edge. For a 1080 by 1920 map the points are
     * (540, 960) and (0, 960), so the range covers half the width. The result becomes both mRange
     * and mConcertRange.
     */
    private void updateRange() {
        int width = mvMap.getWidth();
        int height = mvMap.getHeight();
        Point ptRight = new Point(width / 2, height / 2);
        Point ptLeft;
        if (width > height) {
            ptLeft = new Point(width / 2, 0);
        } else {
            ptLeft = new Point(0, height / 2);

        }
        // 默认需要传递的参数为指定点所对应的经纬度
        LatLng ll = null;
        LatLng ll1 = null;
        ll = mBaiduMap.getProjection().fromScreenLocation(ptRight);
        ll1 = mBaiduMap.getProjection().fromScreenLocation(ptLeft);
        mRange = (float) (DistanceUtil.getDistance(ll, ll1));
        mConcertRange = mRange;
    }

    /**
     * Only one relocation search runs at a time. isRelocation stays set until the response or a
     * failure clears it, so further taps on the tips bar and the drag handling in onTouch are ignored
     * until then.
     */
    private void relocation(LatLng addressPoint) {
        if (isRelocation) {
            return;
        }
        isRelocation = true;

        int width = mvMap.getWidth();
        int height = mvMap.getHeight();
        // Without an explicit point, the search centres on the geographic point under the middle
        // of the map view.
        Point ptRight = new Point(width / 2, height / 2);

        // 默认需要传递的参数为指定点所对应的经纬度
        LatLng ll;
        if (addressPoint == null) {
            ll = mBaiduMap.getProjection().fromScreenLocation(ptRight);
        } else {
            ll = addressPoint;
        }
        // isRelocation stays set here; the request callbacks clear it.
        findNearbyDating(mKeyWords, (float) ll.longitude, (float) ll.latitude, mRange);
    }

    @Override
    protected void initEvents() {
        tvLeft.setOnClickListener(this);
        tvRight.setOnClickListener(this);
        tvTips.setOnClickListener(this);
        btnSearch.setOnClickListener(this);
        ivReturn.setOnClickListener(this);
        rlDatingHeader.setOnClickListener(this);

        dlvTeacher.getmInnerContainer().setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(final AdapterView<?> parent, final View view, final int position, long id) {
                // Position 0 is the header view, so list positions are one ahead of indexes in
                // teacherBeen.
                if (position - 1 < teacherBeen.size()) {
                    TeacherBean teacher = teacherBeen.get(position - 1);
                    // user_id is held as text; Integer.valueOf throws NumberFormatException for
                    // non-numeric values.
                    startActivity(PersonalInfoActivity.createActivity(PFDatingActivity.this, Integer.valueOf(teacher.user_id), teacher.nickname));
                }
            }
        });


    }

    /**
     * 初始化相关功能和数据
     */
    private void initMap() {
        // Reverse geocoding results arrive in onGetReverseGeoCodeResult on this activity.
        mSearch = GeoCoder.newInstance();
        mSearch.setOnGetGeoCodeResultListener(this);

        // 定位
        mLocClient = new LocationClient(this);
        mLocClient.registerLocationListener(myListener);
        LocationClientOption option = new LocationClientOption();
        option.setOpenGps(true);               //打开gps
        option.setAddrType("all");
        option.setCoorType("bd09ll");          // 设置坐标类型
        // Asks for a fix every 1000 ms. The listener stops the client after the first non-null
        // callback, so each start in effect yields one fix.
        option.setScanSpan(1000);
        option.setIsNeedAddress(true);
        option.setLocationMode(LocationClientOption.LocationMode.Hight_Accuracy);
        mLocClient.setLocOption(option);


        // Last accepted fix saved by the location listener. A 0 in either coordinate means none
        // was saved, and the values held by BaiduLBSManager are used instead.
        SharedPreferences sp = getSharedPreferences("location", Context.MODE_PRIVATE);
        mLat = sp.getFloat("mLat", 0);
        mLon = sp.getFloat("mLon", 0);

        if (mLat == 0 || mLon == 0) {
            mLat = Float.valueOf(BaiduLBSManager.getInstance().getLatitude());
            mLon = Float.valueOf(BaiduLBSManager.getInstance().getLongitude());
        }

        // Starting centre by priority: the user's selected coordinates when both are positive.
        // Next, the BaiduLBSManager coordinates when mLat and mLon are positive. Otherwise, the
        // fixed lat_CD/lon_CD point.
        if(AccountInfoManager.sharedManager().getUserSelectedLatitude() > 0 && AccountInfoManager.sharedManager().getUserSelectedLongitude() > 0){
            relocateLatLng = new LatLng(AccountInfoManager.sharedManager().getUserSelectedLatitude(),AccountInfoManager.sharedManager().getUserSelectedLongitude());
        }else if (mLat > 0 && mLon > 0) {
            relocateLatLng = new LatLng(Double.valueOf(BaiduLBSManager.getInstance().getLatitude()), Double.valueOf(BaiduLBSManager.getInstance().getLongitude()));
        } else {
            relocateLatLng = new LatLng(lat_CD, lon_CD);
        }
        teacherAdapter.setCurLL(relocateLatLng);


        // BaiduMapUtils owns the cluster manager and the BaiduMap, so the listeners below and
        // mBaiduMap are taken from it after construction.
        baiduMapUtils = new BaiduMapUtils(context, mvMap, relocateLatLng);

        baiduMapUtils.getClusterManager().setOnClusterClickListener(new ClusterManager.OnClusterClickListener<DataClusterEntity>() {
            @Override
            public boolean onClusterClick(Cluster<DataClusterEntity> cluster) {
                // getItems returns a Collection; it is reused when it is already a List and copied
                // otherwise.
                Collection<DataClusterEntity> v = cluster.getItems();
                List<DataClusterEntity> teacherClusterEntities = null;
                if (v instanceof List) {
                    teacherClusterEntities = (List<DataClusterEntity>) v;
                } else {
                    teacherClusterEntities = new ArrayList<>(v);
                }
                List<TeacherBean> teacherBeen = new ArrayList<>();
                for (DataClusterEntity t : teacherClusterEntities) {
                    // Each cluster entity carries its TeacherBean as data, as built in
                    // addInfosOverlay.
                    teacherBeen.add((TeacherBean) t.getData());
                }
                onMarkerClicked(cluster.getPosition(), teacherBeen);
                // Returning true marks the click as handled.
                return true;
            }
        });
        // A single unclustered marker takes the same path with a one-element list, so it opens
        // that teacher's profile directly.
        baiduMapUtils.getClusterManager().setOnClusterItemClickListener(new ClusterManager.OnClusterItemClickListener<DataClusterEntity>() {
            @Override
            public boolean onClusterItemClick(DataClusterEntity dataClusterEntity) {
                List<TeacherBean> teacherBeen = new ArrayList<>();
                teacherBeen.add((TeacherBean) dataClusterEntity.getData());
                onMarkerClicked(dataClusterEntity.getPosition(), teacherBeen);
                return true;
            }
        });

        baiduMapUtils.getClusterManager().setOnMapStatusChangeFinishListner(new ClusterManager.OnMapStatusChangeFinishListner() {
            @Override
            public void onMapStatusChangeFinish(MapStatus mapStatus) {
                // After each pan or zoom, the search radius is recomputed from the visible area.
                updateRange();
            }
        });

        mBaiduMap = baiduMapUtils.getBaiduMap();

        mBaiduMap.setOnMapTouchListener(new BaiduMap.OnMapTouchListener() {
            @Override
            public void onTouch(MotionEvent motionEvent) {
                // Any touch undoes a marker highlight and closes an open teacher-list window.
                if (clickedMarker != null) {
                    if (clicledMarkerIcon != null) {
                        clickedMarker.setIcon(clicledMarkerIcon);
                    }

                    clickedMarker = null;
                    clicledMarkerIcon = null;
                }

                mBaiduMap.hideInfoWindow();

                // While a search is in flight, drags leave the tips text alone, so the loading
                // message stays.
                if (!isRelocation) {
                    // 移动地图
                    if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                        moveX = motionEvent.getX();
                    } else if (motionEvent.getAction() == MotionEvent.ACTION_MOVE) {
                        float x = motionEvent.getX();
                        float delta = Math.abs(moveX - x);

                        // Moves under 10 pixels horizontally are ignored. From x=100 to x=108
                        // nothing changes. At x=115 the tips bar invites a new search, and any
                        // active no-data or not-open-city tip is cleared along with every map
                        // overlay.
                        if (delta < 10) {
                            return;
                        }
                        tvTips.setText("点击查看当前屏幕范围内老师");

                        if (noData) {
                            hideNoDataTips();
                        }

                        if (notOpenCity) {
                            hideNotOpenCityTips();
                        }

                    }

                }

            }
        });

        // The location client starts only after the map has loaded. When no open-city list is
        // held, it is fetched first, and loadOpenCity starts the client on both its success and
        // failure paths.
        mBaiduMap.setOnMapLoadedCallback(new BaiduMap.OnMapLoadedCallback() {
            @Override
            public void onMapLoaded() {
                if (MusicApplication.cities.size() == 0) {
                    loadOpenCity();

                } else {
                    mLocClient.start();
                }
            }
        });


        // Warns only when both fine and coarse location are denied; the location client is still
        // started later.
        if (!PermissionUtil.checkPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) && !PermissionUtil.checkPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
            showCustomToast("获取定位权限失败，请允许授权");
        }

    }


    /**
     * 定位SDK监听函数
     */
    public class MyLocationListenner implements BDLocationListener {

        @Override
        public void onReceiveLocation(BDLocation location) {
            // A null fix is ignored. Once onDestroy has nulled mvMap, the client is stopped as
            // well.
            if (location == null || mvMap == null) {
                if (mvMap == null) {
                    mLocClient.stop();
                }
                return;
            }

            // Any non-null fix stops the client here, before its type is checked.
            mLocClient.stop();

            // Only network and GPS fixes are accepted. Any other fix type puts the location marker on the
            // fixed lat_CD/lon_CD point, shows a failure toast and skips the search.
            if (location.getLocType() != BDLocation.TypeNetWorkLocation
                    && location.getLocType() != BDLocation.TypeGpsLocation) {
                MyLocationData locData = new MyLocationData.Builder()
                        .accuracy(location.getRadius())
                                // 此处设置开发者获取到的方向信息，顺时针0-360
                        .direction(100).latitude(lat_CD)
                        .longitude(lon_CD).build();
                mBaiduMap.setMyLocationData(locData);
                showCustomToast("定位失败");
                return;
            }

            MyLocationData locData = new MyLocationData.Builder()
                    .accuracy(location.getRadius())
                            // 此处设置开发者获取到的方向信息，顺时针0-360
                    .direction(100).latitude(location.getLatitude())
                    .longitude(location.getLongitude()).build();
            mBaiduMap.setMyLocationData(locData);

            // Only the first accepted fix moves the map and starts a search; later fixes only
            // update the location layer.
            if (isFirstLoc) {
                isFirstLoc = false;
                mLon = (float) locData.longitude;
                mLat = (float) locData.latitude;
                // The device fix goes to BaiduLBSManager and is saved to preferences for the next
                // launch, even when a selected city overrides the map centre.
                BaiduLBSManager.getInstance().setLatitude(mLat);
                BaiduLBSManager.getInstance().setLongitude(mLon);

                LatLng ll = new LatLng(location.getLatitude(), location.getLongitude());

                // A positive selected latitude overrides the device position as the map centre.
                if (AccountInfoManager.sharedManager().getUserSelectedLatitude() > 0) {
                    ll = new LatLng(AccountInfoManager.sharedManager().getUserSelectedLatitude(), AccountInfoManager.sharedManager().getUserSelectedLongitude());
                }

                baiduMapUtils.loadLatLng(ll, false);

                SharedPreferences sp = getSharedPreferences("location", Context.MODE_PRIVATE);
                SharedPreferences.Editor spEdit = sp.edit();
                spEdit.putFloat("mLon", mLon);
                spEdit.putFloat("mLat", mLat);
                spEdit.apply();

                // A selected city code above -1 makes the search use the selected coordinates;
                // otherwise the device fix is used.
                if(AccountInfoManager.sharedManager().getUserSelectedCityCode() > -1){
                    checkSwitch(AccountInfoManager.sharedManager().getUserSelectedLatitude() ,AccountInfoManager.sharedManager().getUserSelectedLongitude());
                }else{
                    checkSwitch(mLat, mLon);
                }
            }
        }

    }

    /**
     * Sets the city label (located city, overridden by a non-empty selected city) and clears every
     * map overlay and both tip flags. If preloadData left teachersInMap empty, it searches around
     * the given point. Otherwise it only draws the preloaded teachers. Parameters are latitude
     * first, unlike findNearbyDating. Setting isRelocation blocks tips-bar taps and drag handling
     * until the response arrives.
     */
    private void checkSwitch(float latitude, float longitude) {
        tvRight.setText(AccountInfoManager.sharedManager().getLocationCity());
        if (!TextUtils.isEmpty(AccountInfoManager.sharedManager().getUserSelectedCity())) {
            tvRight.setText(AccountInfoManager.sharedManager().getUserSelectedCity());
        }

        hideNotOpenCityTips();
        hideNoDataTips();
        mBaiduMap.clear();

        if (teachersInMap.size() == 0) {
            tvTips.setText("正在加载当前屏幕范围内老师");
            relocateLatLng = new LatLng(latitude, longitude);
            teacherAdapter.setCurLL(relocateLatLng);
            isRelocation = true;
            findNearbyDating(mKeyWords, longitude, latitude, mRange);
        } else {
            addInfosOverlay();
        }
    }

    /**
     * While the no-data tip is active, any marker click opens the teacher profile editor; while
     * the not-open-city tip is active, it opens the apply web page. Otherwise one teacher opens
     * that profile, two or more open a list window at the marker, and an empty list does nothing.
     */
    private void onMarkerClicked(LatLng addressPoint, List<TeacherBean> teacherBeen) {
        if (noData) {
            Intent i = new Intent(this, PFTeacherModifyActivity.class);
            startActivity(i);

        } else if (notOpenCity) {
            String url = String.format("%s%s", AppConstants.PLATFORM_MUSIC_WEB_SERVER, "/concert/apply.html");
            DefaultRequestHandler.webViewUrlPressed(url, this);
        } else if (teacherBeen != null) {
            if (teacherBeen.size() >= 1) {
                if (teacherBeen.size() == 1) {
                    TeacherBean teacher = teacherBeen.get(0);
                    startActivity(PersonalInfoActivity.createActivity(this, Integer.valueOf(teacher.user_id), teacher.nickname));
                } else {
                    showMultipleTeacherList(addressPoint, teacherBeen);
                }
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only results from the search screen with RESULT_OK are handled, and data must then be
        // non-null.
        if (resultCode == RESULT_OK && requestCode == REQUEST_SEARCH) {
            mKeyWords = data.getStringExtra("keywords");
            // An empty or missing keyword restores the hint text and grey colour.
            if (mKeyWords == null || mKeyWords.isEmpty()) {
                btnSearch.setText("试试搜索钢琴、古筝");
                btnSearch.setTextColor(getResources().getColor(R.color.gray_light));
            } else {

                btnSearch.setText(mKeyWords);
                btnSearch.setTextColor(getResources().getColor(R.color.black_light));
            }

            int width = mvMap.getWidth();
            int height = mvMap.getHeight();
            Point ptRight = new Point(width / 2, height / 2);

            // 默认需要传递的参数为指定点所对应的经纬度
            LatLng ll = null;
            ll = mBaiduMap.getProjection().fromScreenLocation(ptRight);
            // Searches around the current map centre with the new keywords, then scrolls the list
            // to the top and closes the drawer.
            findNearbyDating(mKeyWords, (float) ll.longitude, (float) ll.latitude, mRange);
            dlvTeacher.getmInnerContainer().setSelection(0);
            dlvTeacher.closeDrawer();
        }
    }

    /**
     * Tag that routes responses in onRequestSuccess, and the key of the cached response in
     * MainActivity.dateHashMap.
     */
    private final String REQUEST_YUEKE = "request_yueke";

    /**
     * Builds the URL from the trimmed keywords (which must not be null), position and radius. When
     * a city code above -1 is selected and the server supplied a parameter name, the pair is
     * appended: name v with code 12 gives &v=12. Registered through putNetworkTask; answers arrive
     * in onRequestSuccess or onRequestFailed tagged REQUEST_YUEKE.
     */
    private void findNearbyDating(String keyWords, float longitude, float latitude, float range) {
        String uri = PFInterface.datingTeacherUrl(keyWords.trim(), longitude, latitude, range);
        int cityCode = AccountInfoManager.sharedManager().getUserSelectedCityCode();
        if (cityCode > -1 && AccountInfoManager.sharedManager().getCityVarCode().length() > 0) {
            uri += "&" + AccountInfoManager.sharedManager().getCityVarCode() + "=" + cityCode;
        }
        putNetworkTask(RoboSpiceManager.getInstance().startGetRequest(this, uri, 74, REQUEST_YUEKE, 0, this));
    }

    @Override
    public void onRequestSuccess(RoboSpiceInstance request, String response, String http_request) {
        dismissLoadingDialog();

        mBaiduMap.hideInfoWindow();

        try {
            JSONObject obj = new JSONObject(response);
            int errorNo = obj.optInt("errorCode");
            if (errorNo == 0) {

                if (request.getTag().equalsIgnoreCase(REQUEST_YUEKE)) {
                    Gson gson = new Gson();
                    teachersInMap.clear();
                    // A null or missing teachers key leaves teachersInMap as the cleared list,
                    // giving an empty map and list.
                    if (!obj.isNull("teachers")) {

                        JSONArray items = obj.optJSONArray("teachers");
                        teachersInMap = gson.fromJson(items.toString(), new TypeToken<ArrayList<TeacherBean>>() {
                        }.getType());

                    }
                    isRelocation = false;
                    // After a city change, this response replaces the cache that preloadData
                    // reads.
                    if (needUpdateYueke) {
                        MainActivity.dateHashMap.put(REQUEST_YUEKE, response);
                        needUpdateYueke = false;
                    }

                    if (teachersInMap != null) {
                        teacherBeen.clear();
                        teacherBeen.addAll(teachersInMap);
                        teacherAdapter.notifyDataSetChanged();
                    }
                    // Called after teacherBeen is refreshed, because handleEmpty decides
                    // visibility from its size.
                    handleEmpty("附近还没有老师，敬请期待");
                    addInfosOverlay();
                } else {

                    handleEmpty("附近还没有老师，敬请期待");
                }

            } else {
                isRelocation = false;
                handleEmpty("附近还没有老师，敬请期待");
            }
        } catch (JSONException e) {
            e.printStackTrace();
            isRelocation = false;
            handleEmpty("似乎已断开与互联网的连接");
        }
    }

    /**
     * Wraps each teacher's coordinates and bean in a DataClusterEntity and hands the set to the
     * cluster manager; with no teachers, nothing is added. The tips bar then shows the count
     * (three teachers give the text with 3) or the not-found text.
     */
    private void addInfosOverlay() {

        if (teachersInMap.size() > 0) {
            dataClusterEntities.clear();

            for (int i = 0; i < teachersInMap.size(); i++) {
                TeacherBean temp = teachersInMap.get(i);

                LatLng point = new LatLng(temp.latitude, temp.longitude);

                DataClusterEntity dataClusterEntity = new DataClusterEntity(point, temp);
                dataClusterEntities.add(dataClusterEntity);
            }


            baiduMapUtils.addClusterItems(dataClusterEntities);

        }

        if (teachersInMap.size() > 0) {
            tvTips.setText(String.format("附近有%s位老师", teachersInMap.size()));

        } else {
            tvTips.setText("附近没有找到老师");
        }

    }

    @Override
    public void onRequestFailed(RoboSpiceInstance request, String http_request) {
        dismissLoadingDialog();
        showCustomToast("似乎已断开与互联网的连接");
        // Clearing isRelocation lets the user retry from the tips bar.
        isRelocation = false;

        handleEmpty("似乎已断开与互联网的连接");

        mBaiduMap.hideInfoWindow();
    }

    @Override
    public void onGetGeoCodeResult(GeoCodeResult geoCodeResult) {

    }

    /**
     * Acts only when no search is in flight. It strips the 市 character from the city name, saves
     * it as the located city and sends two broadcasts. The location-change broadcast has no city
     * extra, so this activity's own receiver ignores it.
     */
    @Override
    public void onGetReverseGeoCodeResult(ReverseGeoCodeResult result) {
        if (result == null || result.error != SearchResult.ERRORNO.NO_ERROR) {
            showCustomToast("定位失败");
            return;
        }

        if (!isRelocation) {
            String city = result.getAddressDetail().city.replace("市", "");
            AccountInfoManager.sharedManager().saveLocationCity(city);
            Intent deviceLocationIntent = new Intent("NOTIFICATION_DEVICE_LOCATION_LOADED");
            sendBroadcast(deviceLocationIntent);

            Intent locationChangeIntent = new Intent("NOTIFICATION_LOCATION_CHANGE");
            sendBroadcast(locationChangeIntent);

        }

    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.iv_return) {
            // Recentres on the last device fix and searches there; this path does not set
            // isRelocation.
            baiduMapUtils.loadLatLng(new LatLng(mLat, mLon), false);
            findNearbyDating(mKeyWords, mLon, mLat, mRange);
            MainActivity.instance.preloadDate();
        } else if (id == R.id.tv_tips) {
            tvTips.setText("正在加载当前屏幕范围内老师");

            relocation(null);
        } else if (id == R.id.rl_dating_header) {
            // Opens certification only when checkPhone returns true.
            if (checkPhone("老师认证需要您先绑定手机")) {
                Intent intent = new Intent(context, PFTeacherModifyActivity.class);
                startActivity(intent);
            }
        } else if (id == R.id.tv_right) {
            Intent right = new Intent(context, PFCityActivity.class);
            startActivity(right);
        } else if (id == R.id.tv_left) {
            onBackPressed();
        } else if (id == R.id.btn_search) {
            // The search screen gets the current position and keywords; its result returns through
            // onActivityResult with REQUEST_SEARCH.
            startActivityForResult(PFSearchLessonActivity.createIntent(this, mLon, mLat, mKeyWords), REQUEST_SEARCH);
        }
    }


    /**
     * 显示多位老师列表
     */
    private void showMultipleTeacherList(LatLng addressPoint, List<TeacherBean> teacherList) {
        View contentView = LayoutInflater.from(this).inflate(R.layout.layout_map_multiple_teacher_list, null, false);
        ListView listView = (ListView) contentView.findViewById(R.id.teacher_list);
        TeachersAdapter adapter = new TeachersAdapter(teacherList);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The holder set in getView carries the user id and shown name needed for the
                // profile screen.
                TeacherHolder tag = (TeacherHolder) view.getTag();
                if (tag != null) {
                    startActivity(PersonalInfoActivity.createActivity(PFDatingActivity.this, tag.userId, tag.teacher_name.getText().toString()));
                }
            }
        });

        // Offset 0 anchors the window at the marker point; any map touch hides it again.
        mInfoWindow = new InfoWindow(contentView, addressPoint, 0);
        mBaiduMap.showInfoWindow(mInfoWindow);
    }

    /**
     * 隐藏 未开放城市的提示
     */
    private void hideNotOpenCityTips() {
        // clear removes every overlay on the map, including teacher markers, not only the tip.
        mBaiduMap.clear();
        notOpenCity = false;
    }

    /**
     * 老师数量=0的提示。
     */
    private void showNoDataTips() {
        // While noData is set, onMarkerClicked sends marker clicks to the teacher profile editor;
        // hideNoDataTips resets it.
        noData = true;
        View contentView = LayoutInflater.from(this).inflate(R.layout.view_dating_fail_tips, null, false);

        RelativeLayout rlTipsLayout = (RelativeLayout) contentView.findViewById(R.id.tips_layout);
        TextView tvMainTips = (TextView) rlTipsLayout.findViewById(R.id.main_tips);
        TextView tvSubTips = (TextView) rlTipsLayout.findViewById(R.id.sub_tips);

        tvMainTips.setText("附近还没有老师，敬请期待");
        tvSubTips.setText("申请成为老师");

        BitmapDescriptor bd = BitmapDescriptorFactory
                .fromView(contentView);
        MarkerOptions option = new MarkerOptions()
                .position(relocateLatLng)
                .icon(bd)
                .zIndex(100);


    }

    /**
     * 隐藏 老师数量=0的提示。
     */
    private void hideNoDataTips() {
        // Like hideNotOpenCityTips, this removes every overlay on the map.
        mBaiduMap.clear();
        noData = false;
    }



    /**
     * Requests the open-city list with package id, version and platform, plus the attach text when
     * present. A cities array replaces MusicApplication.cities and triggers a broadcast. var_city
     * saves the parameter name under which findNearbyDating sends the city code. The location
     * client is started afterwards in every outcome, which begins the first-fix flow.
     */
    private void loadOpenCity() {
        String package_id = MusicApplication.shareInstance().getPackageName();
        String package_version = MusicApplication.shareInstance().getVersion();
        String uri = PFInterface.locationCitiesUrl(package_id, package_version, "Android");
        if (urlAttach != null) {
            uri = String.format("%s&%s", uri, urlAttach);
        }
        RoboSpiceManager.getInstance().startGetRequest(this, uri, false, "", 0, new RoboSpiceInterface() {
            @Override
            public void onRequestSuccess(RoboSpiceInstance request, String response, String http_request) {

                try {
                    JSONObject obj = new JSONObject(response);
                    int errorNo = obj.optInt("errorCode");
                    if (errorNo == 0) {
                        Gson gson = new Gson();
                        if (!obj.isNull("cities")) {
                            JSONArray cities = obj.optJSONArray("cities");
                            MusicApplication.cities = gson.fromJson(cities.toString(), new TypeToken<List<PFCityActivity.Cities>>() {
                            }.getType());

                            Intent deviceLocationIntent = new Intent("NOTIFICATION_DEVICE_LOCATION_LOADED");
                            sendBroadcast(deviceLocationIntent);
                        }

                        if (!obj.isNull("var_city")) {
                            String var_city = obj.optString("var_city");
                            AccountInfoManager.sharedManager().saveCityVarCode(var_city);
                        }
                    } else {
                        Log.i(TAG, "errorDetail");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // Reached after success, a non-zero errorCode or a parse failure. onRequestFailed
                // also starts the client.
                mLocClient.start();
            }

            @Override
            public void onRequestFailed(RoboSpiceInstance request, String http_request) {
                mLocClient.start();
            }
        });

    }

    /**
     * Row views of the multi-teacher list plus the user id, stored as the row's tag so item clicks
     * can open the profile.
     */
    class TeacherHolder {
        InstrumentedDraweeView photo;
        TextView teacher_name;
        TextView teach_tag;
        int userId; // 这里直接用User_id
    }

    /**
     * Adapter for the info-window list of teachers under one marker; clicks read row holder tags
     * instead of getItem or getItemId.
     */
    class TeachersAdapter extends BaseAdapter {
        private List<TeacherBean> mClusterItems;

        private LayoutInflater mInflater;

        public TeachersAdapter(List<TeacherBean> clusterItems) {
            mClusterItems = clusterItems;
            mInflater = LayoutInflater.from(getApplicationContext());
        }

        @Override
        public int getCount() {
            return mClusterItems.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            TeacherHolder holder;
            // A recycled row without a tag is inflated afresh.
            if (convertView == null || convertView.getTag() == null) {
                convertView = mInflater.inflate(R.layout.list_item_teacher, null);
                holder = new TeacherHolder();
                holder.photo = (InstrumentedDraweeView) convertView.findViewById(R.id.teacher_photo);
                holder.teacher_name = (TextView) convertView.findViewById(R.id.teacher_name);
                holder.teach_tag = (TextView) convertView.findViewById(R.id.teach_tag);

            } else {
                holder = (TeacherHolder) convertView.getTag();
            }

            TeacherBean teacher = mClusterItems.get(position);

            // Integer.valueOf throws for a non-numeric user_id.
            holder.userId = Integer.valueOf(teacher.user_id);

            // The image URL is sized from the photo view's current width and height.
            // setOldController lets Fresco reuse the previous controller of a recycled row.
            String image_url = PFInterface.imageAttachmentUrl(teacher.portrait, new PFInterface.Size(holder.photo.getWidth(), holder.photo.getHeight()));
            ImageRequest imageRequest =
                    ImageRequestBuilder.newBuilderWithSource(Uri.parse(image_url))
                            .build();
            DraweeController draweeController = Fresco.newDraweeControllerBuilder()
                    .setImageRequest(imageRequest)
                    .setOldController(holder.photo.getController())
                    .setControllerListener(holder.photo.getListener())
                    .setAutoPlayAnimations(true)
                    .build();
            holder.photo.setController(draweeController);
            if (teacher.teach_tags != null) {
                holder.teach_tag.setText(teacher.teach_tags);
            }

            if (teacher.nickname != null) {
                holder.teacher_name.setText(teacher.nickname);
            }

            // The tag is set last, on both new and recycled rows.
            convertView.setTag(holder);
            return convertView;
        }

    }



    /**
     * Handles a city choice, acting only on broadcasts that carry a city extra. It drops the
     * cached response and sets needUpdateYueke so the next response refills the cache. The map
     * moves to the city's coordinates, or to the last device fix when the city latitude is not
     * positive, and the drawer scrolls to the top and closes.
     */
    private class LocationChangeReceiver extends BroadcastReceiver{

        @Override
        public void onReceive(Context context, Intent intent) {

            Parcelable p = intent.getParcelableExtra("city");
            PFCityActivity.City city = null;
            if (p != null) {
                city = (PFCityActivity.City) intent.getParcelableExtra("city");
                tvRight.setText(city.name);
                teachersInMap.clear();
                needUpdateYueke = true;
                MainActivity.dateHashMap.clear();
                LatLng ll;

                // city.latitude is parsed from text: "30.6" moves to the city, "0" falls back to
                // mLat and mLon.
                if (Float.valueOf(city.latitude) > 0) {
                    ll = new LatLng(Double.valueOf(city.latitude), Double.valueOf(city.longitude));
                } else {
                    ll = new LatLng(mLat, mLon);
                }
                baiduMapUtils.loadLatLng(ll,true);
                dlvTeacher.getmInnerContainer().setSelection(0);
                dlvTeacher.closeDrawer();
            }
        }
    }
}
