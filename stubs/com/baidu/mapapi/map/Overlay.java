/*
 * Stand-in for the Baidu map SDK's overlay base type: what MapView.getOverlays() holds.
 * The stand-in map draws no overlays.
 */
package com.baidu.mapapi.map;

public abstract class Overlay {
}
