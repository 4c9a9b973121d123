/*
 * Defines a Binder interface with a single call, isAuthorized, sent as transaction code 1 under an
 * interface descriptor string. Stub is the service side: onTransact checks the token, calls the
 * implementation and writes a no-exception marker plus 1 or 0. Proxy is the caller side: it writes
 * the token, transacts, rethrows any remote exception and reads the int back. asInterface returns
 * the local object in the same process and a Proxy otherwise. The descriptor must match in every
 * use for enforceInterface and queryLocalInterface to succeed.
 */
package ru.oblerex.tracker;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface ConnectionServiceAidl extends IInterface {
  boolean isAuthorized() throws RemoteException;

  public static abstract class Stub extends Binder implements ru.oblerex.tracker.ConnectionServiceAidl {
    private static class Proxy implements ConnectionServiceAidl {
      private IBinder remote;
      Proxy(IBinder remote) {
        this.remote = remote;
      }

      @Override
      public boolean isAuthorized() throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        // Replaced by the reply value; if transact or readException throws, the exception
        // propagates and this value is never returned.
        boolean result = true;
        try {
          data.writeInterfaceToken("ru.oblerex.mobiletracker.IConnectionServiceAidlInterface");
          remote.transact(1, data, reply, 0);
          reply.readException();
          result = 0 != reply.readInt();
        }
        finally {
          reply.recycle();
          data.recycle();
        }
        return result;
      }

      @Override
      public IBinder asBinder() {
        return remote;
      }
    }

    public Stub() {
      attachInterface(this, "ru.oblerex.mobiletracker.IConnectionServiceAidlInterface");
    }
    @Override
    public IBinder asBinder() {
      return this;
    }

    @Override
    public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
      switch (code) {
        case 1: {
          data.enforceInterface("ru.oblerex.mobiletracker.IConnectionServiceAidlInterface");
          boolean authorized = isAuthorized();
          reply.writeNoException();
          reply.writeInt(authorized ? 1 : 0);
        }
        return true;
        // Answers the framework's descriptor query with the same descriptor string.
        case INTERFACE_TRANSACTION: {
          reply.writeString("ru.oblerex.mobiletracker.IConnectionServiceAidlInterface");
          return true;
        }
      }
      return super.onTransact(code, data, reply, flags);
    }

    public static ru.oblerex.tracker.ConnectionServiceAidl asInterface(IBinder binder) {
      if(null == binder) {
        return null;
      }
      IInterface iinterface = binder.queryLocalInterface("ru.oblerex.mobiletracker.IConnectionServiceAidlInterface");
      if(iinterface != null && iinterface instanceof ru.oblerex.tracker.ConnectionServiceAidl) {
        return (ConnectionServiceAidl) iinterface;
      }
      else {
        return new Proxy(binder);
      }
    }
  }

}
