/*
 * Shows six string buttons, moves the selected image onto whichever is tapped, and reports the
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

public class GuitarFragment extends Fragment implements View.OnClickListener {
    private MyCallbacks mCallback;
    private int lastSelectedXian;
    private ImageButton[] guitarXians;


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
        View v = inflater.inflate(R.layout.fragment_guitar, container, false);
        lastSelectedXian = 0;
        int[] guitarXianIds = new int[]{R.id.guitarxian_1, R.id.guitarxian_2, R.id.guitarxian_3, R.id.guitarxian_4, R.id.guitarxian_5, R.id.guitarxian_6};
        guitarXians = new ImageButton[guitarXianIds.length];
        for (int i = 0; i < guitarXianIds.length; i++) {
            guitarXians[i] = (ImageButton) v.findViewById(guitarXianIds[i]);
            guitarXians[i].setOnClickListener(this);
        }
        return v;
    }

    @Override
    public void onClick(View v) {
        // The index is found by matching ids, so each button's position in guitarXianIds is the
        // number reported.
        for (int i = 0; i < guitarXians.length; i++) {
            if (guitarXians[i].getId() == v.getId()) {
                // For example, with 0 selected, tapping button 3 resets 0's image, highlights 3
                // and stores 3. Tapping 3 again changes no image but still reports it.
                if (i != lastSelectedXian) {
                    guitarXians[lastSelectedXian].setImageResource(R.drawable.shuxian_normal);
                    guitarXians[i].setImageResource(R.drawable.shuxian_selected);
                    lastSelectedXian = i;
                }
                mCallback.onXianClick(i);
                break;
            }
        }
    }
}
