/*
 * Checks four rules below the service: how CppCallArgs.fromJson handles a cut-off frame and a
 * frame with fields after an array, and how AndroidGateway reads eth0's MAC and the static
 * ethernet gateway. The MAC check reuses ServiceTest.expectedMac, so both test classes derive the
 * expected value the same way from java.net.
 */
package tv.evs.Discovery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.provider.Settings;

import java.io.IOException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GatewayRulesTest
{
	@Test
	public void fromJsonStopsSilentlyOnMalformedFramesKeepingWhatItRead()
	{
		CppCallArgs args = new CppCallArgs();

		// The frame stops inside the first NIC object; the test expects no exception, keeps the
		// values read before the cut, and expects the half-read NIC not to be added.
		args.fromJson("{\"MethodName\":\"changeIPAddress\",\"Host\":{\"HostName\":\"Studio\",\"NICs\":[{\"FriendlyName\":\"eth0\",");

		assertEquals("changeIPAddress", args.MethodName);
		assertEquals("Studio", args.Host.HostName);
		assertTrue(args.Host.NicsConfigs.isEmpty());
	}

	@Test
	public void fromJsonReadsEachProductInTheArrayAndTheFieldsAfterIt()
	{
		CppCallArgs args = new CppCallArgs();

		// HostName comes after the Products array, so its check shows parsing continues past the
		// array's closing bracket.
		args.fromJson("{\"MethodName\":\"ChangeHostName\",\"Host\":{\"Products\":[{\"ProductName\":\"Player\"},{\"ProductName\":\"Server\"}],\"HostName\":\"Studio\"}}");

		assertEquals(2, args.Host.Products.size());
		assertEquals("Server", args.Host.Products.get(1).ProductName);
		assertEquals("Studio", args.Host.HostName);
	}

	@Test
	public void ethernetMacAddressIsEth0sOrEmpty() throws IOException
	{
		// The expected value comes from the machine running the test, so on a machine without eth0
		// both sides are "".
		assertEquals(ServiceTest.expectedMac(), AndroidGateway.getEthernetMacAddress());
	}

	@Test
	public void defaultGatewayIsTheStaticSettingElseZeros()
	{
		Application application = RuntimeEnvironment.getApplication();
		// No gateway setting has been written yet, so the fallback of all zeros is expected.
		assertEquals("0.0.0.0", AndroidGateway.getEthernetDefaultGateway(application));

		Settings.System.putString(application.getContentResolver(), "ethernet_static_gateway", "10.0.0.1");

		assertEquals("10.0.0.1", AndroidGateway.getEthernetDefaultGateway(application));
	}
}
