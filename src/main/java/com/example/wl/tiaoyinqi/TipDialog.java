package com.example.wl.tiaoyinqi;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * 首次使用提示（安静环境、麦克风权限）。Its close button asks the host to dismiss it through
 * onButtonOffClick(1).
 */
public class TipDialog extends DialogFragment {
    private MyCallbacks mCallbacks;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host activity must implement MyCallbacks.
        mCallbacks = (MyCallbacks) activity;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mCallbacks = null;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_TITLE, 0);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.dialog_tip, container, false);
        v.findViewById(R.id.tip_btn_off).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Any value other than 0 tells the host this is the tip dialog.
                if (mCallbacks != null) {
                    mCallbacks.onButtonOffClick(1);
                }
            }
        });
        return v;
    }
}
