/*
 * Data for one discoverable app, with every field defaulting to the empty string rather than null.
 */
package tv.evs.Discovery;

public class DiscoveryHostProduct
{
	public String ProductName;
	public String ProductType;
	public String ProductVersion;
	public String ProductSerialNumber;
	
	public DiscoveryHostProduct()
	{
		ProductName = "";
		ProductType = "";
		ProductVersion = "";
		ProductSerialNumber = "";
	}
}
