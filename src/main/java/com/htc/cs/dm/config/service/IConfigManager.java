/*
 * Binder interface for asking the config manager service for an app's configuration or
 * authorization. Callers get an instance from Stub.asInterface. In the same process that returns
 * the service object itself; otherwise it returns a Proxy. The Proxy packs each call into a
 * parcel, and Stub.onTransact unpacks it in the same order before calling the implementation.
 * Neither call returns a value over the binder; results go to the IServiceResponse passed in.
 */
package com.htc.cs.dm.config.service;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.htc.cs.util.service.IServiceResponse;

/**
 * Binder interface of the config manager's bound service. Results come back through the given
 * {@link IServiceResponse}.
 */
public interface IConfigManager extends IInterface {

	void getConfig(IServiceResponse response, String appID, Bundle options) throws RemoteException;

	void getAuthorization(IServiceResponse response, String appID, Bundle options) throws RemoteException;

	/**
	 * Binder stub which receives the calls of this interface.
	 */
	public abstract static class Stub extends Binder implements IConfigManager {

		private static final String DESCRIPTOR = "com.htc.cs.dm.config.service.IConfigManager";
		/**
		 * Proxy and Stub share these two codes; each code must map to exactly one method, and the
		 * two must stay distinct.
		 */
		static final int TRANSACTION_getConfig = IBinder.FIRST_CALL_TRANSACTION;
		static final int TRANSACTION_getAuthorization = IBinder.FIRST_CALL_TRANSACTION + 1;

		public Stub() {
			this.attachInterface(this, DESCRIPTOR);
		}

		/**
		 * Cast an IBinder object into an IConfigManager interface, generating a proxy if needed.
		 */
		public static IConfigManager asInterface(IBinder obj) {
			if (obj == null) {
				return null;
			}
			IInterface localInterface = obj.queryLocalInterface(DESCRIPTOR);
			if (localInterface != null && localInterface instanceof IConfigManager) {
				return (IConfigManager) localInterface;
			}
			return new Proxy(obj);
		}

		@Override
		public IBinder asBinder() {
			return this;
		}

		@Override
		public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
			switch (code) {
			case INTERFACE_TRANSACTION:
				reply.writeString(DESCRIPTOR);
				return true;
			case TRANSACTION_getConfig:
			case TRANSACTION_getAuthorization: {
				data.enforceInterface(DESCRIPTOR);
				IServiceResponse _arg0 = IServiceResponse.Stub.asInterface(data.readStrongBinder());
				String _arg1 = data.readString();
				// A leading int says whether a Bundle follows: 0 gives null options, and any other
				// value means the Bundle is read next.
				Bundle _arg2 = (0 != data.readInt()) ? Bundle.CREATOR.createFromParcel(data) : null;
				if (code == TRANSACTION_getConfig) {
					this.getConfig(_arg0, _arg1, _arg2);
				} else {
					this.getAuthorization(_arg0, _arg1, _arg2);
				}
				// Writes the no-exception marker that the proxy's readException expects at the
				// start of the reply.
				reply.writeNoException();
				return true;
			}
			}
			return super.onTransact(code, data, reply, flags);
		}

		/**
		 * Proxy which forwards the calls to a remote binder.
		 */
		private static class Proxy implements IConfigManager {
			private IBinder mRemote;

			Proxy(IBinder remote) {
				mRemote = remote;
			}

			@Override
			public IBinder asBinder() {
				return mRemote;
			}

			@Override
			public void getConfig(IServiceResponse response, String appID, Bundle options) throws RemoteException {
				call(TRANSACTION_getConfig, response, appID, options);
			}

			@Override
			public void getAuthorization(IServiceResponse response, String appID, Bundle options) throws RemoteException {
				call(TRANSACTION_getAuthorization, response, appID, options);
			}

			/**
			 * Writes the interface token, the response binder or null, the app ID and the flagged
			 * options, in exactly the order onTransact reads them. With flags 0 the transact call
			 * is synchronous: it returns once the service's onTransact returns, which need not be
			 * when the result reaches the response.
			 */
			private void call(int code, IServiceResponse response, String appID, Bundle options) throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeStrongBinder(response == null ? null : response.asBinder());
					_data.writeString(appID);
					if (options != null) {
						_data.writeInt(1);
						options.writeToParcel(_data, 0);
					} else {
						_data.writeInt(0);
					}
					mRemote.transact(code, _data, _reply, 0);
					// Rethrows any exception the service wrote into the reply.
					_reply.readException();
				} finally {
					// The finally block returns both pooled parcels even when transact or
					// readException throws.
					_reply.recycle();
					_data.recycle();
				}
			}
		}
	}
}
