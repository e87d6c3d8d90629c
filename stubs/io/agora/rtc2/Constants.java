// Stand-in for the Agora RTC SDK (media server and devices): the client roles of a live-broadcasting channel.
package io.agora.rtc2;

public class Constants {
    public static final int CLIENT_ROLE_BROADCASTER = 1;
    public static final int CLIENT_ROLE_AUDIENCE = 2;
}
