/* Stand-in for the yuntongxun ECSDK (IM/VoIP cloud SDK, not served): only the members the app calls.
   Customer-service desk; the app only fetches it, so it has no members. */
package com.yuntongxun.ecsdk;

public class ECDeskManager {

    ECDeskManager() {
    }
}
