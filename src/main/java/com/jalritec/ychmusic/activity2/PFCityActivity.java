/*
 * Lets the user pick a city: either the device's located city or one from the groups held in
 * MusicApplication.cities. initViews shows the located city from AccountInfoManager, and
 * initEvents builds one titled, fully expanded ListView per group inside scroll_layout. Choosing a
 * list city saves it through AccountInfoManager, returns it as the "city" extra of a RESULT_OK
 * intent, sends the same City in a NOTIFICATION_LOCATION_CHANGE broadcast and finishes; choosing
 * the located city returns and broadcasts it the same way. When there are no groups, emptyLayout
 * is shown; tapping it downloads the city list, stores it in MusicApplication.cities and builds
 * the groups.
 */
package com.jalritec.ychmusic.activity2;

import android.content.Intent;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.jalritec.api.AccountInfoManager;
import com.jalritec.api.PFInterface;
import com.jalritec.common.ListHolder;
import com.jalritec.common.PFHeader;
import com.jalritec.robospice.RoboSpiceInstance;
import com.jalritec.robospice.RoboSpiceInterface;
import com.jalritec.robospice.RoboSpiceManager;
import com.jalritec.ychmusic.BaseActivity;
import com.jalritec.ychmusic.MusicApplication;
import com.jalritec.ychmusic.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the header listener, as the item-click listener shared by every group's ListView, and as
 * the callback for the city-list request.
 */
public class PFCityActivity extends BaseActivity implements PFHeader.PFHeaderListener, AdapterView.OnItemClickListener,
    RoboSpiceInterface{

    private static final String TAG = "PFCityActivity";

    private PFHeader mHeaderLayout        = null ;
    private TextView currentCity          = null ;
    private LinearLayout currentCityLayout = null ;
    private LinearLayout emptyLayout   = null ;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pfcity);
        initViews();
        initEvents();
    }

    @Override
    protected void initViews() {
        mHeaderLayout = (PFHeader) findViewById(R.id.activity_header);
        mHeaderLayout.setDefaultTitle("切换城市", "");
        mHeaderLayout.setListener(this);

        currentCityLayout = (LinearLayout)findViewById(R.id.layout_location);
        currentCity = (TextView)findViewById(R.id.location_city);
        emptyLayout = (LinearLayout) findViewById(R.id.empty_layout);
        // The current-city row becomes clickable only for a non-empty located city. updateData
        // later resets emptyLayout's visibility from the city groups, so the empty layout ends up
        // visible only when there are no groups.
        final String currentCityStr = AccountInfoManager.sharedManager().getLocationCity();
        if( currentCityStr!= null && !currentCityStr.isEmpty() && currentCityStr.length()>0) {
            currentCity.setText(currentCityStr);
            currentCityLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Picking the located city clears the saved choice instead of storing it:
                    // empty name, code -1 and 0/0 coordinates. The City sent out carries id and
                    // code "-1" and coordinates "0".
                    AccountInfoManager.sharedManager().saveUserSelectedCity("");
                    AccountInfoManager.sharedManager().saveUserSelectedCityCode(-1);
                    AccountInfoManager.sharedManager().saveUserSelectedLatitude(0.0f);
                    AccountInfoManager.sharedManager().saveUserSelectedLongitude(0.0f);

                    City city = new City();
                    city.name = currentCityStr;
                    city.id = "-1";
                    city.latitude = "0";
                    city.longitude = "0";
                    city.code = "-1";

                    Intent intent = new Intent();
                    // The result intent and the broadcast carry the same Parcelable City under the
                    // key "city"; onItemClick uses the same pattern.
                    intent.putExtra("city",city);
                    setResult(RESULT_OK, intent);

                    Intent i = new Intent("NOTIFICATION_LOCATION_CHANGE");
                    i.putExtra("city",city);
                    sendBroadcast(i);
                    finish();
                }
            });
        } else {
            emptyLayout.setVisibility(View.VISIBLE);
        }

        // emptyLayout gets this listener in both branches, so whenever it is visible, a tap
        // fetches the city list.
        emptyLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                loadCitys();
            }
        });
    }

    @Override
    protected void initEvents() {
        // Builds the groups from whatever MusicApplication.cities already holds; with an empty
        // list only the empty layout appears until loadCitys succeeds.
        updateData();
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        // The row tag is the CityHolder set in CityAdapter.getView, whose city field is rebound on
        // every bind, so it names the city shown in the tapped row.
        ListHolder.CityHolder holder = (ListHolder.CityHolder) view.getTag();
        PFCityActivity.City city = holder.city;
        if( city == null ) {
            Log.i(TAG, "City is null");
        } else {
            Log.i(TAG, "City "+city.name);
            Log.i(TAG, "City "+city.id);
            Log.i(TAG, "City "+city.latitude);
            Log.i(TAG, "City "+city.longitude);
            Log.i(TAG, "City "+city.code);

            // The name is saved first; code must then parse as an int and latitude and longitude
            // as floats, or an exception is thrown before the result is set or the broadcast is
            // sent.
            AccountInfoManager.sharedManager().saveUserSelectedCity(city.name);
            AccountInfoManager.sharedManager().saveUserSelectedCityCode(Integer.valueOf(city.code));
            AccountInfoManager.sharedManager().saveUserSelectedLatitude(Float.valueOf(city.latitude));
            AccountInfoManager.sharedManager().saveUserSelectedLongitude(Float.valueOf(city.longitude));

            Intent intent = new Intent();
            intent.putExtra("city",city);
            setResult(RESULT_OK, intent);

            Intent broadcastIntent = new Intent("NOTIFICATION_LOCATION_CHANGE");
            broadcastIntent.putExtra("city",city);
            sendBroadcast(broadcastIntent);

            finish();
        }
    }

    @Override
    public void onLeftClicked() {
        finish();
    }

    @Override
    public void onRightClicked() {

    }

    private void loadCitys() {
        // The request identifies the app by package name and version, with platform "Android"; the
        // empty tag is not checked in onRequestSuccess.
        String bid = MusicApplication.shareInstance().getPackageName();
        String bvrs = MusicApplication.shareInstance().getVersion();
        String url = PFInterface.locationCitiesUrl(bid, bvrs, "Android");
        putNetworkTask(RoboSpiceManager.getInstance().startGetRequest(this, url, false,
                "", 0, this));
    }

    /**
     * Only errorCode 0 with a non-null cities array replaces MusicApplication.cities (parsed by
     * Gson into Cities groups) and rebuilds the groups; any other response changes nothing on
     * screen.
     */
    @Override
    public void onRequestSuccess(RoboSpiceInstance request, String result, String Url) {
        try {
            JSONObject json = new JSONObject(result);

            int errorCode = json.optInt("errorCode");
            if (0 == errorCode) {
                Gson gson = new Gson();
                JSONArray cityJson = json.isNull("cities") ? null : json.optJSONArray("cities");
                if (cityJson != null) {
                    String jsonarray = cityJson.toString();
                    MusicApplication.cities = gson.fromJson(jsonarray, new TypeToken<List<Cities>>(){}.getType());
                    updateData();
                }
            } else {
                Log.i(TAG, "errorDetail");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onRequestFailed(RoboSpiceInstance request, String Url) {

    }

    /**
     * Appends one section per group without removing existing children of scroll_layout. Each
     * section's ListView gets an adapter over that group's City list and is sized to show all its
     * rows.
     */
    private void updateData(){
        LinearLayout scrollLayout = (LinearLayout)findViewById(R.id.scroll_layout);
        for(int i = 0; i < MusicApplication.cities.size() ; i++) {
            Cities cities = MusicApplication.cities.get(i);
            View headerView = getLayoutInflater().inflate(R.layout.layout_cities_list, null);
            TextView title = (TextView)headerView.findViewById(R.id.citi_title);
            title.setText(cities.title);
            ListView list = (ListView)headerView.findViewById(R.id.city_list);
            CityAdapter adapter = new CityAdapter(cities.cities);
            list.setAdapter(adapter);
            list.setTag(cities.cities);

            // Must run after setAdapter, because the height is measured from the adapter's rows;
            // the result lets every row fit without scrolling inside the ListView.
            setListViewHeightBasedOnChildren(list);
            list.setOnItemClickListener(this);
            scrollLayout.addView(headerView);
        }
        if( MusicApplication.cities.size() > 0) {
            emptyLayout.setVisibility(View.GONE);
        } else {
            emptyLayout.setVisibility(View.VISIBLE);
        }

    }

    /**
     * Measures each row with measure(0, 0), an UNSPECIFIED spec in both directions, sums the row
     * heights and adds one divider between each pair. For example, 3 rows of 40px with a 2px
     * divider give 120 + 2 × 2 = 124px. A list with no adapter is left unchanged.
     */
    public void setListViewHeightBasedOnChildren(ListView listView) {
        ListAdapter listAdapter = listView.getAdapter();
        if (listAdapter == null) {
            return;
        }

        int totalHeight = 0;
        int len = listAdapter.getCount();
        for (int i = 0; i < len; i++) { // listAdapter.getCount()返回数据项的数目
            View listItem = listAdapter.getView(i, null, listView);

            listItem.measure(0, 0); // 计算子项View 的宽高

            totalHeight += listItem.getMeasuredHeight(); // 统计所有子项的总高度

        }

        ViewGroup.LayoutParams params = listView.getLayoutParams();
        params.height = totalHeight + (listView.getDividerHeight() * (listAdapter.getCount() - 1));
        // listView.getDividerHeight()获取子项间分隔符占用的高度
        // params.height最后得到整个ListView完整显示需要的高度
        listView.setLayoutParams(params);
    }


    /**
     * Adapter over one group's City list. getItem returns null, so the clicked city is taken from
     * the row's holder rather than from the adapter.
     */
    private class CityAdapter extends BaseAdapter{
        private ArrayList<PFCityActivity.City> mList;
        private LayoutInflater mInflater;

        public CityAdapter(ArrayList<PFCityActivity.City> datalist){
            this.mList = datalist;
            this.mInflater = LayoutInflater.from(getApplicationContext());
        }
        @Override
        public int getCount() {
            return this.mList.size();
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
            ListHolder.CityHolder cityHolder ;
            if (convertView!= null && convertView.getTag(0) != null) {
                cityHolder = (ListHolder.CityHolder) convertView.getTag();
            } else {
                convertView = mInflater.inflate(R.layout.list_item_city, null);
                cityHolder = new ListHolder.CityHolder();
                TextView cityName = (TextView) convertView.findViewById(R.id.location_city);
                cityHolder.cityName = cityName;
                convertView.setTag(cityHolder);
            }
            // The holder's city is rebound on every call; onItemClick reads it from the row tag.
            City city = mList.get(position);
            cityHolder.city = city;
            cityHolder.cityName.setText(city.name);
            return convertView;
        }
    }

    /**
     * Parcelable so that it can travel in the result intent and the broadcast. All five fields are
     * strings, including the code and coordinates, which onItemClick parses as numbers.
     */
    public static class City implements Parcelable{
        public String id;
        public String name;
        public String longitude;
        public String latitude;
        public String code;

        @Override
        public int describeContents() {
            return 0;
        }

        /**
         * The write order id, name, longitude, latitude, code must match the read order in
         * City(Parcel), or values land in the wrong fields.
         */
        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(this.id);
            dest.writeString(this.name);
            dest.writeString(this.longitude);
            dest.writeString(this.latitude);
            dest.writeString(this.code);
        }

        public City() {
        }

        protected City(Parcel in) {
            this.id = in.readString();
            this.name = in.readString();
            this.longitude = in.readString();
            this.latitude = in.readString();
            this.code = in.readString();
        }

        public static final Parcelable.Creator<PFCityActivity.City> CREATOR = new Parcelable.Creator<PFCityActivity.City>() {
            @Override
            public City createFromParcel(Parcel source) {
                return new City(source);
            }

            @Override
            public City[] newArray(int size) {
                return new City[size];
            }
        };
    }

    /**
     * One titled group of cities, as Gson parses each element of the cities array; the field names
     * title and cities must match the JSON keys.
     */
    public static class Cities implements Parcelable{
        public String title;
        public ArrayList<PFCityActivity.City> cities;

        @Override
        public int describeContents() {
            return 0;
        }

        /**
         * The title is written before the list, and the list is read back with City.CREATOR, so
         * both sides must keep this order and element type.
         */
        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(this.title);
            dest.writeTypedList(cities);
        }

        public Cities() {
        }

        protected Cities(Parcel in) {
            this.title = in.readString();
            this.cities = in.createTypedArrayList(PFCityActivity.City.CREATOR);
        }

        public static final Parcelable.Creator<PFCityActivity.Cities> CREATOR = new Parcelable.Creator<PFCityActivity.Cities>() {
            @Override
            public Cities createFromParcel(Parcel source) {
                return new Cities(source);
            }

            @Override
            public Cities[] newArray(int size) {
                return new Cities[size];
            }
        };
    }
}
