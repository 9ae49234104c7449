/*
 * Shows an untitled dialog of eight instrument buttons on a transparent window and passes
 * whichever button is tapped to the host activity's onYueqiSelect. The host is cast to MyCallbacks
 * on attach, so it must implement that interface, and the reference is dropped on detach.
 */
package com.example.wl.tiaoyinqi;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

public class SelectDialog extends DialogFragment {
    private MyCallbacks mCallbacks;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mCallbacks = (MyCallbacks)activity;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mCallbacks=null;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The style has to be set here, before the dialog is built.
        setStyle(STYLE_NO_TITLE,android.R.style.Theme_Black_NoTitleBar);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v=inflater.inflate(R.layout.dialog_select,container,false);
        // Colour 0 is fully transparent, so only the layout's own drawing shows.
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(0));
        //设置点击监听器
        int[] imageButtonIds=new int[]{R.id.btn_guitar,R.id.btn_shouboqin,R.id.btn_lyre7,R.id.btn_lyre15,R.id.btn_guzheng,R.id.btn_guqin,R.id.btn_pipa,R.id.btn_youkelili};
        ImageButton imageButton;
       for(int imageButtonId:imageButtonIds){
           imageButton=(ImageButton) v.findViewById(imageButtonId);
           // All the buttons share one handler, and the callback tells them apart by the clicked
           // view.
           imageButton.setOnClickListener(new View.OnClickListener() {
               @Override
               public void onClick(View v) {
                   mCallbacks.onYueqiSelect(v);
               }
           });
       }

        return v;
    }
}
