/*
 * Shows a three-step tip overlay, with the root view pushed down by a top padding the caller
 * passes through createIntent. showTip_2, showTip_3 and finishTips take a View so they can serve
 * as click handlers. Each step hides the tip before it and reveals the next, and finishTips closes
 * the screen.
 */
package com.jalritec.ychmusic.activity2.director;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;

import com.jalritec.ychmusic.R;

public class MainTipsActivity extends Activity {

    private View tipsView1,tipsView2,tipsView3;

    /**
     * Default top padding in pixels, used when the intent has no "padingTop" extra; setPadding
     * takes pixels, not dp.
     */
    private int padingTop = 300;

    public static Intent createIntent(Context context,int howMuchPadingTop){
        Intent intent = new Intent(context,MainTipsActivity.class);
        intent.putExtra("padingTop",howMuchPadingTop);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        View contentView = LayoutInflater.from(this).inflate(R.layout.activity_main_tips,null);
        setContentView(contentView);

        // createIntent(context, 120) makes the root start 120 pixels below the top, and a plain
        // intent keeps 300.
        padingTop = getIntent().getIntExtra("padingTop",padingTop);
        contentView.setPadding(0,padingTop,0,0);

        initViews();
        initEvents();
    }

    protected void initViews(){
        tipsView1 = findViewById(R.id.tips1);
        tipsView2 = findViewById(R.id.tips2);
        tipsView3 = findViewById(R.id.tips3);
    }

    protected void initEvents(){

    }

    public void showTip_2(View button){
        tipsView1.setVisibility(View.GONE);
        tipsView2.setVisibility(View.VISIBLE);
    }

    /**
     * Each step hides only its own predecessor, so calling showTip_3 before showTip_2 leaves tips1
     * visible together with tips3.
     */
    public void showTip_3(View button){
        tipsView2.setVisibility(View.GONE);
        tipsView3.setVisibility(View.VISIBLE);
    }


    public void finishTips(View button){
        finish();
    }
}
