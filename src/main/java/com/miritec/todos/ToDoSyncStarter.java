/*
 * Retargets each received broadcast intent at SyncService and starts that service, passing along
 * the intent's action and extras.
 */
package com.miritec.todos;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class ToDoSyncStarter extends BroadcastReceiver{

	@Override
	public void onReceive(Context context, Intent intent) {
		intent.setClass(context, SyncService.class);
		context.startService(intent);

	}

}
