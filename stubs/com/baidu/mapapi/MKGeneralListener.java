/*
 * Stand-in for the Baidu map SDK's general (init) listener. The app only hands one to
 * BMapManager.init; the stand-in has no network or key check to report, so it has no events.
 */
package com.baidu.mapapi;

public interface MKGeneralListener {
}
