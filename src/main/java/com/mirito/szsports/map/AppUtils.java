/*
 * Static helpers shared across the app. The map geometry treats longitude as x and latitude as y.
 * getSlope feeds getBearing and getSlopeFactor, and it marks a vertical line with
 * Double.MAX_VALUE, which both callers test for. Other helpers format durations, dates, times and
 * distances, parse timestamps to seconds, read Android system properties through getprop (isMiui
 * builds on this), write bitmaps as JPEG files, and fire dial or view intents. showShare builds a
 * ShareSDK dialog and saves the share icon with saveBitmap. After a completed share it requests a
 * share credit through Retrofit.
 */
package com.mirito.szsports.map;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.text.TextUtils;
import android.webkit.WebView;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.onekeyshare.OnekeyShare;
import cn.sharesdk.onekeyshare.ShareContentCustomizeCallback;
import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.tencent.qq.QQ;
import cn.sharesdk.tencent.qzone.QZone;

import com.baidu.mapapi.model.LatLng;
import com.common.core.log.LogUtils;
import com.common.core.ui.ToastUtils;
import com.common.core.util.ImageUtils;
import com.common.core.util.StringUtils;
import com.mirito.szsports.R;
import com.mirito.szsports.network.RetrofitClient;
import com.mirito.szsports.bean.CommonResult;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.sql.Timestamp;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

public class AppUtils {
	private static Map<String, SimpleDateFormat> dateFormats;
	private static DecimalFormat moneyFormat;
	private static Pattern urlPattern;

	/**
	 * Intercept b of latitude = slope * longitude + b through the point. Example: slope 2 and
	 * point (lat 3, lng 1) give 3 - 2 = 1.
	 */
	public static double getLineIntercept(double slope, LatLng point) {
		return point.latitude - point.longitude * slope;
	}
	/**
	 * Equal longitudes give a vertical line, and Double.MAX_VALUE stands for its infinite slope.
	 * getBearing and getSlopeFactor compare against this exact value, so changing it breaks both.
	 */
	public static double getSlope(LatLng start, LatLng end) {
		if (end.longitude == start.longitude) {
			return Double.MAX_VALUE;
		} else {
			return (end.latitude - start.latitude) / (end.longitude - start.longitude);
		}
	}	
	/**
	 * Adding 0.5 before the int cast rounds to the nearest pixel. Example: 3 dp at density 1.5
	 * gives 4.5 + 0.5 = 5.0, so 5 px.
	 */
	public static int dpToPx(Context context, float dp) {
		return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
	}
			
	static {
		dateFormats = new HashMap<String, SimpleDateFormat>();	
		moneyFormat = new DecimalFormat("#,###");
		urlPattern = Pattern.compile("(http|ftp|https):\\/\\/[\\w\\-_]+(\\.[\\w\\-_]+)+([\\w\\-\\.,@?^=%&amp;:/~\\+#]*[\\w\\-\\@?^=%&amp;/~\\+#])?");
	}
	

	/**
	 * Drops the last three digits of the millisecond string, which is integer division by 1000.
	 * Example: 1500123 ms becomes "1500", so 1500 s. Null dates and values of three digits or
	 * fewer give 0.
	 */
	public static int toSeconds(Date date) {
		int seconds = 0;	
		if (date != null) {
			String millisString = String.valueOf(date.getTime());
			int index = millisString.length() - 3;
			if (index > 0) {
				seconds = Integer.valueOf(millisString.substring(0, index));
			}			
		}
		return seconds;
	}
	
	/**
	 * Hours do not wrap at 24. Example: 3725 s gives 01:02:05, and 90000 s gives 25:00:00.
	 */
	public static String formatDuration(int duration) {
		int hour = duration / 3600;
		int min = duration % 3600 / 60;
		int second = duration % 60;
		
		return String.format(Locale.CHINA, "%02d:%02d:%02d", hour, min, second);
	}

	public static String formatDate(int year, int month, int day){
		NumberFormat formatter = NumberFormat.getInstance();
		formatter.setGroupingUsed(false);
		// Minimum and maximum of two digits pad months and days to two places, so 3 becomes "03".
		// The year is appended unpadded.
		formatter.setMaximumIntegerDigits(2);
		formatter.setMinimumIntegerDigits(2);

		StringBuilder sb = new StringBuilder();
		sb.append(year).append("-").append(formatter.format(month)).append("-").append(formatter.format(day));
		return sb.toString();
	}

	/**
	 * Formats epoch milliseconds as a time of day in the device's default time zone. If formatting
	 * throws, the raw number is returned as text.
	 */
	public static String formatTime(long timestamp){
		SimpleDateFormat formatter = new SimpleDateFormat("HH:mm:ss");
		String formatTime = "";
		try{
			formatTime = formatter.format(new Timestamp(timestamp));
		}catch (Exception e){
			e.printStackTrace();
			formatTime = String.valueOf(timestamp);
		}
		return formatTime;
	}
			
	/**
	 * Runs the getprop shell command for the property. It returns null when the command cannot be
	 * run.
	 */
	public static String getSystemProperty(String propertyName) {
		String line = null;
		BufferedReader bufferedReader = null;
		try {
			java.lang.Process process = Runtime.getRuntime().exec("getprop " + propertyName);
			bufferedReader = new BufferedReader(new InputStreamReader(process.getInputStream()), 1024);
			// Only the first line of output is read. A stream with no output yields null.
			line = bufferedReader.readLine();
		} catch (IOException e) {
			return null;
		} finally {
			if (bufferedReader != null) {
				try {
					bufferedReader.close();
				} catch (IOException e) {
					// Ignore
				}
			}
		}

		return line;
	}

	/**
	 * path and imageName are joined with no separator, so path must already end with one;
	 * showShare appends File.separator for this. Missing folders are created. The image is written
	 * as JPEG at quality 100. The method returns the file path, or null for a null bitmap or when
	 * an exception is caught.
	 */
	public static String saveBitmap(String path, String imageName, Bitmap bitmap) {
		String savedPath = null;
		if (bitmap != null) {
			File file = null;
			OutputStream outStream = null;
			try {
				file = new File(path);
				// 如果文件夹不存在，则创建
				if (!file.exists()) {
					file.mkdirs();// 创建文件夹
				}
				String fileNamePath = path + imageName;
				File imageFile = new File(fileNamePath);
				outStream = new FileOutputStream(imageFile);
				if (bitmap != null) {
					bitmap.compress(Bitmap.CompressFormat.JPEG, 100, outStream);
				}
				savedPath = fileNamePath;
			} catch (Exception e) {
				LogUtils.error("Utils", e.getMessage(), e);
			} finally {
				if (outStream != null) {
					try {
						outStream.close();
					} catch (Throwable t) {
					}
				}
			}
		}
		return savedPath;
	}
			
    /**
     * ACTION_DIAL opens the dialer with the number filled in and does not place the call. A null
     * or empty number does nothing.
     */
    public static void callPhone(Context context, String phone) {
        if (StringUtils.isEmpty(phone)) return;
        
		Uri url = Uri.parse("tel:" + phone);
		Intent intent = new Intent(Intent.ACTION_DIAL, url);
		context.startActivity(intent);
    }

	/**
	 * Returns at once when link is empty. type 1 shares link as an image URL. Any other type
	 * shares link as the page and title URL, with the bundled app_share drawable as the image.
	 */
	public static void showShare(final Context context, final String id, final String link,
                                 final String title, final String msg, final int type) {
		if (StringUtils.isEmpty(link)) return;

		OnekeyShare oks = new OnekeyShare();
		oks.disableSSOWhenAuthorize();
		oks.setTitle(title);
		oks.setText(msg);
        if (type == 1) { 
            oks.setImageUrl(link);
            
        } else {
            Bitmap bitmap = ImageUtils.drawableToBitmap(
                    context.getResources().getDrawable(R.drawable.app_share));
            // The icon is written to the external cache as "app_icon", and the returned path (null
            // if the write failed) goes to setImagePath.
            String imagePath = saveBitmap(
                    context.getExternalCacheDir().getAbsolutePath() + File.separator, "app_icon", bitmap);
            
            oks.setImagePath(imagePath);
            oks.setUrl(link);
            oks.setTitleUrl(link);            
        }
		// Only onComplete acts. Errors and cancellations are silent.
		oks.setCallback(new PlatformActionListener() {

			@Override
			public void onError(Platform platform, int action, Throwable t) {
			}

			@Override
			public void onComplete(Platform platform, int action,
					HashMap<String, Object> result) {
				// The share credit is requested only when an id was given. A failed request
				// (onFailure) is ignored.
				if (!TextUtils.isEmpty(id)) {
					RetrofitClient
							.getService()
							.shareCredit(id)
							.enqueue(new Callback<CommonResult<Void>>() {
								@Override
								public void onResponse(
										Call<CommonResult<Void>> call,
										Response<CommonResult<Void>> response) {

									// The HTTP status is checked first, then the app-level result
									// in the body. Only a body that reports success shows its
									// message as a toast. Other outcomes are only logged.
									if (response.isSuccessful()) {
										CommonResult<Void> body = response.body();
										if (body.isSuccessful()) {
											ToastUtils.show(body.getMessage());
										} else {
											LogUtils.error("Utils",
													body.getErrorMessage());
										}
									} else {
										LogUtils.error(
												"Utils",
												context.getString(R.string.msg_network_error));
									}
								}

								@Override
								public void onFailure(Call<CommonResult<Void>> call,
										Throwable t) {
								}
							});
				}
			}

			@Override
			public void onCancel(Platform platform, int action) {
			}
		});
        // Adjusts the parameters per platform after the user picks one. Weibo gets the title as
        // its text. QQ and QZone get title, title URL, text and image URL filled in again, but
        // only for type 1.
        oks.setShareContentCustomizeCallback(new ShareContentCustomizeCallback() {			
			@Override
			public void onShare(Platform platform, Platform.ShareParams paramsToShare) {
                if (SinaWeibo.NAME.equals(platform.getName())) {	
					paramsToShare.setText(title);					
	            }
	        	if(QQ.NAME.equals(platform.getName())) {
	        		if (type == 1) {
		        		paramsToShare.setTitle(title);
		        		paramsToShare.setTitleUrl(link);
						paramsToShare.setText(msg);        	
						paramsToShare.setImageUrl(link);
					}
				}
				if(QZone.NAME.equals(platform.getName())) { 
					if (type == 1) {
						paramsToShare.setTitle(title);
						paramsToShare.setTitleUrl(link);
						paramsToShare.setText(msg);             
						paramsToShare.setImageUrl(link);
					}
	            }
			}
		});
		// 启动分享GUI
		oks.show(context);
	}
	
	public static void hideWebViewBackLink(WebView webView) {
		if (webView != null) {
		    String call = "javascript:"
			    	+ "$(\"[href='javascript:history.go(-1);']\")."
			    	+ "attr('href', 'szsports://web_view/back');";
			webView.loadUrl(call);
		}
	}
	
	/**
	 * True when the MIUI version property is non-empty. A null from getSystemProperty counts as
	 * false.
	 */
	public static boolean isMiui() {
		String miuiProperty = AppUtils.getSystemProperty("ro.miui.ui.version.name");
		return !TextUtils.isEmpty(miuiProperty);
	}

	/**
	 * Absolute tolerance of 0.01. Example: 0.009 counts as zero, 0.01 does not.
	 */
	public static boolean isZero(double value) {
		return Math.abs(value - 0.0000) < 0.01;
	}

	public static boolean bothZero(double a, double b) {
		return isZero(a) && isZero(b);
	}

	/**
	 * 根据斜率计算偏移量，斜率为无穷大时返回 0.0001
	 */
	public static double getSlopeFactor(double slope) {
		if (slope == Double.MAX_VALUE) {
			return 0.0001;
			
		} else {
			// Equals 0.0001 times the absolute sine of the line's angle. Example: slope 1 gives
			// 0.0001 / sqrt(2), about 0.0000707. Slope 0 gives 0.
			return Math.abs(0.0001 * slope / Math.sqrt(1.0 + slope * slope));
		}
	}
	
	/**
	 * Angle in degrees, increasing counterclockwise from north (0). East is -90, west is 90 and
	 * south is 180.
	 */
	public static double getBearing(LatLng start, LatLng end) {
		double slope = getSlope(start, end);
			
		if (slope == Double.MAX_VALUE) {
			// Identical start and end points land here and return 180.
			return end.latitude > start.latitude ? 0f : 180f;
			
		} else {					
			double bearing = Math.atan(slope) / Math.PI * 180.0;

			int offset = 0;
			// Adds 180 when the latitude change and the slope have opposite signs, covering
			// directions that atan alone cannot tell apart. When latitudes are equal the product
			// is 0, so the longitude tells west (90) from east (-90).
			if ((end.latitude - start.latitude) * slope < 0
					|| (slope == 0 && end.longitude < start.longitude)) {
				offset = 180;
			}
			
			// Worked examples: northeast with slope 1 and rising latitude gives 0 + 45 - 90 = -45.
			// Southwest with slope 1 and falling latitude gives 180 + 45 - 90 = 135. Southeast
			// with slope -1 gives -45 - 90 = -135.
			return offset + bearing - 90;
		}
	}

	/**
	 * Parses "yyyy-MM-dd HH:mm:ss" in the default time zone and returns 0 when the text does not
	 * match.
	 */
	public static long parseTimestamp(String datetime) {
		SimpleDateFormat formatter = new SimpleDateFormat(
				"yyyy-MM-dd HH:mm:ss", Locale.CHINA);
		Date date = null;
		try {
			date = formatter.parse(datetime);
		} catch (ParseException e) {
			e.printStackTrace();
			return 0;
		}
		// Integer division turns milliseconds into whole seconds.
		return date.getTime() / 1000;
	}

	public static void dialPhone(Context context, String phone) {
		callPhone(context, phone);
	}
	/**
	 * The URL is parsed as given. Whatever app handles ACTION_VIEW for it is started from the
	 * caller's context.
	 */
	public static void openUrl(Context context, String url){
		Intent intent = new Intent();
		intent.setAction(Intent.ACTION_VIEW);
		Uri content_url = Uri.parse(url);
		intent.setData(content_url);
		context.startActivity(intent);
	}
	
	/**
	 * Returns {number, unit, number+unit}. Below 1000 the meters are truncated to an int, so 999.9
	 * becomes "999".
	 */
	public static String[] formatDistance(double distance) {
		String[] result = new String[3];
		if (distance < 1000) {
			result[0] = String.valueOf((int)distance);
			result[1] = "m";			
		} else {
			// At 1000 or more, the distance is floored to 10 m, then shown in km with two decimals
			// in the default locale. Example: 1234.5 becomes 1230, so "1.23" and "1.23km".
			distance = Math.floor(distance / 10) * 10;
			result[0] = String.format("%.2f", distance / 1000);
			result[1] = "km";
		}
		result[2] = result[0] + result[1];
		return result;
	}
}
