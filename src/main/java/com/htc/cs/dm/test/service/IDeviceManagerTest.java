/*
 * Binder interface of the test service. Each of its ten calls takes a response callback and an
 * optional Bundle and returns nothing over the binder; results go to the IServiceResponse.
 * Stub.asInterface returns the local object in the same process and a Proxy otherwise. Every Proxy
 * method goes through one call helper that writes the same parcel layout. Stub.onTransact reads
 * that layout once and then dispatches on the transaction code.
 */
package com.htc.cs.dm.test.service;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.htc.cs.util.service.IServiceResponse;

/**
 * Binder interface of the test API's bound service. Results come back through the given
 * {@link IServiceResponse}.
 */
public interface IDeviceManagerTest extends IInterface {

    void initDM(IServiceResponse response, Bundle data) throws RemoteException;

    void resetDM(IServiceResponse response, Bundle data) throws RemoteException;

    void refresh(IServiceResponse response, Bundle data) throws RemoteException;

    void getBuildInfo(IServiceResponse response, Bundle data) throws RemoteException;

    void getDeviceManifest(IServiceResponse response, Bundle data) throws RemoteException;

    void getConfig(IServiceResponse response, Bundle data) throws RemoteException;

    void getPrefs(IServiceResponse response, Bundle data) throws RemoteException;

    void applyPrefs(IServiceResponse response, Bundle data) throws RemoteException;

    void restorePrefs(IServiceResponse response, Bundle data) throws RemoteException;

    void triggerSelfUpdate(IServiceResponse response, Bundle data) throws RemoteException;

    /**
     * Binder stub which receives the calls of this interface.
     */
    public abstract static class Stub extends Binder implements IDeviceManagerTest {

        private static final String DESCRIPTOR = "com.htc.cs.dm.test.service.IDeviceManagerTest";
        /**
         * The ten codes run without gaps from FIRST_CALL_TRANSACTION (1) to FIRST_CALL_TRANSACTION
         * + 9 (10). onTransact's range check depends on this, so a new call needs the next number,
         * an updated upper bound and its own switch case.
         */
        static final int TRANSACTION_initDM = IBinder.FIRST_CALL_TRANSACTION;
        static final int TRANSACTION_resetDM = IBinder.FIRST_CALL_TRANSACTION + 1;
        static final int TRANSACTION_refresh = IBinder.FIRST_CALL_TRANSACTION + 2;
        static final int TRANSACTION_getBuildInfo = IBinder.FIRST_CALL_TRANSACTION + 3;
        static final int TRANSACTION_getDeviceManifest = IBinder.FIRST_CALL_TRANSACTION + 4;
        static final int TRANSACTION_getConfig = IBinder.FIRST_CALL_TRANSACTION + 5;
        static final int TRANSACTION_getPrefs = IBinder.FIRST_CALL_TRANSACTION + 6;
        static final int TRANSACTION_applyPrefs = IBinder.FIRST_CALL_TRANSACTION + 7;
        static final int TRANSACTION_restorePrefs = IBinder.FIRST_CALL_TRANSACTION + 8;
        static final int TRANSACTION_triggerSelfUpdate = IBinder.FIRST_CALL_TRANSACTION + 9;

        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Cast an IBinder object into an IDeviceManagerTest interface, generating a proxy if needed.
         */
        public static IDeviceManagerTest asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            // In the same process the binder is the Stub itself, so calls skip parceling entirely.
            IInterface localInterface = obj.queryLocalInterface(DESCRIPTOR);
            if (localInterface != null && localInterface instanceof IDeviceManagerTest) {
                return (IDeviceManagerTest) localInterface;
            }
            return new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // The framework's interface query is answered with the descriptor before any range
            // check.
            if (code == INTERFACE_TRANSACTION) {
                reply.writeString(DESCRIPTOR);
                return true;
            }
            // Codes outside 1..10 go to Binder.onTransact, which handles the framework's own codes
            // and returns false for unknown ones.
            if (code < TRANSACTION_initDM || code > TRANSACTION_triggerSelfUpdate) {
                return super.onTransact(code, data, reply, flags);
            }
            // Throws SecurityException if the parcel's token is not this descriptor, so a parcel
            // for another interface is rejected before anything else is read.
            data.enforceInterface(DESCRIPTOR);
            IServiceResponse _arg0 = IServiceResponse.Stub.asInterface(data.readStrongBinder());
            // The int flag written by the proxy decides the Bundle: 0 gives null data, and any
            // other value means a Bundle follows.
            Bundle _arg1 = (0 != data.readInt()) ? Bundle.CREATOR.createFromParcel(data) : null;
            switch (code) {
            case TRANSACTION_initDM: this.initDM(_arg0, _arg1); break;
            case TRANSACTION_resetDM: this.resetDM(_arg0, _arg1); break;
            case TRANSACTION_refresh: this.refresh(_arg0, _arg1); break;
            case TRANSACTION_getBuildInfo: this.getBuildInfo(_arg0, _arg1); break;
            case TRANSACTION_getDeviceManifest: this.getDeviceManifest(_arg0, _arg1); break;
            case TRANSACTION_getConfig: this.getConfig(_arg0, _arg1); break;
            case TRANSACTION_getPrefs: this.getPrefs(_arg0, _arg1); break;
            case TRANSACTION_applyPrefs: this.applyPrefs(_arg0, _arg1); break;
            case TRANSACTION_restorePrefs: this.restorePrefs(_arg0, _arg1); break;
            // After the range check only code 10 can reach default, so triggerSelfUpdate is its
            // target. Any code added inside the range without its own case would also land here.
            default: this.triggerSelfUpdate(_arg0, _arg1); break;
            }
            // Marks success in the reply; the proxy's readException reads this marker first.
            reply.writeNoException();
            return true;
        }

        /**
         * Proxy which forwards the calls to a remote binder.
         */
        private static class Proxy implements IDeviceManagerTest {
            private IBinder mRemote;

            /**
             * Wraps a binder from another process; asBinder hands it back unchanged.
             */
            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            @Override
            public void initDM(IServiceResponse response, Bundle data) throws RemoteException {
                call(TRANSACTION_initDM, response, data);
            }

            @Override
            public void resetDM(IServiceResponse response, Bundle data) throws RemoteException {
                call(TRANSACTION_resetDM, response, data);
            }

            @Override
            public void refresh(IServiceResponse response, Bundle data) throws RemoteException {
                call(TRANSACTION_refresh, response, data);
            }

            @Override
            public void getBuildInfo(IServiceResponse response, Bundle data) throws RemoteException {
                call(TRANSACTION_getBuildInfo, response, data);
            }

            @Override
            public void getDeviceManifest(IServiceResponse response, Bundle data) throws RemoteException {
                call(TRANSACTION_getDeviceManifest, response, data);
            }

            @Override
            public void getConfig(IServiceResponse response, Bundle data) throws RemoteException {
                call(TRANSACTION_getConfig, response, data);
            }

            @Override
            public void getPrefs(IServiceResponse response, Bundle data) throws RemoteException {
                call(TRANSACTION_getPrefs, response, data);
            }

            @Override
            public void applyPrefs(IServiceResponse response, Bundle data) throws RemoteException {
                call(TRANSACTION_applyPrefs, response, data);
            }

            @Override
            public void restorePrefs(IServiceResponse response, Bundle data) throws RemoteException {
                call(TRANSACTION_restorePrefs, response, data);
            }

            @Override
            public void triggerSelfUpdate(IServiceResponse response, Bundle data) throws RemoteException {
                call(TRANSACTION_triggerSelfUpdate, response, data);
            }

            /**
             * All ten proxy methods share this helper. It writes the interface token, the response
             * binder or null, then the flag and the Bundle, which is the order onTransact reads.
             * Unlike the config manager proxy, it writes no app ID.
             */
            private void call(int code, IServiceResponse response, Bundle data) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeStrongBinder(response == null ? null : response.asBinder());
                    if (data != null) {
                        _data.writeInt(1);
                        data.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    // Flags 0 make this a blocking call that returns when the service's onTransact
                    // returns; the call's results travel through the response callback, not
                    // through this reply.
                    mRemote.transact(code, _data, _reply, 0);
                    // Rethrows an exception the service wrote into the reply; when the reply holds
                    // the no-exception marker, it returns normally.
                    _reply.readException();
                } finally {
                    // Recycles both pooled parcels even when transact or readException throws;
                    // neither may be used afterward.
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }
    }
}
