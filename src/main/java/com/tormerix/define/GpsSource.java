package com.tormerix.define;

/** One location report of the location service, as it sent it (text). */
public class GpsSource {
    private String latitude, lontitude, time, radius, msg;

    public String getLatitude() { return latitude; }
    public void setLatitude(String latitude) { this.latitude = latitude; }
    public String getLontitude() { return lontitude; }
    public void setLontitude(String lontitude) { this.lontitude = lontitude; }
    public void setTime(String time) { this.time = time; }
    public void setRadius(String radius) { this.radius = radius; }
    public void setMsg(String msg) { this.msg = msg; }
}
