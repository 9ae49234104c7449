/*
 * A small drop-down tools menu. initViews fills a list from the tools string array through
 * ToolsAdapter. The popup handles item clicks itself: the first entry launches the QR scanner and
 * the second launches MainActivity, and then the popup closes.
 */
package com.jalritec.popupwindow;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.example.wl.tiaoyinqi.MainActivity;
import com.jalritec.ychmusic.BasePopupWindow;
import com.jalritec.ychmusic.R;
import com.jalritec.ychmusic.activity2.QRScanActrivity;
import com.jalritec.ychmusic.adapter.ToolsAdapter;

import java.util.Arrays;
import java.util.List;

public class ToolsPopupWindow extends BasePopupWindow implements AdapterView.OnItemClickListener {

    private ListView listView;

    private ToolsAdapter adapter;

    public ToolsPopupWindow(Context context) {
        super(LayoutInflater.from(context).inflate(R.layout.layout_tools_popup, null),
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);


    }

    @Override
    public void initViews() {
       listView=(ListView) findViewById(R.id.tool_listview);
        // The order of entries in the string array must match the positions handled in
        // onItemClick.
        List<String> list= Arrays.asList(getContentView().getContext().getResources().getStringArray(R.array.tools_item_string));
        adapter=new ToolsAdapter(getContentView().getContext(),list);
        listView.setAdapter(adapter);

    }

    @Override
    public void initEvents() {
        listView.setOnItemClickListener(this);
    }

    @Override
    public void init() {

    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Positions other than 0 and 1 launch nothing, but every click still dismisses the popup.
        switch (position){
            case 0:
                // Uses the context of the inflated content view, which is the context passed to
                // the constructor.
                getContentView().getContext().startActivity(new Intent(getContentView().getContext(), QRScanActrivity.class));
                break;
            case 1:
                getContentView().getContext().startActivity(new Intent(getContentView().getContext(), MainActivity.class));
                break;
        }
        dismiss();
    }
}
