package org.webrtc;

/** Plain stand-in of the WebRTC media engine's statistics report (the app only hands them on). */
public class StatsReport {
}
