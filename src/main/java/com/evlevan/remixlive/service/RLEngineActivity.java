/*
 * Base activity that gets the engine service running and bound, then gives subclasses an IMvSync
 * handle to it. onStart starts RLEngineService and binds it through the application context, but
 * only while RLEngine has no instance yet. When record permission must be asked first,
 * onRequestPermissionsResult does the start and bind after the user answers. mConnection stores
 * the IMvSync interface in mIMvSync and then calls doSomeMixSessionInit, so subclass setup runs
 * only once the service is connected. onStop unbinds and clears mIMvSync.
 */
package com.evlevan.remixlive.service;

import android.Manifest;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.IBinder;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;

import com.evlevan.common.service.IMvSync;
import com.evlevan.remixlive.nativeInterface.RLEngine;

/**
 * Activity to be extended by remixlive activities that can communicate with service
 */
public abstract class RLEngineActivity extends AppCompatActivity {

	/**
	 * Set when the service connects and cleared on disconnect or in onStop; null means no usable
	 * connection.
	 */
	protected IMvSync mIMvSync = null;
    /**
     * Request code used when asking for RECORD_AUDIO; onRequestPermissionsResult matches the
     * result on the permission name rather than on this code.
     */
    public static int REQUEST_RECORD = 0;

    /**
	 *
	 * @return Class of Service to be instantiated
	 */
	protected Class<? extends RLEngineService> getMusicServiceClass() {
		return null;
	}

	/**
	 * Can be override by activities extending this class to add aditional work
	 */
	protected void doSomeMixSessionInit() {
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

    @Override
    protected void onStart() {

        // Start and bind only when the engine is absent. RLEngineService.onCreate creates
        // RLEngine.instance, so once the service is up this whole block is skipped.
        if (RLEngine.instance == null) {
            if (TextUtils.equals("drum", "remix")) {
                //Request record permission please.
                int recordGranted = ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO);
                // Stores in the shared static RLEngine.recordGranted whether RECORD_AUDIO is
                // already granted.
                RLEngine.recordGranted = recordGranted == PackageManager.PERMISSION_GRANTED;

                if (!RLEngine.recordGranted) {
                    // Without the grant, starting the service is deferred to
                    // onRequestPermissionsResult, which runs after the user answers.
                    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.RECORD_AUDIO}, REQUEST_RECORD);
                } else {
                    Intent intentService = new Intent(this, RLEngineService.class);
                    // The service is started before it is bound, so it keeps running after an
                    // unbind. startService returns null when no matching service exists, and in
                    // that case no bind is attempted.
                    ComponentName resultService = startService(intentService);
                    //if ok, resultService Must be not null.
                    if (resultService != null) {
                        //Bind service to the application context.
                        getApplicationContext().bindService(intentService, mConnection, Context.BIND_AUTO_CREATE);
                    }
                }
            } else {
                // Same start-then-bind sequence, taken when no permission request is involved.
                Intent intentService = new Intent(this, RLEngineService.class);
                ComponentName resultService = startService(intentService);
                //if ok, resultService Must be not null.
                if (resultService != null) {
                    //Bind service to the application context.
                    getApplicationContext().bindService(intentService, mConnection, Context.BIND_AUTO_CREATE);
                }
            }
        }
        super.onStart();
    }

	@Override
	protected void onStop() {
		if (mIMvSync != null) {
			// Unbinds through the application context, the same context bindService used;
			// unbinding through a context that did not bind throws.
			getApplicationContext().unbindService(mConnection);
			mIMvSync = null;

		}
		super.onStop();
	}

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        //Check arg permissions
        if (permissions.length > 0 && TextUtils.equals(permissions[0], Manifest.permission.RECORD_AUDIO)) {
            // Records the user's answer. The service is started below whether or not recording was
            // granted.
            RLEngine.recordGranted = grantResults[0] == PackageManager.PERMISSION_GRANTED;
            // Skips the start if the engine instance came up in the meantime.
            if (RLEngine.instance == null) {
                Intent intentService = new Intent(this, RLEngineService.class);
                ComponentName resultService = startService(intentService);
                //if ok, resultService Must be not null.
                if (resultService != null) {
                    //Bind service to the application context.
                    getApplicationContext().bindService(intentService, mConnection, Context.BIND_AUTO_CREATE);
                }
            }
        }
    }

    private ServiceConnection mConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder serviceBinder) {

			// asInterface returns the local stub when the service runs in the same process, and a
			// proxy otherwise.
			mIMvSync = IMvSync.Stub.asInterface(serviceBinder);
			// Runs after mIMvSync is assigned, so subclass init can call the service.
			doSomeMixSessionInit();
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			// The system calls this when the connection is lost, for example if the service's
			// process dies; clearing the field makes the loss visible to callers.
			mIMvSync = null;
		}
	};

	public interface MixEngineConnectionListener {
		void onMixEngineAvailable();
	}
}
