/*
 * Checks how the app reacts to having no network by making Robolectric's shadow
 * ConnectivityManager report Wi-Fi and mobile as disconnected. One test drives MainActivity and
 * its offline banner; the other calls the Utils network checks directly.
 */
package pl.brilemex.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowNetworkInfo;

import pl.brilemex.client.util.Utils;

@RunWith(StubServerRunner.class)
public class OfflineTest {

	@Test
	public void taskStartedOfflineShowsTheBannerAndItsCloseButtonHidesIt() throws Exception {
		TestApp.loggedIn();
		MainActivity main = TestApp.openMain();
		ConnectivityManager connectivity = (ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE);
		for (int type : new int[] { ConnectivityManager.TYPE_WIFI, ConnectivityManager.TYPE_MOBILE }) {
			// Each type is reported as DISCONNECTED and not available.
			shadowOf(connectivity).setNetworkInfo(type, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
					type, 0, false, NetworkInfo.State.DISCONNECTED));
		}
		View banner = main.findViewById(R.id.layout_offline);
		// The banner stays hidden while the network is down until a task is started.
		assertEquals(View.GONE, banner.getVisibility());

		// Switching to tab 1 starts the task that is expected to show the banner.
		main.getSupportActionBar().setSelectedNavigationItem(1);
		TestApp.idleUntil(() -> banner.getVisibility() == View.VISIBLE);
		main.findViewById(R.id.offline_close).performClick();
		assertEquals(View.GONE, banner.getVisibility());
	}

	/** A Wi-Fi-only tablet has no mobile network info at all. */
	@Test
	public void deviceWithoutMobileRadioIsOfflineWhenWifiIsOff() {
		Context context = TestApp.context();
		ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
		// With no mobile info at all, both checks must report offline rather than fail on the
		// null.
		shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
		assertFalse(Utils.checkNetworkStatus(context));
		assertFalse(Utils.canDownload(context));
	}
}
