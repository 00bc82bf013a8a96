/*
 * Defines a one-method Binder interface that sends a verification request whose result comes back
 * through a callback, plus the client proxy and service stub that carry the call between
 * processes. A client passes a service binder to asInterface. If that binder lives in the same
 * process, the local object is returned. Otherwise a Proxy writes the interface token, the
 * callback binder and the request into a Parcel and sends transaction TRANSACTION_requestCheck. On
 * the service side, Stub.onTransact checks the token, rebuilds the callback and request, and calls
 * requestCheck. The _Parcel helpers write a presence flag of 1 or 0 before the request so that a
 * null request survives the trip.
 */
package ru.obvonex.os.tspiot.api;

public interface IMarkingManager extends android.os.IInterface
{
	/**
	 * Запрос на проверку или получение информации о марке.
	 *
	 * Результат работы передаётся в callback.
	 *
	 * @param request запрос на проверку или получение информации о марке
	 * @param callback вызывается по завершении
	 */
	void requestCheck(ru.obvonex.os.tspiot.api.IBundleResultCallback callback, ru.obvonex.os.tspiot.api.model.MarkingVerifyRequest request) throws android.os.RemoteException;/** Default implementation for IMarkingManager. */
	/**
	 * requestCheck does nothing and asBinder returns null, so this implementation cannot be handed
	 * to another process.
	 */
	public static class Default implements ru.obvonex.os.tspiot.api.IMarkingManager
	{
		@Override public void requestCheck(ru.obvonex.os.tspiot.api.IBundleResultCallback callback, ru.obvonex.os.tspiot.api.model.MarkingVerifyRequest request) throws android.os.RemoteException
		{
		}
		@Override
		public android.os.IBinder asBinder() {
			return null;
		}
	}
	/** Local-side IPC implementation stub class. */
	public static abstract class Stub extends android.os.Binder implements ru.obvonex.os.tspiot.api.IMarkingManager
	{
		/** Construct the stub at attach it to the interface. */
		public Stub()
		{
			this.attachInterface(this, DESCRIPTOR);
		}
		/**
		 * Cast an IBinder object into an ru.obvonex.os.tspiot.api.IMarkingManager interface,
		 * generating a proxy if needed.
		 */
		public static ru.obvonex.os.tspiot.api.IMarkingManager asInterface(android.os.IBinder obj)
		{
			if ((obj==null)) {
				return null;
			}
			// queryLocalInterface is non-null only when obj is a Stub attached in this process
			// under DESCRIPTOR, in which case calls go straight to it without Parcel marshalling.
			android.os.IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
			if (((iin!=null)&&(iin instanceof ru.obvonex.os.tspiot.api.IMarkingManager))) {
				return ((ru.obvonex.os.tspiot.api.IMarkingManager)iin);
			}
			return new ru.obvonex.os.tspiot.api.IMarkingManager.Stub.Proxy(obj);
		}
		@Override
		public android.os.IBinder asBinder()
		{
			return this;
		}
		@Override
		public boolean onTransact(int code, android.os.Parcel data, android.os.Parcel reply, int flags) throws android.os.RemoteException
		{
			java.lang.String descriptor = DESCRIPTOR;
			// Only user-defined transaction codes carry an interface token; system codes such as
			// INTERFACE_TRANSACTION are handled below without one.
			if (code >= android.os.IBinder.FIRST_CALL_TRANSACTION && code <= android.os.IBinder.LAST_CALL_TRANSACTION) {
				data.enforceInterface(descriptor);
			}
			switch (code)
			{
				case INTERFACE_TRANSACTION:
				{
					reply.writeString(descriptor);
					return true;
				}
			}
			if (code == TRANSACTION_requestCheck)
			{
				// Arguments are read in the same order Proxy.requestCheck writes them: the
				// callback binder first, then the flagged request.
				this.requestCheck(ru.obvonex.os.tspiot.api.IBundleResultCallback.Stub.asInterface(data.readStrongBinder()), _Parcel.readTypedObject(data, ru.obvonex.os.tspiot.api.model.MarkingVerifyRequest.CREATOR));
				reply.writeNoException();
				return true;
			}
			return super.onTransact(code, data, reply, flags);
		}
		/**
		 * @suppress
		 */
		private static class Proxy implements ru.obvonex.os.tspiot.api.IMarkingManager
		{
			private android.os.IBinder mRemote;
			Proxy(android.os.IBinder remote)
			{
				mRemote = remote;
			}
			@Override
			public android.os.IBinder asBinder()
			{
				return mRemote;
			}
			public java.lang.String getInterfaceDescriptor()
			{
				return DESCRIPTOR;
			}
			@Override public void requestCheck(ru.obvonex.os.tspiot.api.IBundleResultCallback callback, ru.obvonex.os.tspiot.api.model.MarkingVerifyRequest request) throws android.os.RemoteException
			{
				android.os.Parcel _data = android.os.Parcel.obtain();
				android.os.Parcel _reply = android.os.Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeStrongInterface(callback);
					_Parcel.writeTypedObject(_data, request, 0);
					mRemote.transact(Stub.TRANSACTION_requestCheck, _data, _reply, 0);
					// Rethrows any exception the service recorded in the reply, so that a remote
					// failure is not silently ignored.
					_reply.readException();
				}
				finally {
					// Both pooled Parcels are returned here even when transact or readException
					// throws.
					_reply.recycle();
					_data.recycle();
				}
			}
		
		}
		static final int TRANSACTION_requestCheck = (android.os.IBinder.FIRST_CALL_TRANSACTION + 0);
	}
	/** @hide */
	public static class _Parcel {
		private static <T> T readTypedObject(
				android.os.Parcel parcel,
				android.os.Parcelable.Creator<T> c) {
			// A leading 0 marks a null object, matching what writeTypedObject writes.
			if (parcel.readInt() != 0) {
				return c.createFromParcel(parcel);
			} else {
				return null;
			}
		}
		private static <T extends android.os.Parcelable> void writeTypedObject(
				android.os.Parcel parcel, T value, int parcelableFlags) {
			if (value != null) {
				parcel.writeInt(1);
				value.writeToParcel(parcel, parcelableFlags);
			} else {
				parcel.writeInt(0);
			}
		}
	
	}
	public static final java.lang.String DESCRIPTOR = "ru.obvonex.os.tspiot.api.IMarkingManager";
}
