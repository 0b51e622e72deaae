/*
 * Starts DiscoveryClientService for any delivered broadcast, without checking the intent's action.
 */
package tv.evs.Discovery;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class BootCompleteBroadcastReceiver extends BroadcastReceiver
{
	@Override
	public void onReceive(Context context, Intent intent)
	{
		Intent myIntent = new Intent(context, DiscoveryClientService.class);
		context.startService(myIntent);
	}
}
