/*
 * Shows four string buttons, moves the selected image onto whichever is tapped, and reports the
 * tapped string's index to the host. The host context must implement MyCallbacks, and the
 * reference is cleared on detach. onCreateView resets the selection to index 0, so the layout's
 * first button is treated as the selected one.
 */
package com.example.wl.tiaoyinqi.yueqifragments;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import com.example.wl.tiaoyinqi.MyCallbacks;
import com.example.wl.tiaoyinqi.R;

public class YoukeliliFragment extends Fragment implements View.OnClickListener{
    private MyCallbacks mCallback;
    private int lastSelectedXian;
    private ImageButton[] youkeliliXians;


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mCallback = (MyCallbacks) context;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mCallback = null;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_youkelili, container, false);
        lastSelectedXian = 0;
        int[] guitarXianIds = new int[]{R.id.youkeliliXian_1,R.id.youkeliliXian_2,R.id.youkeliliXian_3,R.id.youkeliliXian_4};
        youkeliliXians = new ImageButton[guitarXianIds.length];
        for (int i = 0; i < guitarXianIds.length; i++) {
            youkeliliXians[i] = (ImageButton) v.findViewById(guitarXianIds[i]);
            youkeliliXians[i].setOnClickListener(this);
        }
        return v;
    }

    @Override
    public void onClick(View v) {
        // The matched position in the id array is the number passed to onXianClick.
        for (int i = 0; i < youkeliliXians.length; i++) {
            if (youkeliliXians[i].getId() == v.getId()) {
                // For example, with 0 selected, tapping button 1 resets 0, highlights 1 and stores
                // 1. Tapping 1 again changes no image but still reports it.
                if (i != lastSelectedXian) {
                    youkeliliXians[lastSelectedXian].setImageResource(R.drawable.shuxian_normal);
                    youkeliliXians[i].setImageResource(R.drawable.shuxian_selected);
                    lastSelectedXian = i;
                }
                mCallback.onXianClick(i);
                break;
            }
        }
    }
}
