/*
 * Runs WireGuardProvider under Robolectric against the in-process GoBackend, whose single static
 * tunnel state is shared by every provider and test. Every listener call lands as "STATUS message"
 * in a blocking queue, so tests read events in order and can prove none are left over. A reset of
 * the singleton through reflection gives each test a fresh provider. The after-hook forces the
 * tunnel down so state does not leak between tests.
 */
package com.renlaro.proxy.vpn;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;

import com.wireguard.android.backend.GoBackend;
import com.wireguard.android.backend.Tunnel;
import com.wireguard.config.Config;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Field;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WireGuardProviderTest {
    private static final String ENDPOINT = "Endpoint = 127.0.0.1:51820";

    private final Application app = RuntimeEnvironment.getApplication();
    private final BlockingQueue<String> events = new LinkedBlockingQueue<>();
    private final VpnProvider.Listener listener = (status, message) -> events.add(status + " " + message);
    private WireGuardProvider provider;

    @Before public void setUp() throws Exception {
        // The provider is a process-wide singleton: each test gets one on its own application.
        field("instance").set(null, null);
        provider = WireGuardProvider.getInstance(app);
        provider.setListener(listener);
    }

    @After public void takeTunnelDown() throws Exception {
        // Going through the backend makes it call back the provider's own tunnel, just as an
        // outside drop would.
        new GoBackend(app).setState((Tunnel) field("tunnel").get(provider), Tunnel.State.DOWN, null);
    }

    @Test public void connectReportsConnectedOnceAndStartsGuardService() throws Exception {
        connect(config(ENDPOINT));
        assertEquals(VpnStatus.CONNECTED, provider.getStatus());
        assertEquals(VpnGuardService.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());
        // A second connect while already connected must report nothing and must not start the
        // guard service again.
        provider.connect(config(ENDPOINT));
        assertTrue(events.isEmpty());
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test public void connectWithoutHandshakeEndsInError() throws Exception {
        // An empty peer line leaves the peer without an endpoint, so the backend reports no
        // handshake and the provider must give up.
        provider.connect(config(""));
        assertEquals("CONNECTING null", next());
        assertEquals("ERROR Не удалось подключиться", next());
        assertEquals(Tunnel.State.DOWN, new GoBackend(app).getState(null));
        assertNotNull(shadowOf(app).getNextStoppedService());
    }

    @Test public void disconnectTakesTunnelDown() throws Exception {
        // Disconnecting while already disconnected must report nothing.
        provider.disconnect();
        assertTrue(events.isEmpty());
        connect(config(ENDPOINT));
        provider.disconnect();
        assertEquals("DISCONNECTING null", next());
        assertEquals("DISCONNECTED null", next());
        assertEquals(Tunnel.State.DOWN, new GoBackend(app).getState(null));
        assertNotNull(shadowOf(app).getNextStoppedService());
    }

    @Test public void sessionTrafficSumsAllPeers() throws Exception {
        connect(config(ENDPOINT, ENDPOINT));
        Thread.sleep(1_500);
        // Two peers with endpoints each report 92 and 148 bytes, so the sums are 184 and 296.
        assertArrayEquals(new long[]{2 * 92, 2 * 148}, provider.getSessionTraffic());
    }

    @Test public void tunnelDropDisconnects() throws Exception {
        connect(config(ENDPOINT));
        takeTunnelDown();
        assertEquals("DISCONNECTED null", next());
        assertNotNull(shadowOf(app).getNextStoppedService());
    }

    @Test public void throwingListenerDoesNotStopOthersAndNoneIsCalledTwice() throws Exception {
        // Registration order is listener removed, a throwing listener added, then the queue
        // listener added twice. connect still sees exactly one CONNECTING and one CONNECTED. The
        // empty queue at the end shows the double add was kept as one and that a single remove
        // drops it.
        provider.removeListener(listener);
        provider.setListener((status, message) -> { throw new IllegalStateException(); });
        provider.setListener(listener);
        provider.setListener(listener);
        connect(config(ENDPOINT));
        provider.removeListener(listener);
        provider.disconnect();
        assertTrue(events.isEmpty());
    }

    @Test public void providerStartsConnectedWhileTunnelIsUp() throws Exception {
        connect(config(ENDPOINT));
        // A provider created while the backend tunnel is still up must read that state, not assume
        // DISCONNECTED.
        field("instance").set(null, null);
        assertEquals(VpnStatus.CONNECTED, WireGuardProvider.getInstance(app).getStatus());
    }

    @Test public void guardServiceRunsInForeground() {
        VpnGuardService service = Robolectric.buildService(VpnGuardService.class).create().startCommand(0, 1).get();
        assertNotNull(shadowOf(service).getLastForegroundNotification());
    }

    private void connect(VpnConfig config) throws Exception {
        provider.connect(config);
        assertEquals("CONNECTING null", next());
        assertEquals("CONNECTED null", next());
    }

    /**
     * Times out with null after fifteen seconds, so a missing event fails the assertion instead of
     * hanging the test.
     */
    private String next() throws InterruptedException { return events.poll(15, TimeUnit.SECONDS); }

    private static Field field(String name) throws Exception {
        Field field = WireGuardProvider.class.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    /** One peer for each of peerLines (its Endpoint line, or none), each with its own key. */
    private static VpnConfig config(String... peerLines) throws Exception {
        StringBuilder text = new StringBuilder("[Interface]\nPrivateKey = " + key(0) + "\nAddress = 10.0.0.2/32\n");
        for (int i = 0; i < peerLines.length; i++) {
            text.append("[Peer]\nPublicKey = ").append(key(i + 1)).append("\nAllowedIPs = 0.0.0.0/0\n")
                    .append(peerLines[i]).append('\n');
        }
        return new VpnConfig(new Server("test"), Config.parse(new ByteArrayInputStream(text.toString().getBytes())));
    }

    /**
     * Keys differ only in their first character, so each index gives a distinct key.
     */
    private static String key(int i) { return (char) ('A' + i) + "AAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAA="; }
}
