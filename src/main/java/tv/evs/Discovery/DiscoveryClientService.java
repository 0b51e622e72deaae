/*
 * Long-running Android service that hosts the native discovery client. The static block loads the
 * DiscoveryClient library so the native methods can be called. onCreate copies an icon asset into
 * a folder named in a config file, creates the AndroidGatewayJNI bridge, and hands it to the
 * native side through initClient. It then starts the client and registers a connectivity receiver
 * that turns Ethernet events into notifyIPChange calls. onDestroy unregisters that receiver and
 * stops the client.
 */
package tv.evs.Discovery;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import tv.evs.utils.PackageUtils;

public class DiscoveryClientService extends Service
{
	private AndroidGatewayJNI _androidGateway;
	public final static String _TAG = "DiscoveryClientService";
	private final static String REMOTE_ICON_FILE_NAME = "Android Device.png";
     
    /**
     * Returned from onBind to in-process clients, whose getService call yields this service
     * instance.
     */
    private IBinder _binder = new LocalBinder();
    
    //
    // Constructors
    //
    
    public DiscoveryClientService()
    {
        super();
    }
    
    //
    // Classes
    //
    
    public class LocalBinder extends Binder
    {
       DiscoveryClientService getService()
       {
            return DiscoveryClientService.this;
       }
    }

    
    
    // Used to load the 'DiscoveryClient' library when the class is loaded.
    static 
    {
        // Runs once when the class loads, before any instance exists, so the native calls made in
        // onCreate find their library.
        System.loadLibrary("DiscoveryClient");
    }
    
	@Override
	public void onCreate()
	{
		super.onCreate();
		
		Log.d(_TAG, "###### Discovery Service is Created #####");
		
		try {
			// A failed icon extraction, whether the config file or the asset is missing, is only
			// logged; the client still starts.
			extractRemoteIcon();
		} catch (IOException e) {
			Log.e(_TAG, "Can not extract Icon");
		}
		
		// The gateway must exist before the receiver is registered, because the receiver
		// dereferences _androidGateway on every Ethernet broadcast.
		_androidGateway = new AndroidGatewayJNI(this);
		initClientService(_androidGateway);
		startClientService();
		
		IntentFilter filter = new IntentFilter();
	    filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);  
	    registerReceiver(networkBroadcastReceiver, filter);
	    
	}
	
	private void extractRemoteIcon() throws IOException
	{
		// Open the png file in Assets
	    try (InputStream is = this.getAssets().open(REMOTE_ICON_FILE_NAME))
	    {
		    // The target folder is the whole text of ftp2.conf, used as read, and the asset keeps
		    // its own file name inside it.
		    String ftpExternalPath = getFtpExternalPath() + File.separator + REMOTE_ICON_FILE_NAME;
		    
		    // Open the file that are going to copy to
		    File ftpOutFile = new File(ftpExternalPath);
		    
		    // Open the stream that we are going to write to
		    try (FileOutputStream fos = new FileOutputStream(ftpOutFile))
		    {
			    byte[] buffer = new byte[1024];
			    int read;
			    
			    // read returns -1 at end of stream, which ends the loop.
			    while((read = is.read(buffer)) > 0)
			    {
			    	fos.write(buffer, 0, read);
			    }
		    }
	    }
	}
	
	/**
	 * Reads ftp2.conf under the external storage path supplied by PackageUtils. Its entire
	 * content, decoded with the platform default charset, is the return value.
	 */
	private String getFtpExternalPath() throws IOException
	{
		String externalSdcard = PackageUtils.getLSMConnectExternalStoragePath();   
		String path = externalSdcard + File.separator + "ftp2.conf";
        
        // open the file 
        try (FileInputStream is = new FileInputStream(path))
        {
	        // create the stringbuilder to be returned
	        StringBuilder stringBuilder = new StringBuilder();
	        // create a temporary buffer to be used to copy the data to the string builder
	        byte[] buffer = new byte[1024];
	        int size;
	        // while there is data available to be appended to the string builder
	        while((size = is.read(buffer)) > 0)
	        {
	            // append the written data to the string builder
	            stringBuilder.append(new String(buffer, 0, size));
	        }
	        
	        return stringBuilder.toString();
        }
	}
	
	@Override
    public void onDestroy()
    {
		// Teardown reverses onCreate: the receiver is unregistered first, so no notifyIPChange
		// arrives while the native client is stopping.
		unregisterReceiver(networkBroadcastReceiver);
		
		stopClientService();
        super.onDestroy();
    }
	
	@Override
    public IBinder onBind(Intent intent)
    {
        Log.d(_TAG, "onBind");
        return _binder;
    }

    @Override
    public boolean onUnbind(Intent intent)
    {
        Log.d(_TAG, "onUnbind");
        // Returning true asks the system to call onRebind when clients bind again.
        return true;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        Log.d(_TAG, "onStartCommand: Falgs" + flags + " Start id " + startId);
        // START_STICKY makes the system recreate the service after it has been killed; the intent
        // itself is not used.
        return Service.START_STICKY;
    }
    	
	private final BroadcastReceiver networkBroadcastReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			// Releases a waiting waitForIPChange only when an active network exists and is
			// Ethernet. Other network types, and a null active network after a disconnect, are
			// ignored.
			if(action.equals(ConnectivityManager.CONNECTIVITY_ACTION))
			{
				ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
				NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
				if(activeNetwork != null && activeNetwork.getType() == ConnectivityManager.TYPE_ETHERNET)
				{					
					_androidGateway.notifyIPChange();
				}
			}
		}
	};
	
	/**
	 * These wrappers only add logging around the native calls; onCreate calls init before start.
	 */
	public void initClientService(AndroidGatewayJNI androidGateway) {
		Log.d(_TAG, "Client initializing...");
		initClient(androidGateway);
		Log.d(_TAG, "Client initialized !");
    }
    
    public void startClientService() {
    	Log.d(_TAG, "Client starting...");
        startClient();
        Log.d(_TAG, "Client started !");
    }
    
    public void stopClientService() {
    	Log.d(_TAG, "Client stopping...");
    	stopClient();
    	Log.d(_TAG, "Client stopped !");
    }
    
    // Static API
    private static native void initClient(AndroidGatewayJNI androidGateway);
    private static native void startClient();
    private static native void stopClient();
}
