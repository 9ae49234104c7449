/* Stand-in for the yuntongxun ECSDK (IM/VoIP cloud SDK, not served): only the members the app calls.
   A group system notice (member joined, left, group dismissed); the app's listener takes it and reads nothing. */
package com.yuntongxun.ecsdk.im.group;

public class ECGroupNoticeMessage {
}
