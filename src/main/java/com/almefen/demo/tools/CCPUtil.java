package com.almefen.demo.tools;

import com.yuntongxun.ecsdk.ECDevice;

public class CCPUtil {

    /**
     * 退出云通讯: the IM/VoIP SDK is shut down; the next login initialises it again.
     */
    public static void exitCCPDemo() {
        ECDevice.unInitial();
    }
}
