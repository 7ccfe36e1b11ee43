/*
 * Checks whether the default home-screen app already holds a shortcut with a given title.
 * getLauncherAuthority resolves the home activity and scans that package's content providers for
 * the launcher settings permissions. getFavoritesUri turns the authority it finds into a favorites
 * content URI, and hasShortcut queries that URI by title.
 */
package com.baidu.newtaxicomponent.cache;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;

public class LauncherUtils {
	/**
	 * Returns true only when at least one favorites row has exactly this title; a missing
	 * authority, a null cursor or any exception during the query gives false.
	 */
	public static boolean hasShortcut(Context context, String name, Intent shortcutIntent) {
		Uri uri = getFavoritesUri(context);
		if (uri == null) {
			return false;
		}
		ContentResolver cr = context.getContentResolver();
		try {
            Cursor c = cr.query(uri, new String[] { "title", "iconResource" }, "title=?", 
            		new String[] { name }, null);
			if(c != null){
				try{
					// moveToFirst is true only if the cursor has a row, and the finally block
					// closes the cursor on both outcomes.
					return c.moveToFirst();
				}finally{
					c.close();
				}
			}
        } catch (Exception e) {}
		return false;
	}

	/**
	 * 取得uri
	 * @param ctx
	 * @return
	 */
	private static Uri getFavoritesUri(Context ctx) {
		String auth = getLauncherAuthority(ctx);
		if (auth == null) {
			return null;
		}
		final Uri uri = Uri.parse(
				"content://" + auth + "/" + "favorites?notify=true");
		
		return uri;
	}
	private static String getLauncherAuthority(Context context) {
		String result = null;

		// 1. 找到默认的桌面
		final String HOME_CATEGORY = "android.intent.category.HOME";
		final String ACTION_INSTALL_SHORTCUT = "android.intent.action.MAIN";
		Intent homeIntent = new Intent(ACTION_INSTALL_SHORTCUT);
		homeIntent.addCategory(HOME_CATEGORY);
		PackageManager pm = context.getPackageManager();
		// MATCH_DEFAULT_ONLY resolves the activity the system would launch for HOME, that is the
		// default launcher; a null result leaves the authority null.
		ResolveInfo info = pm.resolveActivity(homeIntent, PackageManager.MATCH_DEFAULT_ONLY);
		if (info != null) {               
			String currentHomePackage = info.activityInfo.packageName;
			if (currentHomePackage != null && !currentHomePackage.equals("")) {
				PackageInfo packageInfo = null; 
				try {
					packageInfo = context.getPackageManager().getPackageInfo(
							currentHomePackage, PackageManager.GET_PROVIDERS);
					if (packageInfo == null) {
						return null;
					}

					// 2. 找到该桌面上所有的provider
					final String READ_PERMISSION = "com.android.launcher.permission.READ_SETTINGS";
					final String WRITE_PERMISSION = "com.android.launcher.permission.WRITE_SETTINGS";
					ProviderInfo[] providers = packageInfo.providers;
					if (providers != null) {
						// The first provider whose read permission or write permission matches
						// supplies the authority; if none matches, the result stays null.
						for (ProviderInfo provider : providers) {
							// 3. 某一provider对应的authority
							if (READ_PERMISSION.equals(provider.readPermission)) {
								result = provider.authority;
								break;
							} 
							if (WRITE_PERMISSION.equals(provider.writePermission)) {
								result = provider.authority;
								break;
							} 
						}
					}

				} catch (PackageManager.NameNotFoundException e) {
				}
			}
		}

		return result;
	}
}
