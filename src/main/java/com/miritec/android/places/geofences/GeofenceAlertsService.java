/*
 * Runs geofence commands in a started service. startGeofenceCreated packs circle, place and
 * geofence ids into an intent whose action is the package name plus a fixed suffix; onStartCommand
 * hands each intent to handleIntent, which picks the command by action suffix and passes the ids
 * to a fresh GeofenceCircleHandler built for that circle. The extra keys are the same literal
 * strings on the sending and receiving sides, so they must change together.
 */
package com.miritec.android.places.geofences;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.miritec.android.shared.utils.Logger;

public class GeofenceAlertsService extends Service
{
   public static void startGeofenceCreated(Context context, String circleId, String geoplaceId, String geofenceId)
   {
      Intent i = new Intent(context, GeofenceAlertsService.class);
      i.setAction(context.getPackageName() + ".CustomIntent.ACTION_GEOFENCE_CREATED");
      i.putExtra(".CustomIntent.EXTRA_PLACE_ID", geoplaceId);
      i.putExtra(".CustomIntent.EXTRA_CIRCLE_ID", circleId);
      // The geofence id rides in the message extra, and handleIntent hands that extra on as the
      // geofence id.
      i.putExtra(".CustomIntent.EXTRA_MESSAGE", geofenceId);
      context.startService(i);
   }
   
   private IBinder binder;
   
   @Override
   public IBinder onBind(Intent intent)
   {
      return binder;
   }

   @Override
   public int onStartCommand(Intent intent, int flags, int startId)
   {
      super.onStartCommand(intent, flags, startId);
      
      Logger.debug("GeofenceAlertsService", "onStartCommand started");
      
      handleIntent(intent);      
      
      // START_NOT_STICKY: if the process is killed, the system does not restart the service just
      // to deliver a null intent.
      return Service.START_NOT_STICKY;
   }

   // Dispatches geofence created / violation commands carried by the intent
   public void handleIntent(Intent intent)
   {
      if (intent == null)
         return;
      
      final String action = intent.getAction();
      final String circleId = intent.getStringExtra(".CustomIntent.EXTRA_CIRCLE_ID");
      final String placeId = intent.getStringExtra(".CustomIntent.EXTRA_PLACE_ID");
      final String message = intent.getStringExtra(".CustomIntent.EXTRA_MESSAGE");
      
      // Matching on the suffix ignores the package-name prefix; an action matching neither suffix
      // is dropped without any work.
      if (action.endsWith(".CustomIntent.ACTION_GEOFENCE_CREATED"))
      {
         handleGeofenceCreated(circleId, placeId, message);
      }
      else if (action.endsWith(".CustomIntent.ACTION_GEOFENCE_VIOLATION"))
      {
         handleGeofenceViolation(circleId, placeId, message);
      }
   }
   
   private void handleGeofenceCreated(String circleId, String placeId, String geofenceId)
   {
      GeofenceCircleHandler handler = new GeofenceCircleHandler(this, circleId);
      handler.onGeofenceCreated(placeId, geofenceId); 
   }

   private void handleGeofenceViolation(String circleId, String placeId, String geofenceId)
   {
      GeofenceCircleHandler handler = new GeofenceCircleHandler(this, circleId);
      handler.onGeofenceViolation(placeId, geofenceId); 
   }
}
