package com.example.wl.tiaoyinqi;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * 调音器使用说明。Shown on first launch and from the help button; its close button asks the host
 * to dismiss it through onButtonOffClick(0).
 */
public class ShuomingDialog extends DialogFragment {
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
        View v = inflater.inflate(R.layout.dialog_shuoming, container, false);
        v.findViewById(R.id.shuoming_btn_off).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 0 tells the host this is the help dialog.
                if (mCallbacks != null) {
                    mCallbacks.onButtonOffClick(0);
                }
            }
        });
        return v;
    }
}
