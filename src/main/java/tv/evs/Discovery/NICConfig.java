/*
 * Address settings for one network interface, all held as text and defaulting to empty strings.
 */
package tv.evs.Discovery;

public class NICConfig
{
	public String FriendlyName;
	public String MACAddress;
	public String IPAddress;
	public String SubNetMask;
	public String DefaultGateway;
	public String MTU;
	
	public NICConfig()
	{
		FriendlyName = "";
		MACAddress = "";
		IPAddress = "";
		SubNetMask = "";
		DefaultGateway = "";
		MTU = "";
	}
}
