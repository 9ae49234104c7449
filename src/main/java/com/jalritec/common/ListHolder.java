package com.jalritec.common;

import android.widget.TextView;

import com.jalritec.ychmusic.activity2.PFCityActivity;

/**
 * Row holders of the app's plain lists.
 */
public class ListHolder {

    /** 城市列表的一行 */
    public static class CityHolder {
        public TextView cityName;
        public PFCityActivity.City city;
    }
}
