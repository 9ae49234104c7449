/* Stand-in for the Yixia (Miaopai) video recorder SDK and its demo UI (com.yixia.camera): not served by
   Maven Central. Only the members the app calls; written from the app's calls. No camera recording
   here; playback uses android.widget.VideoView. */
package com.yixia.camera.demo.ui;

import android.app.Activity;

/** The demo's base screen. */
public class BaseActivity extends Activity {
}
