/*
 * Landing menu of the recording section: each button opens a different screen. The six views are
 * found in initViews and given their click handlers in initEvents, so initViews must run first.
 * The fragment keeps no other state.
 */
package com.jalritec.ychmusic.activity2.record;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.example.wl.tiaoyinqi.MainActivity;
import com.jalritec.api.AccountInfoManager;
import com.jalritec.config.AppConstants;
import com.jalritec.ychmusic.BaseFragment;
import com.jalritec.ychmusic.R;
import com.jalritec.ychmusic.activity.PFDiscoveryFragment;
import com.jalritec.ychmusic.activity.PFRecordStaveActivity;
import com.jalritec.ychmusic.activity.WebViewActivity;
import com.jalritec.ychmusic.activity3.soupu.SoupuActivity;
import com.yixia.camera.demo.ui.record.MediaRecorderActivity;

/**
 * A simple {@link Fragment} subclass.
 * Use the {@link PFRecordGuideFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class PFRecordGuideFragment extends BaseFragment {
    /**
     * These are assigned in initViews and dereferenced in initEvents; a missing id in the layout
     * would leave one null and make initEvents throw.
     */
    private View btn_discovery;
    private View btn_record;
    private View btn_works;
    private View btn_turner;
    private View btn_video;
    private View btn_soupu;

    /**
     * Use this factory method to create a new instance of
     * this fragment. The parameters are not used.
     *
     * @return A new instance of fragment PFRecordGuideFragment.
     */
    public static PFRecordGuideFragment newInstance(String param1, String param2) {
        // Both parameters are ignored and the arguments bundle stays empty.
        PFRecordGuideFragment fragment = new PFRecordGuideFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    public PFRecordGuideFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_pfrecord_guide, container, false);
    }

    @Override
    protected void initViews() {
        // The soupu button is looked up from the btn2qupu id.
        btn_discovery = findViewById(R.id.btn2discovery);
        btn_record = findViewById(R.id.btn2record);
        btn_works = findViewById(R.id.btn2works);
        btn_turner = findViewById(R.id.btn2turner);
        btn_video = findViewById(R.id.btn2video);
        btn_soupu = findViewById(R.id.btn2qupu);
    }

    @Override
    protected void initEvents() {
        btn_record.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), PFRecordStaveActivity.class);
                // FLAG_ACTIVITY_NO_HISTORY keeps the recording screen out of the back stack once
                // the user leaves it.
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                startActivity(intent);
            }
        });
        btn_discovery.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(getActivity(), PFDiscoveryFragment.class));
            }
        });
        btn_works.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the works list for the signed-in user, passing that user's id and
                // nickname.
                startActivity(PFWorksActivity.createActivity(getActivity(), AccountInfoManager.sharedManager().loginUserId(), AccountInfoManager.sharedManager().loginUserNickname()));
            }
        });
        btn_soupu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The web page is opened with its menu turned off, and the address is the
                // configured music web server followed by the "/Pu/search" path.
                WebViewActivity.PFWebOption option = new WebViewActivity.PFWebOption();
                option.setMenuAble(false);
                String appWebPage = String.format("%s%s", AppConstants.PLATFORM_MUSIC_WEB_SERVER, "/Pu/search");

                startActivity(SoupuActivity.createActivity(getActivity(), appWebPage, option));

            }
        });
        btn_turner.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Uses the startActivity overload that takes a class, which comes through
                // BaseFragment rather than the standard Fragment API.
                startActivity(MainActivity.class);
            }
        });
        btn_video.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(MediaRecorderActivity.class);
            }
        });
    }

    @Override
    protected void init() {

    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity and potentially other fragments contained in that
     * activity.
     */
    public interface OnFragmentInteractionListener {
        /**
         * Declared for host activities, but this fragment never reads or calls a listener.
         */
        void onFragmentInteraction(Uri uri);
    }

}
