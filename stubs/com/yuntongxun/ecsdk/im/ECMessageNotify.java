/* Stand-in for the yuntongxun ECSDK (IM/VoIP cloud SDK, not served): only the members the app calls.
   A notice about a message already sent (read, withdrawn); the app's listener takes it and reads nothing. */
package com.yuntongxun.ecsdk.im;

public class ECMessageNotify {
}
