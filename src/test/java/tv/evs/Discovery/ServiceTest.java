/*
 * Drives DiscoveryClientService over real UDP: a test creates the service through Robolectric,
 * sends JSON frames from a local DatagramSocket to the loopback port and waits for the datagram
 * that comes back. A new socket is opened before each test, and afterwards any controller still
 * held is destroyed and the socket closed. A test that destroys the service itself clears the
 * controller field so teardown does not destroy it again. Expected NIC text is rebuilt from
 * java.net on the machine running the tests, so results follow that machine's eth0.
 */
package tv.evs.Discovery;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNetworkInfo;

import tv.evs.utils.PackageUtils;

@RunWith(RobolectricTestRunner.class)
public class ServiceTest
{
	/**
	 * The port can be overridden with the discovery.port system property; frames are sent here and
	 * replies are expected back, so it must be the port the service listens on.
	 */
	private static final int PORT = Integer.getInteger("discovery.port", 47001);
	private static final String GET_HOST = "{\"MethodName\":\"getHost\"}";

	private final Application application = RuntimeEnvironment.getApplication();
	private ServiceController<DiscoveryClientService> controller;
	/**
	 * Bound to a free local port; replies and announcements are expected back on this socket, the
	 * one that sent the frame.
	 */
	private DatagramSocket socket;

	@Before
	public void openSocket() throws IOException
	{
		socket = new DatagramSocket();
	}

	@After
	public void stopService()
	{
		if (controller != null)
			controller.destroy();
		socket.close();
	}

	private DiscoveryClientService startService()
	{
		// Only create() is run; onStartCommand is not, and startCopiesTheIconIntoTheFtpFolder
		// calls it by hand.
		controller = Robolectric.buildService(DiscoveryClientService.class).create();
		return controller.get();
	}

	private void send(String frame) throws IOException
	{
		byte[] bytes = frame.getBytes(StandardCharsets.UTF_8);
		socket.send(new DatagramPacket(bytes, bytes.length, InetAddress.getLoopbackAddress(), PORT));
	}

	// the next datagram that the client sends, or null when none comes in time
	private String receive(int timeoutMillis) throws IOException
	{
		// 65536 bytes is more than the largest UDP payload, so no reply is cut short.
		DatagramPacket packet = new DatagramPacket(new byte[65536], 65536);
		// Set on each call because the one socket is used with both a 5000 ms and a 500 ms wait.
		socket.setSoTimeout(timeoutMillis);
		try
		{
			socket.receive(packet);
		}
		catch (SocketTimeoutException ex)
		{
			return null;
		}
		return new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8);
	}

	private String request(String frame) throws IOException
	{
		send(frame);
		return receive(5000);
	}

	@Test
	public void startCopiesTheIconIntoTheFtpFolder() throws IOException
	{
		File lsm = new File(PackageUtils.getLSMConnectExternalStoragePath());
		File ftp = new File(Environment.getExternalStorageDirectory(), "ftp");
		// mkdirs returns false when the folder already exists or cannot be made, and either case
		// fails here.
		assertTrue(lsm.mkdirs() && ftp.mkdirs());
		try (FileOutputStream conf = new FileOutputStream(new File(lsm, "ftp2.conf")))
		{
			// ftp2.conf holds only the FTP folder's path, and the icon is checked right after
			// create() with nothing else run.
			conf.write(ftp.getAbsolutePath().getBytes(StandardCharsets.UTF_8));
		}

		DiscoveryClientService service = startService();

		try (InputStream icon = application.getAssets().open("Android Device.png"))
		{
			assertArrayEquals(icon.readAllBytes(), Files.readAllBytes(new File(ftp, "Android Device.png").toPath()));
		}
		// START_STICKY asks Android to recreate the service after it is killed.
		assertEquals(Service.START_STICKY, service.onStartCommand(new Intent(), 0, 1));
		assertNotNull(request(GET_HOST));
	}

	@Test
	public void bindHandsTheServiceAndDestroyStopsTheClient() throws IOException
	{
		DiscoveryClientService service = startService();
		DiscoveryClientService.LocalBinder binder = (DiscoveryClientService.LocalBinder)service.onBind(new Intent());
		assertSame(service, binder.getService());
		// Returning true from onUnbind makes Android call onRebind on a later bind.
		assertTrue(service.onUnbind(new Intent()));
		assertNotNull(request(GET_HOST));

		// After destroy, a frame sent to the port must go unanswered for 500 ms, which shows the
		// client stopped.
		controller.destroy();
		// Cleared so stopService does not destroy the service a second time.
		controller = null;

		send(GET_HOST);
		assertNull(receive(500));
	}

	@Test
	public void getHostReportsTheHostAndItsDiscoverableProducts() throws IOException
	{
		installPackage("tv.evs.first", "First", "1.2", true);
		// A null versionName is expected to appear as an empty ProductVersion.
		installPackage("tv.evs.second", "Second", null, true);
		// discoverable false must keep this package out of the reply, as the check below confirms.
		installPackage("tv.evs.hidden", "Hidden", "3.0", false);
		startService();

		String reply = request(GET_HOST);

		// "LocalHost" is the name reported before any ChangeHostName.
		assertTrue(reply, reply.contains("\"HostName\":\"LocalHost\""));
		assertTrue(reply, reply.contains("\"SerialNumber\":\"" + Build.SERIAL + "\""));
		// The NICs array holds just eth0, or is "[]" when the machine has no eth0.
		assertTrue(reply, reply.contains("\"NICs\":[" + expectedEth0() + "]"));
		assertTrue(reply, reply.contains("{\"ProductType\":\"First\",\"ProductSerialNumber\":\"\",\"ProductVersion\":\"1.2\",\"ProductName\":\"\"}"));
		assertTrue(reply, reply.contains("{\"ProductType\":\"Second\",\"ProductSerialNumber\":\"\",\"ProductVersion\":\"\",\"ProductName\":\"\"}"));
		assertFalse(reply, reply.contains("Hidden"));
	}

	private void installPackage(String packageName, String label, String version, boolean discoverable)
	{
		PackageInfo info = new PackageInfo();
		info.packageName = packageName;
		info.versionName = version;
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = packageName;
		info.applicationInfo.nonLocalizedLabel = label;
		info.applicationInfo.metaData = new Bundle();
		info.applicationInfo.metaData.putBoolean("discoverable", discoverable);
		shadowOf(application.getPackageManager()).installPackage(info);
	}

	// eth0's MAC as java.net sees it on this machine; "" without eth0
	static String expectedMac() throws IOException
	{
		NetworkInterface eth0 = NetworkInterface.getByName("eth0");
		StringBuilder mac = new StringBuilder();
		if (eth0 != null && eth0.getHardwareAddress() != null)
		{
			// Each byte becomes two upper-case hex digits joined by colons, for example bytes 0x0A
			// and 0xAB give "0A:AB"; %02X takes a negative byte as unsigned.
			for (byte b : eth0.getHardwareAddress())
				mac.append(mac.length() > 0 ? ":" : "").append(String.format("%02X", b));
		}
		return mac.toString();
	}

	// eth0 as java.net sees it on this machine, written as the reply writes a NIC; "" without eth0
	private static String expectedEth0() throws IOException
	{
		String mac = expectedMac();
		if (mac.isEmpty())
			return "";
		NetworkInterface eth0 = NetworkInterface.getByName("eth0");
		String ip = "";
		String mask = "";
		for (InterfaceAddress address : eth0.getInterfaceAddresses())
		{
			// Only the first IPv4 address is used; IPv6 addresses are skipped.
			if (address.getAddress() instanceof Inet4Address)
			{
				ip = address.getAddress().getHostAddress();
				int bits = (int)(0xFFFFFFFFL << (32 - address.getNetworkPrefixLength()));
				// The unsigned shift keeps the top byte from coming out negative.
				mask = String.format("%d.%d.%d.%d", bits >>> 24, (bits >> 16) & 255, (bits >> 8) & 255, bits & 255);
				break;
			}
		}
		return "{\"FriendlyName\":\"eth0\",\"MACAddress\":\"" + mac + "\",\"IPAddress\":\"" + ip
			+ "\",\"SubNetMask\":\"" + mask + "\",\"DefaultGateway\":\"0.0.0.0\",\"MTU\":\"Unknown\"}";
	}

	@Test
	public void changeIPAddressConfiguresEth0Only() throws IOException
	{
		startService();
		ContentResolver resolver = application.getContentResolver();

		// A request for wlan0 is still answered, but it must write no setting and send no
		// broadcast.
		assertNotNull(request(changeIPAddress("wlan0")));
		assertNull(Settings.System.getString(resolver, "ethernet_static_ip"));
		assertTrue(shadowOf(application).getBroadcastIntents().isEmpty());

		assertNotNull(request(changeIPAddress("eth0")));
		// Settings are checked only after a request for eth0.
		assertEquals("1", Settings.System.getString(resolver, "ethernet_use_static_ip"));
		assertEquals("1", Settings.System.getString(resolver, "ethernet_connect_policy"));
		assertEquals("10.1.2.3", Settings.System.getString(resolver, "ethernet_static_ip"));
		assertEquals("255.255.0.0", Settings.System.getString(resolver, "ethernet_static_netmask"));
		assertEquals("10.1.0.1", Settings.System.getString(resolver, "ethernet_static_gateway"));
		// Index 0 holds this broadcast because the wlan0 request sent none.
		assertEquals(AndroidGateway.ACTION_ETHERNET_CONFIG_CHANGED, shadowOf(application).getBroadcastIntents().get(0).getAction());
	}

	private static String changeIPAddress(String nicName)
	{
		// HostName is empty because only the NIC fields matter for this method.
		return "{\"MethodName\":\"changeIPAddress\",\"Host\":{\"HostName\":\"\",\"NICs\":[{\"FriendlyName\":\"" + nicName
			+ "\",\"IPAddress\":\"10.1.2.3\",\"SubNetMask\":\"255.255.0.0\",\"DefaultGateway\":\"10.1.0.1\"}]}}";
	}

	@Test
	public void changeHostNameIsReportedByGetHost() throws IOException
	{
		startService();

		assertNotNull(request("{\"MethodName\":\"ChangeHostName\",\"Host\":{\"HostName\":\"Studio 4\"}}"));

		// The new name must replace "LocalHost" in later getHost replies.
		assertTrue(request(GET_HOST).contains("\"HostName\":\"Studio 4\""));
	}

	@Test
	public void ethernetChangeAnnouncesTheHostToTheLastSender() throws IOException
	{
		startService();
		// This request makes the test socket the last sender, which is where the announcement must
		// arrive.
		assertNotNull(request(GET_HOST));

		connect(ConnectivityManager.TYPE_WIFI);
		// A Wi-Fi connection must send nothing within 500 ms.
		assertNull(receive(500));

		connect(ConnectivityManager.TYPE_ETHERNET);
		String announcement = receive(5000);
		assertNotNull(announcement);
		// The announcement carries the same host text as a getHost reply.
		assertTrue(announcement, announcement.contains("\"HostName\":\"LocalHost\""));
	}

	private void connect(int networkType)
	{
		ConnectivityManager connectivity = application.getSystemService(ConnectivityManager.class);
		// The network info has subtype 0 and is marked available and connected, so only the
		// network type differs between calls.
		shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
			networkType, 0, true, NetworkInfo.State.CONNECTED));
		application.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		// Idling runs the connectivity receiver before connect returns, so the receive that
		// follows sees its result.
		shadowOf(Looper.getMainLooper()).idle();
	}
}
