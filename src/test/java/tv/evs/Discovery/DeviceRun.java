package tv.evs.Discovery;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;

import tv.evs.utils.PackageUtils;

/**
 * The start: plays the device that runs the service (its storage, boot, ethernet stack and shutdown)
 * for the seconds that the system property discovery.seconds names. Surefire's default includes leave
 * it out of mvn test; the README gives its command.
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceRun
{
	private final Application application = RuntimeEnvironment.getApplication();

	@Test
	public void run() throws IOException, InterruptedException
	{
		ShadowLog.stream = System.out;

		// the device's storage: ftp2.conf names the FTP folder that receives the icon
		File lsm = new File(PackageUtils.getLSMConnectExternalStoragePath());
		File ftp = new File("target/ftp").getAbsoluteFile();
		lsm.mkdirs();
		ftp.mkdirs();
		try (FileOutputStream conf = new FileOutputStream(new File(lsm, "ftp2.conf")))
		{
			conf.write(ftp.getPath().getBytes(StandardCharsets.UTF_8));
		}

		// the device's ethernet stack: a new configuration makes ethernet the active network
		application.registerReceiver(new BroadcastReceiver()
		{
			@Override
			public void onReceive(Context context, Intent intent)
			{
				ConnectivityManager connectivity = application.getSystemService(ConnectivityManager.class);
				shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
					ConnectivityManager.TYPE_ETHERNET, 0, true, NetworkInfo.State.CONNECTED));
				application.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
			}
		}, new IntentFilter(AndroidGateway.ACTION_ETHERNET_CONFIG_CHANGED));

		// boot
		application.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		shadowOf(Looper.getMainLooper()).idle();
		Intent started = shadowOf(application).getNextStartedService();
		ServiceController<DiscoveryClientService> controller = Robolectric.buildService(DiscoveryClientService.class, started)
			.create().startCommand(0, 1);

		long end = System.currentTimeMillis() + 1000L * Integer.getInteger("discovery.seconds", 60);
		while (System.currentTimeMillis() < end)
		{
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}

		// shutdown
		application.sendBroadcast(new Intent(Intent.ACTION_SHUTDOWN));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(started.getComponent(), shadowOf(application).getNextStoppedService().getComponent());
		controller.destroy();
	}
}
