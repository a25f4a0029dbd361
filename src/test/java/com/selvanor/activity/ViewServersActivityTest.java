/*
 * Drives the server screen under Robolectric with both VPN services bound in advance. Each test
 * stores sign-in settings, opens the screen and clicks row check boxes, then plays the recorded
 * activity and service starts by hand, because Robolectric records starts without running them.
 * OpenConnect rows go through GrantPermissionsActivity and OpenVpnService against a loopback
 * socket, and OpenVPN rows go through LaunchVPN and OpenVPNService. Results are read from the
 * service state, VpnStatus.mLastLevel, the check boxes and Application.isConnected.
 */
package com.selvanor.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;
import android.util.Base64;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.utils.UserDefaults;

import com.selvanor.Application;
import com.selvanor.model.Server;
import com.selvanor.pro.R;
import com.selvanor.service.OpenVpnService;

import de.blinkt.openvpn.LaunchVPN;
import de.blinkt.openvpn.VpnProfile;
import de.blinkt.openvpn.core.ConnectionStatus;
import de.blinkt.openvpn.core.OpenVPNService;
import de.blinkt.openvpn.core.ProfileManager;
import de.blinkt.openvpn.core.VpnStatus;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

@RunWith(RobolectricTestRunner.class)
public class ViewServersActivityTest {

    private final android.app.Application app = RuntimeEnvironment.getApplication();
    private final ShadowApplication shadowApp = shadowOf(app);
    /**
     * JUnit builds a new test object for each test, so every test gets fresh service instances,
     * and bind registers each one's binder for the activity's bind.
     */
    private final OpenVpnService openConnect = bind(new Intent(app, OpenVpnService.class), OpenVpnService.class);
    /**
     * The START_SERVICE action makes onBind return the stop binder, and Robolectric hands that
     * binder only to a bind whose intent matches this one.
     */
    private final OpenVPNService openVpn = bind(new Intent(app, OpenVPNService.class).setAction(OpenVPNService.START_SERVICE), OpenVPNService.class);

    private <T extends Service> T bind(Intent intent, Class<T> type) {
        T service = Robolectric.setupService(type);
        shadowApp.setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), service.onBind(intent));
        return service;
    }

    // Stores the sign-in's settings, a good entry for each address and a bad one last, and opens the screen.
    private ActivityController<ViewServersActivity> launch(String... ips) {
        StringBuilder list = new StringBuilder("[");
        for (String ip : ips) {
            list.append("{'ip':'").append(ip).append("','bundleName':'b','ipName':'n','note':'','typeTxt':'t','priority':'1','config':'','type':0},");
        }
        // commit() writes synchronously, so the activity built next reads these values; the
        // trailing {'ip':'bad'} entry has no other field.
        app.getSharedPreferences(UserDefaults.PREFS_NAME, 0).edit().putInt("remainingDays", 12).putString("userName", "user")
                .putString("password", "pass").putString("serverList", list + "{'ip':'bad'}]").commit();
        ActivityController<ViewServersActivity> controller = Robolectric.buildActivity(ViewServersActivity.class).setup();
        shadowApp.clearStartedServices(); // the bindings are recorded as starts
        return controller;
    }

    private static View row(Activity activity, int row, int id) {
        // Runs pending layout and posted updates first, so the row views and their check states
        // are current when read.
        shadowOf(Looper.getMainLooper()).idle();
        return ((RecyclerView) activity.findViewById(R.id.recycleView)).getChildAt(row).findViewById(id);
    }

    private static void assertChecked(Activity activity, int checkedRow) {
        // Checks five rows, the number of network names the first test expects.
        for (int row = 0; row < 5; row++) {
            assertEquals(row == checkedRow, ((CheckBox) row(activity, row, R.id.cb_connected)).isChecked());
        }
    }

    // Checks a row, answers the consent request and starts the service with the Intent that was started.
    private void pick(Activity activity, int row, int consent) throws InterruptedException {
        row(activity, row, R.id.cb_connected).performClick();
        // The click is expected to start GrantPermissionsActivity, so its recorded intent, which
        // carries the UUID extra, is used to build it.
        GrantPermissionsActivity grant = Robolectric.buildActivity(GrantPermissionsActivity.class, shadowApp.getNextStartedActivity()).create().get();
        shadowOf(grant).receiveResult(shadowApp.getNextStartedActivity(), consent, null);
        Intent started = shadowApp.getNextStartedService();
        // Null after a refusal, because GrantPermissionsActivity starts the service only on
        // RESULT_OK.
        if (started != null) {
            openConnect.onStartCommand(started, 0, 1);
            // Polls at most 200 × 25 ms = 5 s; the loop also ends at 6, a failed connect, since 6
            // is not below 5.
            for (int i = 0; i < 200 && openConnect.getConnectionState() < 5; i++) {
                Thread.sleep(25);
            }
            Thread.sleep(200); // the worker posts its last update right after setting the state
        }
    }

    @Test
    public void showsRemainingDaysAndFiveNetworks() {
        ViewServersActivity activity = launch("127.0.0.1:1", "127.0.0.2:2").get();
        assertEquals("Expire in 12 Days", ((TextView) activity.findViewById(R.id.tv_remaining_days)).getText().toString());
        assertTrue(activity.getBaseContext() instanceof CalligraphyContextWrapper);
        // The count is 2 and not 3, so the trailing entry that has only an ip is not kept.
        assertEquals(2, activity.servers.size());
        String[] names = {"etisalat_wifi", "etisalat_wifi2", "etisalat_data", "du-Network", "Du_DIRECT"};
        for (int row = 0; row < 5; row++) {
            assertEquals(names[row], ((TextView) row(activity, row, R.id.tv_server_name)).getText().toString());
            // Each of the five rows is backed by one of the two stored addresses.
            assertTrue(Arrays.asList("127.0.0.1:1", "127.0.0.2:2").contains(activity.displayedServers.get(row).ip));
        }
        // With no stored servers, no rows are displayed.
        assertEquals(0, launch().get().displayedServers.size());
    }

    @Test
    public void pickAndDropOverOpenConnect() throws Exception {
        // Backlog 1 on a free loopback port: the system completes the TCP handshake without
        // accept(), so the service's connect succeeds.
        try (ServerSocket gateway = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            ViewServersActivity activity = launch("127.0.0.1:" + gateway.getLocalPort()).get();
            pick(activity, 1, Activity.RESULT_OK);
            assertEquals(5, openConnect.getConnectionState());
            assertChecked(activity, 1);
            assertTrue(Application.isConnected);

            // A second click unchecks the row; state 6 is asserted with no wait, so the stop is
            // expected to happen synchronously.
            row(activity, 1, R.id.cb_connected).performClick();
            assertEquals(6, openConnect.getConnectionState());
            assertChecked(activity, -1);
            assertFalse(Application.isConnected);
        }
    }

    @Test
    public void refusedGatewayOrConsentLeavesNoConnection() throws Exception {
        // Opening and closing a socket leaves a loopback port with nothing listening, so the
        // connect is refused and the service reports 6.
        ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        closed.close();
        ViewServersActivity activity = launch("127.0.0.1:" + closed.getLocalPort()).get();
        pick(activity, 3, Activity.RESULT_OK);
        assertEquals(6, openConnect.getConnectionState());
        assertChecked(activity, -1);

        row(activity, 3, R.id.cb_connected).performClick();
        // With RESULT_CANCELED no service is started, and the earlier start was already taken by
        // getNextStartedService, so the list of started services is empty.
        pick(activity, 2, Activity.RESULT_CANCELED);
        assertEquals(0, shadowApp.getAllStartedServices().size());
    }

    @Test
    public void connectAndStopOverOpenVpn() throws Exception {
        ViewServersActivity activity = launch("127.0.0.1:1195").get();
        Server server = activity.displayedServers.get(2);
        server.type = 1;
        server.config = Base64.encodeToString("client\nremote remoteIP\n".getBytes(), Base64.DEFAULT);
        row(activity, 2, R.id.cb_connected).performClick();
        Robolectric.buildActivity(LaunchVPN.class, shadowApp.getNextStartedActivity()).create();
        openVpn.onStartCommand(shadowApp.getNextStartedService(), 0, 1);
        assertEquals(ConnectionStatus.LEVEL_CONNECTED, VpnStatus.mLastLevel);
        assertChecked(activity, 2);
        assertTrue(Application.isConnected);

        VpnProfile profile = ProfileManager.getInstance(app).getProfileByName("sym-vpn");
        assertEquals(Arrays.asList("127.0.0.1", "1195", "user", "pass"),
                Arrays.asList(profile.mServerName, profile.mServerPort, profile.mUsername, profile.mPassword));
        activity.connectServerVpn(server);
        // Connecting the same server again is expected to remove the earlier sym-vpn profile, so
        // its UUID is no longer found.
        assertNull(ProfileManager.get(app, profile.getUUID().toString()));

        activity.stopVpn();
        // stopVpn must bring the level to LEVEL_NOTCONNECTED, uncheck every row and clear the
        // flag.
        assertEquals(ConnectionStatus.LEVEL_NOTCONNECTED, VpnStatus.mLastLevel);
        assertChecked(activity, -1);
        assertFalse(Application.isConnected);
    }

    @Test
    public void badOpenVpnConfigStartsNothing() {
        ViewServersActivity activity = launch("127.0.0.1:1195").get();
        Server server = activity.displayedServers.get(0);
        server.type = 1;
        // Two failing configs: text that is not valid Base64, and valid Base64 of a config with no
        // remote line; each click must start nothing, store no profile and leave every row
        // unchecked.
        for (String config : new String[] {"not*base64", Base64.encodeToString("client\n".getBytes(), Base64.DEFAULT)}) {
            server.config = config;
            row(activity, 0, R.id.cb_connected).performClick();
            assertNull(shadowApp.getNextStartedActivity());
            assertNull(ProfileManager.getInstance(app).getProfileByName("sym-vpn"));
            assertChecked(activity, -1);
        }
    }

    @Test
    public void pauseUnbindsBothServicesAndStopsListening() {
        ActivityController<ViewServersActivity> controller = launch("127.0.0.1:1195");
        // Setup bound both services; pause must unbind both.
        assertEquals(2, shadowApp.getBoundServiceConnections().size());
        controller.pause();
        assertEquals(2, shadowApp.getUnboundServiceConnections().size());
        // With isOpenConnect false, a CONNECTED update would mark row 0 if the screen still
        // listened, so the unchecked row shows its listener was removed.
        Application.isOpenConnect = false;
        VpnStatus.updateStateString("CONNECTED", "", 0, ConnectionStatus.LEVEL_CONNECTED);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(controller.get().displayedServers.get(0).isConnected);
    }
}
