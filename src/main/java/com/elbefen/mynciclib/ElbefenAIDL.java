/*
 * Binder plumbing for six string getters and setters: a service implements Stub, and a client
 * turns the IBinder from binding into the interface with asInterface. In the same process that
 * returns the Stub itself, found through the descriptor its constructor attaches; across processes
 * it wraps the binder in Proxy, whose Parcels Stub.onTransact unpacks. Codes and write order,
 * interface token then the string, must match on both sides.
 */
package com.elbefen.mynciclib;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * 推送服务MessageService的绑定接口(按AIDL生成代码的写法)，应用绑定后登记自己的包名
 */
public interface ElbefenAIDL extends IInterface {

	public void setApplicationName(String pname) throws RemoteException;

	public String getApplicationName() throws RemoteException;

	public void setApplicationId(String appid) throws RemoteException;

	public String getApplicationId() throws RemoteException;

	public void setSecurityCode(String scode) throws RemoteException;

	public String getSecurityCode() throws RemoteException;

	/**
	 * 服务端继承Stub，客户端用asInterface取得接口(同进程为Stub本身，跨进程为Proxy)
	 */
	public static abstract class Stub extends Binder implements ElbefenAIDL {
		private static final String DESCRIPTOR = "com.elbefen.mynciclib.ElbefenAIDL";
		/**
		 * One code per method, FIRST_CALL_TRANSACTION+0 to +5; Proxy and onTransact must use the
		 * same numbers.
		 */
		static final int TRANSACTION_setApplicationName = IBinder.FIRST_CALL_TRANSACTION + 0;
		static final int TRANSACTION_getApplicationName = IBinder.FIRST_CALL_TRANSACTION + 1;
		static final int TRANSACTION_setApplicationId = IBinder.FIRST_CALL_TRANSACTION + 2;
		static final int TRANSACTION_getApplicationId = IBinder.FIRST_CALL_TRANSACTION + 3;
		static final int TRANSACTION_setSecurityCode = IBinder.FIRST_CALL_TRANSACTION + 4;
		static final int TRANSACTION_getSecurityCode = IBinder.FIRST_CALL_TRANSACTION + 5;

		public Stub() {
			this.attachInterface(this, DESCRIPTOR);
		}

		public static ElbefenAIDL asInterface(IBinder obj) {
			if (obj == null) {
				return null;
			}
			IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
			if (iin instanceof ElbefenAIDL) {
				return (ElbefenAIDL) iin;
			}
			return new Proxy(obj);
		}

		@Override
		public IBinder asBinder() {
			return this;
		}

		@Override
		protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
			switch (code) {
			// The framework's query for the descriptor, answered without a token check.
			case INTERFACE_TRANSACTION:
				reply.writeString(DESCRIPTOR);
				return true;
			case TRANSACTION_setApplicationName:
				// enforceInterface checks the token Proxy.call wrote first and throws if it names
				// another interface.
				data.enforceInterface(DESCRIPTOR);
				setApplicationName(data.readString());
				// A setter replies with only the no-exception header; getters write their string
				// after it, which Proxy.call reads in the same order.
				reply.writeNoException();
				return true;
			case TRANSACTION_getApplicationName:
				data.enforceInterface(DESCRIPTOR);
				String name = getApplicationName();
				reply.writeNoException();
				reply.writeString(name);
				return true;
			case TRANSACTION_setApplicationId:
				data.enforceInterface(DESCRIPTOR);
				setApplicationId(data.readString());
				reply.writeNoException();
				return true;
			case TRANSACTION_getApplicationId:
				data.enforceInterface(DESCRIPTOR);
				String id = getApplicationId();
				reply.writeNoException();
				reply.writeString(id);
				return true;
			case TRANSACTION_setSecurityCode:
				data.enforceInterface(DESCRIPTOR);
				setSecurityCode(data.readString());
				reply.writeNoException();
				return true;
			case TRANSACTION_getSecurityCode:
				data.enforceInterface(DESCRIPTOR);
				String scode = getSecurityCode();
				reply.writeNoException();
				reply.writeString(scode);
				return true;
			}
			return super.onTransact(code, data, reply, flags);
		}

		private static class Proxy implements ElbefenAIDL {
			private IBinder mRemote;

			Proxy(IBinder remote) {
				mRemote = remote;
			}

			@Override
			public IBinder asBinder() {
				return mRemote;
			}

			/**
			 * Serves both kinds of call: with hasArg the string is written and null returned,
			 * since setters ignore the reply; without it nothing follows the token and the reply
			 * string is returned. Example: setSecurityCode(s) sends code +4 with token and s and
			 * gets back only the no-exception header.
			 */
			private String call(int code, String arg, boolean hasArg) throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					if (hasArg) {
						data.writeString(arg);
					}
					// Flags 0 make a two-way call that blocks until the reply arrives;
					// readException rethrows an exception reported by the other side.
					mRemote.transact(code, data, reply, 0);
					reply.readException();
					return hasArg ? null : reply.readString();
				} finally {
					// Both Parcels go back to the pool even when the call throws.
					reply.recycle();
					data.recycle();
				}
			}

			public void setApplicationName(String pname) throws RemoteException {
				call(TRANSACTION_setApplicationName, pname, true);
			}

			public String getApplicationName() throws RemoteException {
				return call(TRANSACTION_getApplicationName, null, false);
			}

			public void setApplicationId(String appid) throws RemoteException {
				call(TRANSACTION_setApplicationId, appid, true);
			}

			public String getApplicationId() throws RemoteException {
				return call(TRANSACTION_getApplicationId, null, false);
			}

			public void setSecurityCode(String scode) throws RemoteException {
				call(TRANSACTION_setSecurityCode, scode, true);
			}

			public String getSecurityCode() throws RemoteException {
				return call(TRANSACTION_getSecurityCode, null, false);
			}
		}
	}
}
