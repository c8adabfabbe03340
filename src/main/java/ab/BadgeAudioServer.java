/*
 * Keeps one BadgeAudioServer created by construct, which stops with a quick failure if init
 * rejects the IP, and passes prompt-played notifications on to the badge for that channel.
 */
package ab;

import server.AudioServer;

public class BadgeAudioServer extends AudioServer {
 static BadgeAudioServer bas;
 public static BadgeAudioServer get() { return bas; }
 static void construct(String sIP) { construct(sIP, "vrtp"); }
 static void construct(String sIP, String sAudioFormat) {
     bas = new BadgeAudioServer();
     boolean b = bas.init( sIP, sAudioFormat);
     if( ! b ) Debug.failQuick("BadgeAudioServer.construct fails with IP "+ sIP +". Verify IP exists.");
 }

 BadgeAudioServer() {}

 public void promptPlayed(int iChannel) {
  Ab.getBadge(iChannel).promptPlayedCallBack();
 }
}
