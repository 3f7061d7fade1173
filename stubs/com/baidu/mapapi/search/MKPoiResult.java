/*
 * Stand-in for the Baidu search SDK's MKPoiResult. The app only names it as a listener parameter
 * type; the stand-in search never produces one.
 */
package com.baidu.mapapi.search;

public class MKPoiResult {
}
