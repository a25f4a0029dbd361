/*
 * Lists VPN servers read from a stored JSON string and connects to the row the user checks, using
 * either an OpenVPN profile built from the server's Base64 config or an OpenConnect profile. The
 * parsed list only supplies addresses for a five-row displayed list that the adapter shows.
 * Checking a row stores its position, stops any running tunnel and starts the matching kind of
 * connection. Status callbacks from the OpenVPN side (updateState) and from the OpenConnect
 * connector (updateOpenConnectUI) both clear every row's flag, re-mark the row at the stored
 * position and set the shared Application.isConnected flag, and Application.isOpenConnect decides
 * which of the two reacts. onResume creates the connector, binds the service and registers
 * listeners, and onPause undoes all three.
 */
package com.selvanor.activity;

import android.annotation.SuppressLint;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Base64;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.openconnect.VpnProfile;
import app.openconnect.core.VPNConnector;
import app.utils.UserDefaults;

import com.selvanor.Application;
import com.selvanor.adapter.ServerListAdapter;
import com.selvanor.model.Server;
import com.selvanor.pro.R;
import com.selvanor.service.OpenVpnService;

import de.blinkt.openvpn.LaunchVPN;
import de.blinkt.openvpn.core.ConfigParser;
import de.blinkt.openvpn.core.ConnectionStatus;
import de.blinkt.openvpn.core.IOpenVPNServiceInternal;
import de.blinkt.openvpn.core.OpenVPNService;
import de.blinkt.openvpn.core.ProfileManager;
import de.blinkt.openvpn.core.VpnStatus;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONObject;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class ViewServersActivity extends AppCompatActivity implements View.OnClickListener, ServerListAdapter.ServerCheckedChangedListener, VpnStatus.ByteCountListener, VpnStatus.StateListener  {

    /**
     * Created in onCreate; onServerChanged and both status handlers push displayedServers back
     * into it after changing row flags.
     */
    ServerListAdapter adapter;
    private RecyclerView mRecyclerView;
    private TextView tvRemainingDays;
    /**
     * Binder to the OpenVPN service, set once the bind made in onResume completes and cleared on
     * disconnect, so stopVpn checks it for null.
     */
    private IOpenVPNServiceInternal mService;

    /**
     * Recreated on every onResume; its service field is read by updateOpenConnectUI and stopVpn,
     * which both check it for null.
     */
    private VPNConnector mConn;

    /**
     * Filled by parseServers and used only as a pool of addresses for displayedServers.
     */
    ArrayList<Server> servers = new ArrayList<>();
    /**
     * The rows the adapter shows; the position saved in UserDefaults indexes this list, not
     * servers.
     */
    ArrayList<Server> displayedServers = new ArrayList<>();

    // Shows fixed network names, each backed by a randomly picked real server address
    private ArrayList<Server> getDummyServerList() {
        Random random = new Random();
        displayedServers = new ArrayList<>();
        // With no parsed servers the empty list is returned at once, since Random.nextInt(0) would
        // throw.
        if (servers.isEmpty()) {
            return displayedServers;
        }
        // Each pick is independent, so rows can share an address; with three parsed servers every
        // row gets index 0, 1 or 2.
        displayedServers.add(new Server("etisalat_wifi", servers.get(random.nextInt(servers.size())).ip));
        displayedServers.add(new Server("etisalat_wifi2", servers.get(random.nextInt(servers.size())).ip));
        displayedServers.add(new Server("etisalat_data", servers.get(random.nextInt(servers.size())).ip));
        displayedServers.add(new Server("du-Network", servers.get(random.nextInt(servers.size())).ip));
        displayedServers.add(new Server("Du_DIRECT", servers.get(random.nextInt(servers.size())).ip));
        return displayedServers;
    }

    private ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {

            // asInterface wraps the binder so calls go through the AIDL interface whether the
            // service is local or remote.
            mService = IOpenVPNServiceInternal.Stub.asInterface(service);

        }


        @Override
        public void onServiceDisconnected(ComponentName className) {
            mService = null;
        }

    };

    @SuppressLint("SetTextI18n")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_server_list);
        tvRemainingDays = findViewById(R.id.tv_remaining_days);
        UserDefaults userDefaults = new UserDefaults(getApplicationContext());
        tvRemainingDays.setText("Expire in " + userDefaults.getRemainingDays() + " Days");

        // Must run before getDummyServerList, which reads the servers field; the return value is
        // ignored and only the field is used.
        parseServers(userDefaults.getServerList());

        mRecyclerView = findViewById(R.id.recycleView);
        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(getApplicationContext());
        mRecyclerView.setLayoutManager(layoutManager);
        mRecyclerView.setHasFixedSize(true);
        mRecyclerView.setClipToPadding(true);
        // The activity is passed both as context and as the ServerCheckedChangedListener that
        // receives onServerChanged.
        adapter = new ServerListAdapter(this, getDummyServerList(), this);
        mRecyclerView.setAdapter(adapter);

    }



    @Override
    public void onClick(View v) {
        switch (v.getId()) {

        }
    }

    @Override
    protected void onPause() {

        mConn.stopActiveDialog();
        mConn.unbind();

        super.onPause();
        // Listeners are removed so no status update touches the rows while paused; onResume adds
        // them again.
        VpnStatus.removeStateListener(this);
        VpnStatus.removeByteCountListener(this);
        unbindService(mConnection);
    }

    @Override
    protected void onResume() {

        super.onResume();

        // onUpdate is forwarded through runOnUiThread because updateOpenConnectUI changes row
        // flags and the adapter, which belong to the UI thread.
        mConn = new VPNConnector(ViewServersActivity.this, true) {
            @Override
            public void onUpdate(OpenVpnService service) {

                ViewServersActivity.this.runOnUiThread(()->{
                    updateOpenConnectUI();
                });
            }
        };

        Intent intent = new Intent(this, OpenVPNService.class);
        intent.setAction("de.blinkt.openvpn.START_SERVICE");
        // BIND_AUTO_CREATE creates the service if needed; mConnection then fills mService.
        bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
        VpnStatus.addStateListener(this);
        VpnStatus.addByteCountListener(this);
    }


    /**
     * Does nothing while the OpenVPN path is active or before the connector has a service. All
     * rows are cleared first, so at most the stored row ends marked. States 1, 3, 4 and 5 mark the
     * stored row, state 6 leaves it unmarked, and only state 5 sets Application.isConnected to
     * true; any other state leaves every row unmarked and the global flag unchanged. For example,
     * state 3 with stored position 2 and five rows marks row 2 and sets the flag false.
     */
    final void updateOpenConnectUI() {
        if(!Application.isOpenConnect)
        {
            return;
        }
        if(mConn == null || mConn.service == null)
        {
            return;
        }
        int connectionState = mConn.service.getConnectionState();

        // The saved position indexes the displayed rows.
        ArrayList<Server> servers = displayedServers;
        for(int i=0; i<servers.size(); i++)
        {
            servers.get(i).isConnected = false;
        }
        int selectedPosition = new UserDefaults(getApplicationContext()).getSelectedServerPosition();
        switch (connectionState) {
            case 1:
                Application.isConnected = false;
                // Only the upper bound is checked.
                if(selectedPosition<servers.size()){
                    servers.get(selectedPosition).isConnected = true;
                }
                break;
            case 3:
                Application.isConnected = false;
                if(selectedPosition<servers.size()){
                    servers.get(selectedPosition).isConnected = true;
                }
                break;
            case 4:
                Application.isConnected = false;
                if(selectedPosition<servers.size()){
                    servers.get(selectedPosition).isConnected = true;
                }
                break;
            case 5:
                Application.isConnected = true;
                if(selectedPosition<servers.size()){
                    servers.get(selectedPosition).isConnected = true;
                }
                break;
            case 6:
                Application.isConnected = false;
                if(selectedPosition<servers.size()){
                    servers.get(selectedPosition).isConnected = false;
                }
                break;
        }
        adapter.setData(displayedServers);
    }

    /**
     * Fills the servers field from a JSON array of objects, and every key read here is required,
     * since getString and getInt throw when one is missing. On any exception the stack trace is
     * printed and an empty list is returned, but the field keeps the entries added before the
     * failure. For example, an array whose second object lacks "note" leaves one server in the
     * field and returns an empty list.
     */
    ArrayList<Server> parseServers(String str) {
        servers = new ArrayList<Server>();
        try {
            JSONArray array = new JSONArray(str);
            for (int i=0; i<array.length(); i++) {
                JSONObject object = array.getJSONObject(i);
                if(object != null) {
                    Server server = new Server();
                    server.ip = object.getString("ip");
                    server.bundleName = object.getString("bundleName");
                    server.ipName = object.getString("ipName");
                    server.note = object.getString("note");
                    server.typeTxt = object.getString("typeTxt");
                    server.priority = object.getString("priority");
                    server.config = object.getString("config");
                    server.type = object.getInt("type");

                    servers.add(server);
                }
            }
            return servers;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return new ArrayList<Server>();
    }

    /**
     * Builds and starts an OpenVPN profile under the fixed name sym-vpn; any earlier profile with
     * that name is removed first, so this code keeps at most one such profile stored.
     */
    void connectServerVpn(Server server) {
        try {
            ProfileManager pm = ProfileManager.getInstance(this);
            de.blinkt.openvpn.VpnProfile profile = pm.getProfileByName("sym-vpn");
            if (profile != null) {
                pm.removeProfile(this, profile);
            }
            // server.config is Base64 text of the OpenVPN config. Any decode, parse or save
            // failure is only logged, the entry is unmarked and no connection starts.
            byte[] data = Base64.decode(server.config, Base64.DEFAULT);
            String config = new String(data, "UTF-8");
            UserDefaults userDefaults = new UserDefaults(getApplicationContext());
            // The address is saved before the config is parsed, so it stays stored even when a
            // later step fails.
            userDefaults.setOpenvpnServer(server.ip);
            userDefaults.save();
            String serverIp = server.ip;
            config = config.replace("remoteIP", serverIp.contains(":") ? serverIp.replace(":", " ") : serverIp);

            StringReader reader = new StringReader(config);
            BufferedReader br = new BufferedReader(reader);
            ConfigParser configParser = new ConfigParser();


            configParser.parseConfig(br);
            de.blinkt.openvpn.VpnProfile vpnProfile = configParser.convertProfile();
            // The fixed name lets the next call find and replace this profile; the stored user
            // name and password are attached to it.
            vpnProfile.mName = "sym-vpn";
            vpnProfile.mUsername = userDefaults.getUserName();
            vpnProfile.mPassword = userDefaults.getPassword();
            // The profile is added, saved and the profile list saved before launch, so it is
            // stored before LaunchVPN is started with its UUID.
            pm.addProfile(vpnProfile);
            pm.saveProfile(this, vpnProfile);
            pm.saveProfileList(this);
            launchVpnProfile(vpnProfile);
        } catch (Exception e) {
            e.printStackTrace();
            server.isConnected = false;
        }

    }



    void launchVpnProfile(de.blinkt.openvpn.VpnProfile profile) {
        Intent intent = new Intent(getApplicationContext(), LaunchVPN.class);
        // The profile is handed over only as its UUID string in the shortcut extra.
        intent.putExtra("de.blinkt.openvpn.shortcutProfileUUID", profile.getUUID().toString());
        intent.setAction(Intent.ACTION_MAIN);
        startActivity(intent);
    }

    /**
     * Reads the whole stream in 512-byte chunks and decodes it with the platform default charset;
     * on an IOException the bytes read so far are returned.
     */
    private String readTextFile(InputStream inputStream) {
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        byte[] buf = new byte[512];
        int len;
        try {
            while ((len = inputStream.read(buf)) != -1) {
                outputStream.write(buf, 0, len);
            }
            outputStream.close();
            inputStream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return outputStream.toString();
    }

    /**
     * Stops both kinds of tunnel: the OpenConnect one through the connector if it has a service,
     * then the OpenVPN one through the bound service when VpnStatus reports an active VPN. The
     * connected profile is marked disconnected before the stop call, and a RemoteException is only
     * logged.
     */
    void stopVpn() {
        if(mConn != null && mConn.service != null) {
            mConn.service.stopVPN();
        }

        if(VpnStatus.isVPNActive()) {
            ProfileManager.setConntectedVpnProfileDisconnected(this);
            if (mService != null) {
                try {
                    mService.stopVPN(false);
                } catch (RemoteException e) {
                    VpnStatus.logException(e);
                }
            }
        }
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context so Calligraphy can apply its fonts to the views this activity
        // inflates.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }


    /**
     * Called by the adapter when a row is checked or unchecked. Checking stops any running tunnel,
     * marks only the chosen row, stores its position and starts the connection named by the
     * server's type: 1 uses OpenVPN, any other value OpenConnect. Application.isOpenConnect is set
     * before connecting, which decides whether updateState or updateOpenConnectUI reacts to later
     * status. Unchecking, or a check with no rows, clears every flag and stops the tunnel.
     */
    @Override
    public void onServerChanged(boolean isChecked, int position) {
        if (isChecked && displayedServers.size()>0) {
            stopVpn();
            for(int i=0; i<displayedServers.size(); i++){
                displayedServers.get(i).isConnected = false;
            }
            displayedServers.get(position).isConnected = true;

            UserDefaults userDefaults = new UserDefaults(getApplicationContext());
            // Both status handlers read this position back to re-mark the row, so it is saved
            // before the connection starts.
            userDefaults.setSelectedServerPosition(position);
            userDefaults.save();

            Server server = displayedServers.get(position);

            if (server.type == 1) {
                Application.isOpenConnect = false;
                connectServerVpn(server);
            } else {
                Application.isOpenConnect = true;
                connectAnyConnectServer(server.ip);
            }
        } else{
            for(int i=0; i<displayedServers.size(); i++){
                displayedServers.get(i).isConnected = false;
            }
            stopVpn();
        }
        adapter.setData(displayedServers);
    }

    /**
     * Stores the address for the OpenConnect side, then reuses the first stored profile and
     * creates one only when none exist.
     */
    void connectAnyConnectServer(String serverIp) {
        UserDefaults userDefaults = new UserDefaults(getApplicationContext());
        userDefaults.setAnyConnectServer(serverIp);
        userDefaults.save();
        VpnProfile vpnProfile;
        if (app.openconnect.core.ProfileManager.getProfiles().size() > 0) {
            vpnProfile = app.openconnect.core.ProfileManager.getProfiles().iterator().next();
        } else {
            vpnProfile = app.openconnect.core.ProfileManager.create("1.1.1.1");
        }
        startOpenConnectVPN(vpnProfile);
    }

    private void startOpenConnectVPN(VpnProfile profile) {
        Intent intent = new Intent(this, GrantPermissionsActivity.class);
        // The UUID goes under a key prefixed with the package name, and GrantPermissionsActivity
        // receives it with the main action.
        intent.putExtra(getPackageName() + ".UUID", profile.getUUID().toString());
        intent.setAction(Intent.ACTION_MAIN);
        startActivity(intent);
    }

    @Override
    public void updateByteCount(long in, long out, long diffIn, long diffOut) {

    }

    /**
     * Ignored while OpenConnect is active; otherwise the refresh is posted to the UI thread and
     * reads VpnStatus.mLastLevel rather than the level argument. All rows are cleared, then the
     * stored row is marked for auth failed, connected, both connecting levels, no network, paused
     * and start, and left unmarked for not connected. Only the connected level sets
     * Application.isConnected to true, and any level not listed leaves every row unmarked.
     */
    @Override
    public void updateState(String state, String logmessage, int localizedResId, ConnectionStatus level) {

        if(Application.isOpenConnect)
        {
            return;
        }
        runOnUiThread(()->{
            ArrayList<Server> servers = displayedServers;
            for(int i=0; i<servers.size(); i++){
                servers.get(i).isConnected = false;
            }
            int selectedPosition = new UserDefaults(getApplicationContext()).getSelectedServerPosition();
            if (VpnStatus.mLastLevel == ConnectionStatus.LEVEL_AUTH_FAILED) {
                Application.isConnected = false;
                if(selectedPosition<servers.size()){
                    servers.get(selectedPosition).isConnected = true;
                }
            }else if (VpnStatus.mLastLevel == ConnectionStatus.LEVEL_CONNECTED) {
                Application.isConnected = true;
                if(selectedPosition<servers.size()){
                    servers.get(selectedPosition).isConnected = true;
                }
            }
            if (VpnStatus.mLastLevel == ConnectionStatus.LEVEL_CONNECTING_NO_SERVER_REPLY_YET) {
                Application.isConnected = false;
                if(selectedPosition<servers.size()){
                    servers.get(selectedPosition).isConnected = true;
                }
            }
            if (VpnStatus.mLastLevel == ConnectionStatus.LEVEL_CONNECTING_SERVER_REPLIED) {
                Application.isConnected = false;
                if(selectedPosition<servers.size()){
                    servers.get(selectedPosition).isConnected = true;
                }
            }

            if (VpnStatus.mLastLevel == ConnectionStatus.LEVEL_NONETWORK) {
                Application.isConnected = false;
                if(selectedPosition<servers.size()){
                    servers.get(selectedPosition).isConnected = true;
                }
            }
            if (VpnStatus.mLastLevel == ConnectionStatus.LEVEL_NOTCONNECTED) {
                Application.isConnected = false;
                if(selectedPosition<servers.size()){
                    servers.get(selectedPosition).isConnected = false;
                }
            }
            if (VpnStatus.mLastLevel == ConnectionStatus.LEVEL_VPNPAUSED) {
                Application.isConnected = false;
                if(selectedPosition<servers.size()){
                    servers.get(selectedPosition).isConnected = true;
                }
            }
            if (VpnStatus.mLastLevel == ConnectionStatus.LEVEL_START) {
                Application.isConnected = false;
                if(selectedPosition<servers.size()){
                    servers.get(selectedPosition).isConnected = true;
                }
            }
            adapter.setData(displayedServers);
        });
    }

    @Override
    public void setConnectedVPN(String uuid) {

    }

}
