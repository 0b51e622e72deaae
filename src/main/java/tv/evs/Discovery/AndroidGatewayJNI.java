/*
 * Bridge object handed to the native discovery client by DiscoveryClientService. Each public
 * String method takes a JSON frame and answers with one produced by CppCallArgs.toJson. It
 * delegates to AndroidGateway for network data and to PreferencesController for the stored host
 * name. A zero-permit semaphore lets waitForIPChange block until notifyIPChange or
 * cancelWaitForIPChange releases it.
 */
package tv.evs.Discovery;

import android.content.Context;
import android.util.Log;

import java.util.concurrent.Semaphore;

public class AndroidGatewayJNI
{
	private Context _context;
	private final static String TAG = "AndroidGatewayJNI";
	private Semaphore _ipChangeSem;
	private PreferencesController mPreferenceController;
	
	public AndroidGatewayJNI(Context context)
	{
		_context = context;
		// Starts with no permits, so the first waitForIPChange blocks. Each release adds one
		// permit, so releases made while nobody waits let later waits return at once.
		_ipChangeSem = new Semaphore(0);
		
		mPreferenceController = new PreferencesController(context);
	}
	
	/**
	 * jsonFrame is ignored. HostName comes from preferences and replaces the empty value
	 * AndroidGateway leaves.
	 */
	public String getHost(String jsonFrame)
	{
		// set real host object to return to the other side.
		CppCallArgs args = new CppCallArgs();
		args.Host = AndroidGateway.getHost(_context);
		args.Host.HostName = getDeviceName();
		return args.toJson();
	}
	
	public String changeIPAddress(String jsonFrame)
	{
		CppCallArgs args = new CppCallArgs();
		args.fromJson(jsonFrame);
		
		// apply the received addresses to the eth0 nic.
		for(NICConfig nic : args.Host.NicsConfigs)
		{
			// Only NICs named exactly eth0 are applied. Others are ignored, and a frame without
			// such a NIC changes nothing.
			if(nic.FriendlyName.equals("eth0"))
			{
				String[] addresses = { nic.IPAddress, nic.SubNetMask, nic.DefaultGateway };
				AndroidGateway.changeEthernetIPConfiguration(_context, addresses);
			}
		}
		
		return new CppCallArgs().toJson();
	}

	public String ChangeHostName(String hostJson)
	{
		CppCallArgs args = new CppCallArgs();
		args.fromJson(hostJson);
		setDeviceName(args.Host.HostName);
		
		return new CppCallArgs().toJson();
	}
	
	public String waitForIPChange(String jsonFrame) throws InterruptedException
	{
		_ipChangeSem.acquire();
		
		CppCallArgs args = new CppCallArgs();
		return args.toJson();
	}
	
	public String cancelWaitForIPChange(String jsonFrame) 
	{
		_ipChangeSem.release();
		CppCallArgs args = new CppCallArgs();
		return args.toJson();
	}
	
	public void notifyIPChange() 
	{
		_ipChangeSem.release();
	}

	public void setDeviceName(String name)
	{
		Log.d(TAG, "setProductName: " + name);
		mPreferenceController.setProductName(name);
	}
	
	public String getDeviceName()
	{
		Log.d(TAG, "getProductName: " + mPreferenceController.getProductName());
		return mPreferenceController.getProductName();
	}
}
