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
		String nullStr = "";
		FriendlyName = nullStr;
		MACAddress = nullStr;
		IPAddress = nullStr;
		SubNetMask = nullStr;
		DefaultGateway = nullStr;
		MTU = nullStr;
	}
}
