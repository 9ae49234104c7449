/* Stand-in for the yuntongxun ECSDK (IM/VoIP cloud SDK, not served): only the members the app calls.
   The content of a message; the kinds are in com.yuntongxun.ecsdk.im. */
package com.yuntongxun.ecsdk;

public abstract class ECMessageBody {
}
