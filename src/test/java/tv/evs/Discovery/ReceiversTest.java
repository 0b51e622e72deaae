/*
 * Checks the app's broadcast receivers: boot completed must start DiscoveryClientService and
 * shutdown must stop it. Robolectric records started and stopped service intents in queues instead
 * of running the service, so each test reads the next intent from those queues.
 */
package tv.evs.Discovery;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ReceiversTest
{
	private final Application application = RuntimeEnvironment.getApplication();

	@Test
	public void bootCompletedStartsTheService()
	{
		application.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		// Broadcasts are delivered through the main looper; without idling it, the receiver has
		// not run and the queue is still empty.
		shadowOf(Looper.getMainLooper()).idle();

		Intent started = shadowOf(application).getNextStartedService();
		assertEquals(DiscoveryClientService.class.getName(), started.getComponent().getClassName());
	}

	@Test
	public void shutdownStopsTheService()
	{
		application.sendBroadcast(new Intent(Intent.ACTION_SHUTDOWN));
		shadowOf(Looper.getMainLooper()).idle();

		Intent stopped = shadowOf(application).getNextStoppedService();
		assertEquals(DiscoveryClientService.class.getName(), stopped.getComponent().getClassName());
	}
}
