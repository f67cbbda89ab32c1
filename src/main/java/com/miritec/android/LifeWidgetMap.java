/*
 * Keeps home-screen map widgets showing the last known position of a chosen family member.
 * onUpdate checks each widget's preference file. If any widget has a member chosen, it starts a
 * family-fetch service and hands it a pending broadcast to call back with. When that broadcast
 * arrives, onReceive works through every widget of this provider on a background thread: it finds
 * the chosen member, downloads a static map centred on the member's location, draws over it, and
 * pushes the image and a refresh button to the widget. Both methods read the same per-widget
 * preference file name and user-id key.
 */
package com.miritec.android;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.widget.RemoteViews;

import com.miritec.android.res.Ids;
import com.miritec.android.res.Layout;
import com.miritec.android.core.models.gson.FamilyMember;
import com.miritec.android.shared.IntentFactory;
import com.miritec.android.shared.utils.Logger;
import com.miritec.android.ui.family.AvatarLoader;
import com.miritec.android.ui.map.MapWidgetRenderer;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.List;

public class LifeWidgetMap extends AppWidgetProvider {

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		// See if any widgets are configured
		boolean configured = false;
		// One configured widget is enough to request a fetch, because the callback later redraws
		// every widget of this provider from the same family list.
		for (int id : appWidgetIds) {
			SharedPreferences prefs = context.getSharedPreferences("com.miritec.widget.map."+id, 0);
			String userId = prefs.getString("com.miritec.ui.USER_ID", null);
			if (userId != null) {
				configured = true;
				break;
			}
		}
		
		if (configured) {
			// The service gets this pending broadcast as its listener. onReceive matches an action
			// built from the same ".widget.UPDATE_FAMILY" suffix, which closes the
			// fetch-and-redraw loop.
			PendingIntent listener = PendingIntent.getBroadcast(context, 0, IntentFactory.create(context, ".widget.UPDATE_FAMILY"), PendingIntent.FLAG_UPDATE_CURRENT);
			Intent update = IntentFactory.create(context, ".service.GET_FAMILY");
			update.putExtra("com.miritec.service.LISTENER_INTENT", listener);
			context.startService(update);
		}
		
		super.onUpdate(context, appWidgetManager, appWidgetIds);
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		super.onReceive(context, intent);
		// A broadcast with no action is dropped here, before the equals call below would
		// dereference it.
		if (intent.getAction() == null) return;
		
		if (intent.getAction().equals(context.getPackageName()+".widget.UPDATE_FAMILY")) {
			AppWidgetManager manager = AppWidgetManager.getInstance(context);
			
			// Identify our widget
			ComponentName widgetMap = new ComponentName(context, LifeWidgetMap.class);
			// All instances of this provider are redrawn from the single family list in this
			// broadcast.
			int[] appWidgetIds = manager.getAppWidgetIds(widgetMap);
			
			// Load family list
			List<FamilyMember> family = intent.getParcelableArrayListExtra("com.miritec.service.FAMILY");

			// One avatar loader is shared by every widget drawn in this pass.
			AvatarLoader avatarLoader = new AvatarLoader();
			
			// The static maps are fetched over the network, which the main thread may not do; the
			// broadcast stays open until the widgets are updated.
			final PendingResult pendingResult = goAsync();
			new Thread(() -> {
				try {
			    	// A widget is left as it was when it has no stored user id, when no family
			    	// member has that id, or when the member has no location. updateAppWidget runs
			    	// only after a map has been drawn.
			    	for (int id : appWidgetIds) {
			    		RemoteViews widget = new RemoteViews(context.getPackageName(), Layout.lifewidget_map);
	    		
						SharedPreferences prefs = context.getSharedPreferences("com.miritec.widget.map."+id, 0);
						String userId = prefs.getString("com.miritec.ui.USER_ID", null);
				
						if (userId != null) {
							// Identify the current member
							FamilyMember member = null;
							// Members are matched by their id field against the user id stored for
							// this widget; the first match wins.
							for (FamilyMember m : family) {
								if (userId.equals(m.id)) {
									member = m;
									break;
								}
							}
					
							if (member != null) {
								Location loc = member.getLocation() == null ? null : member.getLocation().toLocation();
								if (loc != null) {
									Logger.debug("LifeWidgetMap", "Location found");

									// The size is 150 dp turned into pixels. For example, a
									// density of 2.0 gives 300, so the URL carries size=300x300.
									int mapWidth = (int)(150*context.getResources().getDisplayMetrics().density);
									int mapHeight = (int)(150*context.getResources().getDisplayMetrics().density);

									try {
										// The URL centres a zoom-16 static map on the member's
										// latitude and longitude, at the pixel size computed
										// above.
										String url = MapWidgetRenderer.getStaticMapUrl(context)+"?sensor=false&zoom=16&center="+loc.getLatitude()+","+loc.getLongitude()+"&size="+mapWidth+"x"+mapHeight;
										InputStream in = new URL(url).openStream();
										Bitmap map = BitmapFactory.decodeStream(in);
										in.close();
								
										// The downloaded bitmap is handed to MapWidgetRenderer
										// together with the member and the avatar loader, and the
										// bitmap it returns replaces the downloaded one.
										map = MapWidgetRenderer.renderMap(context, map, avatarLoader, member, context.getResources().getDisplayMetrics().densityDpi);
								
										widget.setImageViewBitmap(Ids.img_map, map);
									} catch (IOException e) {
										Logger.error("LifeWidgetMap", "Couldn't update widget", e);
										return;
									}

									// The refresh button starts the same fetch request that
									// onUpdate starts, so a tap redraws the widgets through this
									// method.
									PendingIntent listener = PendingIntent.getBroadcast(context, 0, IntentFactory.create(context, ".widget.UPDATE_FAMILY"), PendingIntent.FLAG_UPDATE_CURRENT);
									Intent update = IntentFactory.create(context, ".service.GET_FAMILY");
									update.putExtra("com.miritec.service.LISTENER_INTENT", listener);

									PendingIntent refreshIntent = PendingIntent.getService(context, 0, update, PendingIntent.FLAG_UPDATE_CURRENT);
									widget.setOnClickPendingIntent(Ids.btn_refresh, refreshIntent);

									Logger.debug("LifeWidgetMap", "Update: ");
							        manager.updateAppWidget(id, widget);
								}
							}
						}
			    	}
				} finally {
					// Finishing in finally releases the broadcast held open by goAsync, even when
					// the loop returns early or throws.
					pendingResult.finish();
				}
			}).start();
		}
	}

}
