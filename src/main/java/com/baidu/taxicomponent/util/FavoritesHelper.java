package com.baidu.taxicomponent.util;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;

/**
 * Looks favorites up through the current home app's content provider, whose authority differs
 * between devices.
 */
public class FavoritesHelper {

	/**
	 * Checks whether the launcher favorites contain an entry with the given title.
	 */
	public static boolean hasFavorite(Context context, String title, Intent shortcutIntent) {

		boolean result = false;

		Uri uri = getFavoritesUri(context);

		if (uri != null) {

			ContentResolver resolver = context.getContentResolver();

			// Any failure from the provider, such as a refused permission, makes the answer false.
			try {

				Cursor cursor = resolver.query(uri, new String[] { "title", "iconResource" }, "title=?",
						new String[] { title }, null);

				if (cursor != null) {

					try {

						// True when at least one row has exactly this title; no other column is
						// compared.
						result = cursor.moveToFirst();

					} finally {

						// Closed in finally so the cursor is released even if moving it fails.
						cursor.close();

					}

				}

			} catch (Exception e) {

			}

		}

		return result;

	}

	/**
	 * Need to use the content URI associated with the name of the authority,
	 * rather than the fixed name.
	 */
	private static Uri getFavoritesUri(Context ctx) {

		// Get the authority for the favorites provider, which can vary on
		// different devices.
		String authority = getLauncherAuthority(ctx);

		if (authority == null)
			return null;

		return Uri.parse("content://" + authority + "/favorites" + "?notify=true");

	}

	/**
	 * Find the authority for the favorites provider, which can vary on different devices.
	 */
	private static String getLauncherAuthority(Context context) {

		// Get the home app package name for this device.
		Intent intent = new Intent(Intent.ACTION_MAIN);
		intent.addCategory(Intent.CATEGORY_HOME);

		// Only the default home activity counts, so an unresolved home intent leaves no authority.
		ResolveInfo resolveInfo = context.getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);

		if (resolveInfo != null) {

			String currentHomePackage = resolveInfo.activityInfo.packageName;

			if (currentHomePackage != null && !currentHomePackage.equals("")) {

				// query for the package, fishing out providers info
				try {

					PackageInfo info = context.getPackageManager().getPackageInfo(currentHomePackage,
							PackageManager.GET_PROVIDERS);

					if (info != null && info.providers != null) {

						// The first provider guarded by either the launcher read or write settings
						// permission wins.
						for (ProviderInfo provider : info.providers) {

							if ("com.android.launcher.permission.READ_SETTINGS".equals(provider.readPermission)) {
								return provider.authority;
							} else if ("com.android.launcher.permission.WRITE_SETTINGS".equals(provider.writePermission)) {

								return provider.authority;

							}

						}

					}

				} catch (PackageManager.NameNotFoundException e) {

					// Ignore, unable to check...

				}

			}

		}

		// Null when no home app, no such package or no matching provider was found.
		return null;

	}

}
