/*
 * Runs once per request: it reads the profile id, shows a consent screen only if Android needs
 * one, and on approval passes the same id to OpenVpnService before closing.
 */
package com.selvanor.activity;

import android.app.Activity;
import android.content.Intent;
import android.net.VpnService;
import android.os.Bundle;

import com.selvanor.service.OpenVpnService;

/**
 * Asks Android for VPN consent, then starts the OpenConnect service for the profile whose UUID
 * came under getPackageName() + ".UUID".
 */
public class GrantPermissionsActivity extends Activity {

    /**
     * Kept in a field because the result callback gets no copy of the starting intent.
     */
    private String uuid;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        uuid = getIntent().getStringExtra(getPackageName() + ".UUID");
        Intent consent = VpnService.prepare(this);
        if (consent != null) {
            startActivityForResult(consent, 0);
        } else {
            // A null prepare result means consent is already held, so the result step runs at once
            // as if approved.
            onActivityResult(0, RESULT_OK, null);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == RESULT_OK) {
            Intent intent = new Intent(this, OpenVpnService.class);
            intent.putExtra(getPackageName() + ".UUID", uuid);
            startService(intent);
        }
        finish();
    }
}
