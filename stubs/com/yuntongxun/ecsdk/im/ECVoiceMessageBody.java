/* Stand-in for the yuntongxun ECSDK (IM/VoIP cloud SDK, not served): only the members the app calls.
   A voice message: an AMR file, recorded by ECChatManager.startVoiceRecording or picked by the user. */
package com.yuntongxun.ecsdk.im;

import java.io.File;

public class ECVoiceMessageBody extends ECFileMessageBody {

    public ECVoiceMessageBody(String localPath) {
        setLocalUrl(localPath);
    }

    /** The file a recording goes to (or was made in); length is its size in bytes, 0 if not known yet. */
    public ECVoiceMessageBody(File file, int length) {
        setLocalUrl(file.getAbsolutePath());
        setLength(length);
    }
}
