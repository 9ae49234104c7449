/* Stand-in for the yuntongxun ECSDK (IM/VoIP cloud SDK, not served): only the members the app calls.
   Group administration; the app only fetches it (its groups are kept by its own server), so it has no
   members. Group messages go through ECChatManager.sendMessage with the group's id as recipient. */
package com.yuntongxun.ecsdk;

public class ECGroupManager {

    ECGroupManager() {
    }
}
