/*
 * Stops DiscoveryClientService whenever any broadcast reaches this receiver; which broadcasts
 * arrive depends on how it is registered.
 */
package tv.evs.Discovery;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class ShutDownReceiver extends BroadcastReceiver {
	 @Override
	    public void onReceive(Context context, Intent intent)
	    {       
	        Intent myIntent = new Intent(context,DiscoveryClientService.class);

	        // Has no effect if the service is not running.
	        context.stopService(myIntent);
	    }
}
