/* Stand-in for the yuntongxun ECSDK (IM/VoIP cloud SDK, not served): only the members the app calls.
   VoIP call signalling through the relay of the stand-in backend. The caller's makeCall rings the callee,
   whose SDK sends the PendingIntent set with ECDevice.setPendingIntent with the call's extras
   ("com.ccp.phone.caller", "com.ccp.phone.callId", "com.ccp.phone.call_type",
   "com.ccp.phone.remote" = {"nickname=<caller's nickname>"}) and tells the caller it is alerting; accept,
   release and reject travel back the same way and reach both sides' OnVoIPListener.onCallEvents on the
   main thread. Audio of a call is the device's: a call here carries no media. */
package com.yuntongxun.ecsdk;

import android.app.PendingIntent;
import android.content.Intent;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.UUID;

public class ECVoIPCallManager {

    private static final String TAG = "ECSDK";

    public enum CallType {
        VOICE
    }

    public enum ECCallState {
        ECCALL_PROCEEDING, ECCALL_ALERTING, ECCALL_ANSWERED, ECCALL_FAILED, ECCALL_RELEASED
    }

    /** A call event: which call, its new state and, for a failed call, why (an SDK error code). */
    public static class VoIPCall {
        public String callId;
        public ECCallState callState;
        public int reason;
    }

    public interface OnVoIPListener {
        void onCallEvents(VoIPCall voipCall);

        void onSwitchCallMediaTypeRequest(String callId, CallType callType);

        void onSwitchCallMediaTypeResponse(String callId, CallType callType);

        void onVideoRatioChanged(VideoRatio videoRatio);

        void onDtmfReceived(String callId, char dtmf);
    }

    private OnVoIPListener listener;

    ECVoIPCallManager() {
    }

    public void setOnVoIPCallListener(OnVoIPListener listener) {
        this.listener = listener;
    }

    /** Calls an IM account; answers the call's id (null when not logged in). */
    public String makeCall(CallType type, String to) {
        final String mySession = ECDevice.session;
        if (mySession == null || to == null || to.isEmpty()) {
            return null;
        }
        final String callId = UUID.randomUUID().toString().replace("-", "");
        final JSONObject body = new JSONObject();
        try {
            body.put("callId", callId);
            body.put("to", to);
            body.put("callType", (type == null ? CallType.VOICE : type).name());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        final int gen = ECDevice.generation();
        ECDevice.worker.execute(new Runnable() {
            @Override
            public void run() {
                ECError result = request("/im/call", mySession, body);
                if (result.errorCode == Relay.OK) {
                    event(gen, callId, ECCallState.ECCALL_PROCEEDING, 0);
                } else {
                    event(gen, callId, ECCallState.ECCALL_FAILED, result.errorCode);
                }
            }
        });
        return callId;
    }

    /** Answers an incoming call; both sides hear ECCALL_ANSWERED. */
    public void acceptCall(final String callId) {
        final int gen = ECDevice.generation();
        sendSignal(callId, "answer", 0, new Runnable() {
            @Override
            public void run() {
                // the relay refused: the call is over (the caller hung up meanwhile)
                event(gen, callId, ECCallState.ECCALL_RELEASED, 0);
            }
        }, new Runnable() {
            @Override
            public void run() {
                event(gen, callId, ECCallState.ECCALL_ANSWERED, 0);
            }
        });
    }

    /** Hangs up (or cancels an unanswered outgoing call); both sides hear ECCALL_RELEASED. */
    public void releaseCall(final String callId) {
        final int gen = ECDevice.generation();
        Runnable released = new Runnable() {
            @Override
            public void run() {
                event(gen, callId, ECCallState.ECCALL_RELEASED, 0);
            }
        };
        sendSignal(callId, "release", 0, released, released);
    }

    /** Declines an incoming call; the caller hears ECCALL_FAILED, this side nothing more. */
    public void rejectCall(String callId, int reason) {
        sendSignal(callId, "reject", reason, null, null);
    }

    // ---- the stand-in's own ----

    private void sendSignal(String callId, String event, int reason, final Runnable failed, final Runnable done) {
        final String mySession = ECDevice.session;
        if (callId == null || mySession == null) {
            if (failed != null) {
                failed.run();
            }
            return;
        }
        final JSONObject body = new JSONObject();
        try {
            body.put("callId", callId);
            body.put("event", event);
            body.put("reason", reason);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        ECDevice.worker.execute(new Runnable() {
            @Override
            public void run() {
                ECError result = request("/im/call/signal", mySession, body);
                Runnable next = result.errorCode == Relay.OK ? done : failed;
                if (next != null) {
                    next.run();
                }
            }
        });
    }

    private static ECError request(String path, String mySession, JSONObject body) {
        try {
            return Relay.errorOf(Relay.call("POST", path, mySession, body));
        } catch (IOException e) {
            return new ECError(Relay.NETWORK_ERROR, "网络连接失败");
        }
    }

    /** Tells the app's listener of a call event, on the main thread. */
    private void event(final int gen, final String callId, final ECCallState state, final int reason) {
        ECDevice.post(new Runnable() {
            @Override
            public void run() {
                OnVoIPListener l = listener;
                if (ECDevice.current(gen) && l != null) {
                    VoIPCall call = new VoIPCall();
                    call.callId = callId;
                    call.callState = state;
                    call.reason = reason;
                    l.onCallEvents(call);
                }
            }
        });
    }

    /** A call signal the relay delivered (main thread). */
    void signal(JSONObject item) {
        String callId = item.optString("callId");
        String event = item.optString("event");
        int gen = ECDevice.generation();
        if ("incoming".equals(event)) {
            ring(item);
        } else if ("alerting".equals(event)) {
            event(gen, callId, ECCallState.ECCALL_ALERTING, 0);
        } else if ("answered".equals(event)) {
            event(gen, callId, ECCallState.ECCALL_ANSWERED, 0);
        } else if ("failed".equals(event)) {
            event(gen, callId, ECCallState.ECCALL_FAILED, item.optInt("reason"));
        } else if ("released".equals(event)) {
            event(gen, callId, ECCallState.ECCALL_RELEASED, 0);
        }
    }

    /** An incoming call: the app's call screen is opened through its PendingIntent, the caller hears alerting. */
    private void ring(JSONObject item) {
        String callId = item.optString("callId");
        String from = item.optString("from");
        PendingIntent intent = ECDevice.pendingIntent();
        if (intent == null) {
            // nowhere to ring: the call is declined
            Log.w(TAG, "incoming call " + callId + " from " + from + ": no PendingIntent set, declined");
            rejectCall(callId, 3);
            return;
        }
        CallType type;
        try {
            type = CallType.valueOf(item.optString("callType", CallType.VOICE.name()));
        } catch (IllegalArgumentException e) {
            type = CallType.VOICE;
        }
        Intent extras = new Intent();
        extras.putExtra("com.ccp.phone.caller", from);
        extras.putExtra("com.ccp.phone.callId", callId);
        extras.putExtra("com.ccp.phone.call_type", type);
        extras.putExtra("com.ccp.phone.remote", new String[]{"nickname=" + item.optString("nickname", from)});
        try {
            intent.send(ECDevice.context, 0, extras);
        } catch (PendingIntent.CanceledException e) {
            Log.w(TAG, "incoming call " + callId + ": the PendingIntent was cancelled, declined");
            rejectCall(callId, 3);
            return;
        }
        sendSignal(callId, "alerting", 0, null, null);
    }
}
