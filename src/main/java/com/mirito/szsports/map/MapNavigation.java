/*
 * Builds an intent URI that asks the Baidu Maps app for driving directions between two named
 * coordinates. It also checks whether that app appears installed by testing for its data
 * directory.
 */
package com.mirito.szsports.map;

import java.io.File;

public class MapNavigation {
	
	public static String buildDirectionUri(String startlat, String startlon, String startName, String endlat, String endlon, String endName, String cityName, String src) {
		// Positional placeholders %1$s to %8$s take the arguments in the order they are passed.
		return String.format("intent://map/direction?origin=latlng:%1$s,%2$s|name:%3$s&destination=latlng:%4$s,%5$s|name:%6$s&mode=driving&region=%7$s&src=%8$s#Intent;scheme=bdapp;package=com.baidu.BaiduMap;end",
				startlat, startlon, startName, endlat, endlon, endName, cityName, src
				);
	}
	
	public static boolean isBaiduMapInstalled() {
		return isPackageInstalled("com.baidu.BaiduMap");
	}
	
	private static boolean isPackageInstalled(String packagename) {
		File file = new File("/data/data/" + packagename);
		return file.exists();
	}
}
