package pl.brilemex.client;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(StubServerRunner.class)
public class OfflineTest {

	@Test
	public void taskStartedOfflineShowsTheBannerAndItsCloseButtonHidesIt() throws Exception {
		TestApp.loggedIn();
		MainActivity main = TestApp.openMain();
		ConnectivityManager connectivity = (ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE);
		for (int type : new int[] { ConnectivityManager.TYPE_WIFI, ConnectivityManager.TYPE_MOBILE }) {
			shadowOf(connectivity).setNetworkInfo(type, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
					type, 0, false, NetworkInfo.State.DISCONNECTED));
		}
		View banner = main.findViewById(R.id.layout_offline);
		assertEquals(View.GONE, banner.getVisibility());

		main.getSupportActionBar().setSelectedNavigationItem(1);
		TestApp.idleUntil(() -> banner.getVisibility() == View.VISIBLE);
		main.findViewById(R.id.offline_close).performClick();
		assertEquals(View.GONE, banner.getVisibility());
	}
}
