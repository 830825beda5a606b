/*
 * Tests how the app reacts to a lost network, to memory-trim callbacks, and to analytics logging,
 * driving its screens against a local server started by the inherited test case. The network tests
 * set the shadow connectivity manager's active network to null and back. They broadcast
 * CONNECTIVITY_ACTION so the app rechecks the network. Counting login requests on the server shows
 * when the app has reconnected.
 */
package com.brirolor.fierygo;

import android.app.Application;
import android.content.ComponentCallbacks2;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.brirolor.fierygo.fiery.Fiery;
import com.brirolor.fierygo.fieryui.FierysActivity;
import com.brirolor.fierygo.fieryui.FierysViewData;
import com.brirolor.fierygo.fieryui.InfoActivity;
import com.brirolor.fierygo.fieryui.LoginActivity;
import com.brirolor.fierygo.fieryui.WifiDownActivity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class BackgroundTest extends AppTestCase {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The shadowed ConnectivityManager that the network tests change; Robolectric rebuilds it for
     * each test.
     */
    private final ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);

    @Test
    public void connectivityChangeWithoutNetworkOpensWifiDownUntilTheNetworkReturns() throws Exception {
        startServer();
        FierysActivity fierys = addServer();
        shadowOf(fierys).clickMenuItem(R.id.action_addFiery);
        LoginActivity login = next(LoginActivity.class);
        // Kept so the same network can be restored later in the test.
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        shadowOf(connectivity).setActiveNetworkInfo(null);
        // Waiting for one open web socket makes sure the event stream exists, so closing the
        // sockets actually cuts a live connection.
        waitUntil("the event stream", () -> server.openWebSockets() == 1);
        server.closeWebSockets();
        waitUntil("the server to disconnect", () -> FierysViewData.getFierysViewData().getFiery(0).getStatus() == Fiery.FieryStatus.DISCONNECTED);
        // The broadcast comes only after the server shows DISCONNECTED, so the app reacts to a
        // disconnected server with no network.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idle();
        assertTrue(login.isFinishing());
        WifiDownActivity wifiDown = next(WifiDownActivity.class);

        shadowOf(connectivity).setActiveNetworkInfo(network);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // Once the network returns, the Wi-Fi-down screen finishes and the server list is on top
        // again.
        assertSame(fierys, back());
        assertTrue(wifiDown.isFinishing());
        // Two logins: one when the server was added and one after the reconnect.
        waitUntil("the server to reconnect", () -> logins() == 2);
        waitForConnection(fierys.findViewById(R.id.fierysList), server.address());
    }

    @Test
    public void resumeWithoutNetworkOpensWifiDown() throws Exception {
        startServer();
        addServer();
        shadowOf(connectivity).setActiveNetworkInfo(null);
        // Hiding the app with TRIM_MEMORY_UI_HIDDEN and returning causes a resume; with no network
        // that resume must open the Wi-Fi-down screen.
        hideAndReturn(ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN);
        next(WifiDownActivity.class);
    }

    @Test
    public void lowMemoryDisconnectsAndClosesServerScreensAndTheNextResumeReconnects() throws Exception {
        startServer();
        FierysActivity fierys = addServer();
        shadowOf(fierys).clickMenuItem(R.id.action_addFiery);
        LoginActivity login = next(LoginActivity.class);
        // TRIM_MEMORY_COMPLETE must close the login screen. The resume then logs in a second time,
        // and the logout request shows that a disconnect happened.
        assertSame(fierys, hideAndReturn(ComponentCallbacks2.TRIM_MEMORY_COMPLETE));
        assertTrue(login.isFinishing());
        waitUntil("the server to reconnect", () -> logins() == 2);
        waitForConnection(fierys.findViewById(R.id.fierysList), server.address());
        assertTrue(server.requests().toString().contains("POST /live/logout"));
    }

    @Test
    public void analyticsRecordsScreensAndEventsWithTheirNamesAndLabels() throws Exception {
        startServer();
        shadowOf(addServer()).clickMenuItem(R.id.action_info);
        next(InfoActivity.class);
        StringBuilder log = new StringBuilder();
        // Each hit logged under the "Analytics" tag goes on its own line, so every expected
        // fragment can be found in one joined string, which is also printed if an assertion fails.
        ShadowLog.getLogsForTag("Analytics").forEach(hit -> log.append(hit.msg).append('\n'));
        for (String hit : new String[] {"&ea=App Launched", "&ea=App Registered", "&cd=About App",
                "&ea=Fierys Table, &ec=Fiery Added, &el=Stand-in Press 1000"}) {
            assertTrue(log.toString(), log.toString().contains(hit));
        }
    }

    /**
     * Counts only requests whose text is exactly "POST /live/login"; adding a server and one
     * reconnect give 2.
     */
    private long logins() {
        return server.requests().stream().filter(r -> r.toString().equals("POST /live/login")).count();
    }
}
