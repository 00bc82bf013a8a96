/*
 * Callback of the marking service: onSuccess gets the result Bundle (response under "key"),
 * onError the service's error code and message. AIDL interface in its generated shape.
 */
package ru.obvonex.os.tspiot.api;

/**
 * Stub receives these calls on the service side, and Proxy marshals them into transactions for a
 * remote binder.
 */
public interface IBundleResultCallback extends android.os.IInterface
{
	void onSuccess(android.os.Bundle result) throws android.os.RemoteException;
	void onError(int code, java.lang.String message) throws android.os.RemoteException;

	public static abstract class Stub extends android.os.Binder implements ru.obvonex.os.tspiot.api.IBundleResultCallback
	{
		/**
		 * Codes follow method order from FIRST_CALL_TRANSACTION, so both peers must agree on that
		 * order, or calls reach the wrong method.
		 */
		static final int TRANSACTION_onSuccess = (android.os.IBinder.FIRST_CALL_TRANSACTION + 0);
		static final int TRANSACTION_onError = (android.os.IBinder.FIRST_CALL_TRANSACTION + 1);

		public Stub()
		{
			// Registering under DESCRIPTOR lets queryLocalInterface in asInterface find this
			// object when it lives in the same process.
			this.attachInterface(this, DESCRIPTOR);
		}
		/**
		 * Returns null for a null binder, the object itself when it is local, and otherwise a
		 * Proxy.
		 */
		public static ru.obvonex.os.tspiot.api.IBundleResultCallback asInterface(android.os.IBinder obj)
		{
			if ((obj==null)) {
				return null;
			}
			android.os.IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
			if (((iin!=null)&&(iin instanceof ru.obvonex.os.tspiot.api.IBundleResultCallback))) {
				return ((ru.obvonex.os.tspiot.api.IBundleResultCallback)iin);
			}
			return new Proxy(obj);
		}
		@Override public android.os.IBinder asBinder()
		{
			return this;
		}
		@Override public boolean onTransact(int code, android.os.Parcel data, android.os.Parcel reply, int flags) throws android.os.RemoteException
		{
			// Answers with the descriptor so a peer can check which interface it holds.
			if (code == INTERFACE_TRANSACTION) {
				reply.writeString(DESCRIPTOR);
				return true;
			}
			if (code == TRANSACTION_onSuccess || code == TRANSACTION_onError) {
				// Throws if the parcel's interface token differs from DESCRIPTOR, before any
				// argument is read.
				data.enforceInterface(DESCRIPTOR);
				if (code == TRANSACTION_onSuccess) {
					// An int precedes the Bundle: 0 means null, and any other value means a Bundle
					// follows. Proxy.onSuccess writes the same layout.
					this.onSuccess(data.readInt() != 0 ? android.os.Bundle.CREATOR.createFromParcel(data) : null);
				} else {
					// Read in the order Proxy.onError writes them: code, then message.
					this.onError(data.readInt(), data.readString());
				}
				// Lets the caller's readException return normally.
				reply.writeNoException();
				return true;
			}
			// Unknown codes fall back to Binder's default handling.
			return super.onTransact(code, data, reply, flags);
		}

		private static class Proxy implements ru.obvonex.os.tspiot.api.IBundleResultCallback
		{
			private android.os.IBinder mRemote;
			Proxy(android.os.IBinder remote)
			{
				mRemote = remote;
			}
			@Override public android.os.IBinder asBinder()
			{
				return mRemote;
			}
			@Override public void onSuccess(android.os.Bundle result) throws android.os.RemoteException
			{
				android.os.Parcel _data = android.os.Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					if (result != null) {
						_data.writeInt(1);
						result.writeToParcel(_data, 0);
					} else {
						_data.writeInt(0);
					}
					transact(TRANSACTION_onSuccess, _data);
				} finally {
					_data.recycle();
				}
			}
			@Override public void onError(int code, java.lang.String message) throws android.os.RemoteException
			{
				android.os.Parcel _data = android.os.Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeInt(code);
					_data.writeString(message);
					transact(TRANSACTION_onError, _data);
				} finally {
					_data.recycle();
				}
			}
			/**
			 * Sends synchronously with flags 0. readException rethrows any exception the remote
			 * side wrote into the reply, and the reply parcel is recycled even when transact
			 * throws.
			 */
			private void transact(int code, android.os.Parcel _data) throws android.os.RemoteException
			{
				android.os.Parcel _reply = android.os.Parcel.obtain();
				try {
					mRemote.transact(code, _data, _reply, 0);
					_reply.readException();
				} finally {
					_reply.recycle();
				}
			}
		}
	}
	public static final java.lang.String DESCRIPTOR = "ru.obvonex.os.tspiot.api.IBundleResultCallback";
}
