package com.htc.cs.util.service;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Wrapper class for Internal, bound task <i>response</i>, used when contacting a remote, bound
 * service (task) <i>ServiceTask</i>.
 */
public interface IServiceResponse extends IInterface {

    /**
     * Called by a remote, Bound-service when that has completed its task <br/>
     * @param resultBundle see {@link Bundle}
     * @throws RemoteException - {@link RemoteException}
     */
	void onResult(Bundle resultBundle) throws RemoteException;
	
    /**
     * Called by a remote, bound service when its task has failed.
     * @param errorCode the error operation code
     * @param errorData optional data describing the error
     * @throws RemoteException - {@link RemoteException}
     */
	void onError(int errorCode, Bundle errorData) throws RemoteException;

	/**
	 * Binder stub which receives the calls of this interface.
	 */
	public abstract static class Stub extends Binder implements IServiceResponse {

		/**
		 * The proxy writes this token and the stub checks it with enforceInterface, which throws
		 * SecurityException on a mismatch; both sides must use the same string.
		 */
		private static final String DESCRIPTOR = "com.htc.cs.util.service.IServiceResponse";
		/**
		 * Transaction codes are part of the wire format and must match on both sides.
		 */
		static final int TRANSACTION_onResult = IBinder.FIRST_CALL_TRANSACTION;
		static final int TRANSACTION_onError = IBinder.FIRST_CALL_TRANSACTION + 1;

		/**
		 * Attaches this stub as the local interface of the binder.
		 */
		public Stub() {
			this.attachInterface(this, DESCRIPTOR);
		}

		/** 
		 * Cast an IBinder object into an IServiceResponse interface, generating a proxy if
		 * needed.
		 * @param obj Remote binder 
		 * @return Local interface 
		 */
		public static IServiceResponse asInterface(IBinder obj) {
			if (obj == null) {
				return null;
			}
			IInterface localInterface = obj.queryLocalInterface(DESCRIPTOR);
			// For a binder in the same process the stub itself is returned, so calls are direct
			// method calls with no parceling.
			if (localInterface != null && localInterface instanceof IServiceResponse) {
				return (IServiceResponse) localInterface;
			}
            return new Proxy(obj);
		}

		@Override
		public IBinder asBinder() {
			return this;
		}

		@Override
		public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
				throws RemoteException {
			switch (code) {
			// Answers the framework's descriptor query.
			case INTERFACE_TRANSACTION:
				reply.writeString(DESCRIPTOR);
				return true;
			case TRANSACTION_onResult: {
				data.enforceInterface(DESCRIPTOR);
				Bundle _arg0;
				// Each Bundle is preceded by an int flag: 0 means null, any other value means a
				// Bundle follows. This must match the order written by Proxy.
				if ((0 != data.readInt())) {
					_arg0 = Bundle.CREATOR.createFromParcel(data);
				} else {
					_arg0 = null;
				}
				this.onResult(_arg0);
				return true;
			}
			case TRANSACTION_onError: {
				data.enforceInterface(DESCRIPTOR);
				int _arg0;
				// The code is read before the Bundle flag, in the same order Proxy.onError writes
				// them.
				_arg0 = data.readInt();
				Bundle _arg1;
				if ((0 != data.readInt())) {
					_arg1 = Bundle.CREATOR.createFromParcel(data);
				} else {
					_arg1 = null;
				}
				this.onError(_arg0, _arg1);
				return true;
			}
			}
			// Unknown codes fall back to the default Binder handling.
			return super.onTransact(code, data, reply, flags);
		}

		/**
		 * Proxy which forwards the calls to a remote binder.
		 */
		private static class Proxy implements IServiceResponse {
			private IBinder mRemote;

			Proxy(IBinder remote) {
				mRemote = remote;
			}

			@Override
			public IBinder asBinder() {
				return mRemote;
			}

			/**
			 * Interface descriptor
			 * @return string
			 */
			public String getInterfaceDescriptor() {
				return DESCRIPTOR;
			}

			@Override
			public void onResult(Bundle value) throws RemoteException {
				Parcel _data = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					if ((value != null)) {
						_data.writeInt(1);
						value.writeToParcel(_data, 0);
					} else {
						_data.writeInt(0);
					}
					// FLAG_ONEWAY makes transact return without waiting for the remote method, so
					// no reply parcel is used and the receiver's exceptions are not reported back.
					mRemote.transact(Stub.TRANSACTION_onResult, _data, null,
							IBinder.FLAG_ONEWAY);
				} finally {
					// The parcel goes back to the pool even when transact throws.
					_data.recycle();
				}
			}

			@Override
			public void onError(int errorCode, Bundle errorData) throws RemoteException {
				Parcel _data = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeInt(errorCode);
					if ((errorData != null)) {
						_data.writeInt(1);
						errorData.writeToParcel(_data, 0);
					} else {
						_data.writeInt(0);
					}
					mRemote.transact(Stub.TRANSACTION_onError, _data, null,
							IBinder.FLAG_ONEWAY);
				} finally {
					_data.recycle();
				}
			}
		}
	}
}
