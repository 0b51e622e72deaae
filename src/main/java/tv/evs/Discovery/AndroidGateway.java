/*
 * Static helpers that read and write the device's Ethernet setup and describe the device for
 * discovery. getHost builds a DiscoveryHost from the eth0 interface: its MAC, its first IPv4
 * address, a mask derived from that address's prefix length, and the gateway read from system
 * settings. It then adds the installed packages whose meta-data flags them as discoverable.
 * changeEthernetIPConfiguration writes static address values into system settings and then
 * broadcasts ACTION_ETHERNET_CONFIG_CHANGED. getEthernetDefaultGateway reads the gateway back from
 * the same settings key.
 */
package tv.evs.Discovery;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public class AndroidGateway {
	private static final String TAG = "AndroidGateway";
	/**
	 * Action of the broadcast sent after the static Ethernet settings have been written.
	 */
	public static String ACTION_ETHERNET_CONFIG_CHANGED = "com.android.settings.ethernet.CONFIG_CHANGED";
	
	public static String getEthernetDefaultGateway(Context context)
	{
	    String defaultGatewayStr = android.provider.Settings.System.getString(context.getContentResolver(), "ethernet_static_gateway");
		if(defaultGatewayStr == null) 
			defaultGatewayStr = "0.0.0.0";
		
		return defaultGatewayStr;
	}
	
	
	/**
	 * adressesStr must hold the IP address, netmask and gateway at indices 0, 1 and 2, the order
	 * AndroidGatewayJNI.changeIPAddress builds. The values are stored as given, without parsing.
	 */
	public static void changeEthernetIPConfiguration(Context context, String[] adressesStr)
	{
		try
		{
		    ContentResolver contentResolver = context.getContentResolver();
		    // The keys are written one at a time. If the array holds fewer than three entries, the
		    // exception reaches the catch after some keys were already stored, and no broadcast is
		    // sent.
		    android.provider.Settings.System.putString(contentResolver, "ethernet_use_static_ip", "1");
		    android.provider.Settings.System.putString(contentResolver, "ethernet_connect_policy", "1");
			android.provider.Settings.System.putString(contentResolver, "ethernet_static_ip", adressesStr[0]);
			android.provider.Settings.System.putString(contentResolver, "ethernet_static_netmask", adressesStr[1]);
			android.provider.Settings.System.putString(contentResolver, "ethernet_static_gateway", adressesStr[2]);
		  	
		  	// The broadcast goes out only after all five keys are stored.
		  	Intent i = new Intent();
		  	i.setAction(ACTION_ETHERNET_CONFIG_CHANGED);
		  	context.sendBroadcast(i);
		  	
		}
		catch(Exception ex){
			// Any failure is only printed and the method returns normally, so the caller cannot
			// tell whether the change was applied.
			ex.printStackTrace();
		}
	}
	
	
	/**
	 * @return Mac address
	 */
	public static String getEthernetMacAddress()
	{
		try
		{
			// Only the interface named eth0 is used, compared ignoring case. If none exists, or
			// enumeration throws, the result is the empty string.
			String ifName = "eth0"; 
	        List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
	        for (NetworkInterface intrf :  interfaces) 
	        {
	    	    String interfaceName = intrf.getName();
	    	    if(interfaceName.equalsIgnoreCase(ifName))
	    	    {
	    	    	// An interface without a hardware address yields "" rather than a partial
	    	    	// string.
	    	    	byte[] bytes = intrf.getHardwareAddress();
	    	    	if(bytes == null)
	    	    		return "";
	    	    	
		            StringBuilder sb = new StringBuilder();
		            for (int i = 0; i < bytes.length; i++) {
		               // %02X prints each byte in unsigned two-digit hex, and a colon follows
		               // every byte except the last. For example, bytes 0x00, 0x1A, 0xFF give
		               // "00:1A:FF".
		               sb.append(String.format("%02X%s", bytes[i], (i < bytes.length - 1) ? ":" : ""));}
		            return sb.toString();                
	    	    }
	        }
		}
		catch (SocketException e) {
			e.printStackTrace();
		}
		
		return "";
	}

	/**
	 * @return Discovery Host object containing the informations
	 */
	public static DiscoveryHost getHost(Context context)
	{
		// HostName and DeviceType stay at their empty defaults here; AndroidGatewayJNI.getHost
		// fills in HostName afterwards.
		DiscoveryHost host = new DiscoveryHost();

		host.SerialNumber = android.os.Build.SERIAL;
		
		try
		{
	        List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
	        for (NetworkInterface intrf :  interfaces) 
	        {
	    	    String interfaceName = intrf.getName();

	    	    // The name match here is case-sensitive. A NIC entry is added only when eth0
	    	    // reports a hardware address.
	    	    if(interfaceName.equals("eth0"))
	    	    {
	    	    	NICConfig nic = new NICConfig();

	    	    	nic.FriendlyName = interfaceName;
	    	    	
	    	    	byte[] bytes = intrf.getHardwareAddress();
	    	    	if(bytes != null)
	    	    	{
			            StringBuilder sb = new StringBuilder();
			            for (int i = 0; i < bytes.length; i++) {
			               sb.append(String.format("%02X%s", bytes[i], (i < bytes.length - 1) ? ":" : ""));
			            }
			            nic.MACAddress = sb.toString();
						nic.DefaultGateway = getEthernetDefaultGateway(context);
			            
			            
			            // Takes the first IPv4 entry and stops. IPv6 entries are skipped, and a
			            // null entry ends the search, leaving IPAddress and SubNetMask at "".
			            for (InterfaceAddress intrfAddress : intrf.getInterfaceAddresses()) {
			            	if (intrfAddress == null)
			            		break;
			            	InetAddress address = intrfAddress.getAddress();
			            	if (!(address instanceof Inet4Address))
			            		continue;
			            	// substring(1) drops the "/" that InetAddress.toString places before
			            	// the address literal when no host name is attached.
			            	nic.IPAddress = address.toString().substring(1);
			            	
			            	try
			            	{
			            		nic.SubNetMask = createSubnetMask(intrfAddress.getNetworkPrefixLength()).toString().substring(1);
			            	}
			            	catch(java.net.UnknownHostException ex)
			            	{
			            		// Fallback mask if getByAddress rejects the bytes.
			            		nic.SubNetMask =  "0.0.0.0";
			            	}
			            	break; // only get the first
			            }

			            // MTU is not read from the interface; the fixed text "Unknown" is
			            // reported.
			            nic.MTU = "Unknown";
			            host.NicsConfigs.add(nic);
	    	    	}
	    	    }
	        }
		}
		catch (SocketException e) {
			e.printStackTrace();
		}

		// Products are filled in even when no eth0 NIC was found or enumeration failed.
		host.Products = getInstalledEvsProducts(context);
		
		return host;
	}
	
	// Convert int CIDR netmask to InetAddress subnet mask
	// Example: createSubnetMask(19) == 255.255.224.0
	private static InetAddress createSubnetMask(short CIDR) throws UnknownHostException
	{
	    int binaryMask = 0x0;

	    int mask = 0x80000000;
	    for(int i=0; i < CIDR && i < 32; ++i) {
	        binaryMask |= mask;
	        mask >>= 1;
	    }
	    
	    // putInt writes big-endian by default, so the highest mask byte becomes the first octet.
	    ByteBuffer b = ByteBuffer.allocate(4);
	    b.putInt(binaryMask);
	     
	    return   InetAddress.getByAddress(b.array());
	}


	/**
	 * Scans every installed application and keeps those whose manifest meta-data sets
	 * "discoverable" to true. Each kept package yields a product with its label as ProductType and
	 * its versionName as ProductVersion. ProductName and ProductSerialNumber keep their empty
	 * defaults.
	 */
	public static List<DiscoveryHostProduct> getInstalledEvsProducts(Context context) 
	{
		final PackageManager pm = context.getPackageManager();
		List<DiscoveryHostProduct> products = new LinkedList<DiscoveryHostProduct>();
		
		// get a list of installed apps.
		final List<ApplicationInfo> packages = pm.getInstalledApplications(PackageManager.GET_META_DATA);
		for (ApplicationInfo packageInfo : packages)
		{
			// Each candidate costs a second PackageManager lookup, made by name inside
			// isDiscoverable.
			if(isDiscoverable(context, packageInfo.packageName))
			{
                DiscoveryHostProduct product = new DiscoveryHostProduct();

                product.ProductType = pm.getApplicationLabel(packageInfo).toString();

                try {
                	// If the package is not found, the version falls back to "". A null
                	// versionName is also turned into "" by SetProductVersion.
                	SetProductVersion(product, pm.getPackageInfo(packageInfo.packageName, 0).versionName);
                } catch (PackageManager.NameNotFoundException ex) {
                	SetProductVersion(product, "");
                }

                products.add(product);
			}
		}
		
		return products;		
	}
	
	/**
	 * Returns true only when the package's meta-data holds boolean "discoverable" set to true. A
	 * missing package, absent meta-data, an absent key, or any exception all give false.
	 */
	public static boolean isDiscoverable(Context context, String packageName)
	{
		boolean discoverable = false;
		try 
		{
			ApplicationInfo applicationInfo = context.getPackageManager().getApplicationInfo(packageName, PackageManager.GET_META_DATA);
			if(applicationInfo.metaData != null)
			{
				discoverable = applicationInfo.metaData.getBoolean("discoverable", false);
			}
		} catch (PackageManager.NameNotFoundException e) {
			Log.e(TAG, "Cannot get the package info", e);
		} catch(Exception ex) {
			Log.e(TAG, "unknown", ex);
		}
		
		return discoverable;
	}

	/**
	 * Normalises a null version to "", so products built here always carry a non-null
	 * ProductVersion.
	 */
	private static void SetProductVersion(DiscoveryHostProduct product, String version) 
	{
		if(version == null)
			product.ProductVersion = "";
		else
			product.ProductVersion = version;
		
	}
}
