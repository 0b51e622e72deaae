/*
 * Data holder for one device's discovery description. All fields start non-null, as empty strings
 * and empty lists, so toJson can write them directly.
 */
package tv.evs.Discovery;

import java.util.LinkedList;
import java.util.List;

public class DiscoveryHost
{
	public String HostName;
	public String DeviceType;
	public String SerialNumber;
	public List<NICConfig> NicsConfigs;
	public List<DiscoveryHostProduct> Products;
	
	public DiscoveryHost()
	{
		HostName = "";
		DeviceType = "";
		SerialNumber = "";
		NicsConfigs = new LinkedList<NICConfig>();
		Products = new LinkedList<DiscoveryHostProduct>();
	}
}
