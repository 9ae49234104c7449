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

public class PipaFragment extends Fragment implements View.OnClickListener{
    private MyCallbacks mCallback;
    private int lastSelectedXian;
    private ImageButton[] pipaXians;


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
        View v = inflater.inflate(R.layout.fragment_pipa, container, false);
        lastSelectedXian = 0;
        int[] pipaXianIds = new int[]{R.id.pipaXian_1,R.id.pipaXian_2,R.id.pipaXian_3,R.id.pipaXian_4};
        pipaXians = new ImageButton[pipaXianIds.length];
        for (int i = 0; i < pipaXianIds.length; i++) {
            pipaXians[i] = (ImageButton) v.findViewById(pipaXianIds[i]);
            pipaXians[i].setOnClickListener(this);
        }
        return v;
    }

    @Override
    public void onClick(View v) {
        // The matched position in pipaXianIds is the number passed to onXianClick.
        for (int i = 0; i < pipaXians.length; i++) {
            if (pipaXians[i].getId() == v.getId()) {
                // For example, with 0 selected, tapping button 2 resets 0, highlights 2 and stores
                // 2. Tapping 2 again only reports it.
                if (i != lastSelectedXian) {
                    // A value of -1 would mean no button is recorded as selected, and in that case
                    // no image is reset.
                    if(lastSelectedXian!=-1) {
                        pipaXians[lastSelectedXian].setImageResource(R.drawable.shuxian_normal);
                    }
                    pipaXians[i].setImageResource(R.drawable.shuxian_selected);
                    lastSelectedXian = i;
                }
                mCallback.onXianClick(i);
                break;
            }
        }
    }
}
