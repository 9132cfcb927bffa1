/*
 * Defines a two-method Binder interface for setting a tempo and reading a phase. It has a Stub
 * that a local implementation subclasses and a Proxy that asInterface hands to callers in another
 * process. A Proxy call writes the interface token and its arguments into a Parcel and transacts
 * with a code. Stub.onTransact then checks the token, calls the implementation and writes a
 * no-exception marker before any result. Both sides must agree on the descriptor string and the
 * transaction codes, or calls are rejected or reach the wrong method.
 */
package com.evlevan.common.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Tempo synchronisation between the app's engine service and another app (AIDL interface)
 */
public interface IMvSync extends IInterface {

	void setTempo(double tempo) throws RemoteException;

	double getPhase() throws RemoteException;

	abstract class Stub extends Binder implements IMvSync {
		private static final String DESCRIPTOR = "com.evlevan.common.service.IMvSync";
		/**
		 * The codes are FIRST_CALL_TRANSACTION and the one after it; Proxy and onTransact must use
		 * the same pair.
		 */
		static final int TRANSACTION_setTempo = IBinder.FIRST_CALL_TRANSACTION;
		static final int TRANSACTION_getPhase = IBinder.FIRST_CALL_TRANSACTION + 1;

		public Stub() {
			attachInterface(this, DESCRIPTOR);
		}

		public static IMvSync asInterface(IBinder binder) {
			if (binder == null) {
				return null;
			}
			// queryLocalInterface returns the Stub itself when the binder lives in this process,
			// so calls skip parceling; otherwise a Proxy wraps the remote binder.
			IInterface local = binder.queryLocalInterface(DESCRIPTOR);
			if (local instanceof IMvSync) {
				return (IMvSync) local;
			}
			return new Proxy(binder);
		}

		@Override
		public IBinder asBinder() {
			return this;
		}

		@Override
		protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
			switch (code) {
				case TRANSACTION_setTempo:
					data.enforceInterface(DESCRIPTOR);
					setTempo(data.readDouble());
					// The reply must start with the no-exception marker because Proxy calls
					// readException before reading any value.
					reply.writeNoException();
					return true;
				case TRANSACTION_getPhase:
					data.enforceInterface(DESCRIPTOR);
					double phase = getPhase();
					reply.writeNoException();
					reply.writeDouble(phase);
					return true;
				default:
					// Unknown codes, including the system ones such as the descriptor query, go to
					// Binder's default handling.
					return super.onTransact(code, data, reply, flags);
			}
		}

		private static final class Proxy implements IMvSync {
			private final IBinder remote;

			Proxy(IBinder remote) {
				this.remote = remote;
			}

			@Override
			public IBinder asBinder() {
				return remote;
			}

			@Override
			public void setTempo(double tempo) throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					data.writeDouble(tempo);
					remote.transact(TRANSACTION_setTempo, data, reply, 0);
					reply.readException();
				} finally {
					// Both parcels are recycled in finally, even when transact or readException
					// throws.
					reply.recycle();
					data.recycle();
				}
			}

			@Override
			public double getPhase() throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					remote.transact(TRANSACTION_getPhase, data, reply, 0);
					reply.readException();
					return reply.readDouble();
				} finally {
					reply.recycle();
					data.recycle();
				}
			}
		}
	}
}
