// Stand-in for the Agora RTC SDK (see RtcEngine): the events of the engine, given on the main looper.
package io.agora.rtc2;

public abstract class IRtcEngineEventHandler {

    public void onJoinChannelSuccess(String channel, int uid, int elapsed) {
    }
}
