/*
 * Binder interface for the calls the engine process makes back into the app. Each method has a
 * transaction code. Proxy writes the arguments into a Parcel in a fixed order, and Stub reads them
 * back in that same order and dispatches to the app's implementation. Waiting calls return a reply
 * that starts with an exception header, so failures on the app side are thrown in the engine.
 * state is the only call sent one-way, with no reply.
 */
package org.telegram.utils.twidget;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * AIDL for the calls the engine process makes back into the app: fonts, text widths, images,
 * recorded frames, signals and canvases. Implemented by WidgetRemoteEngine.Client, called by
 * WidgetEngineBackend. Only state is one-way; every other call waits, so the client's refusals
 * reach the engine as exceptions.
 */
public interface IWidgetEngineCallback extends IInterface {
    /**
     * Written first into every call's Parcel by Proxy and checked by enforceInterface in Stub.
     * Both processes must use the identical string.
     */
    String DESCRIPTOR = "org.telegram.utils.twidget.IWidgetEngineCallback";

    /** A chunk of a large argument; the next call with null data takes the collected parts. */
    void part(byte[] bytes) throws RemoteException;
    float[] defineFont(int id, byte[] family, float size, int weight, boolean italic, byte[] features) throws RemoteException;
    float textWidth(int font, byte[] text) throws RemoteException;
    void deleteFont(int font) throws RemoteException;
    void defineImage(int id, int width, int height, byte[] rgba) throws RemoteException;
    void record(byte[] list, byte[] composition, double now, int widthPx, int heightPx, float density, float fetchWaitMs, int passes, int builds) throws RemoteException;
    void recordLayer(int index, int version, byte[] list) throws RemoteException;
    void selectableText(byte[] json) throws RemoteException;
    void signal(int type, byte[] payload) throws RemoteException;
    void state(int bits, float delayMs) throws RemoteException;
    void canvasRun(int id, int width, int height, int[] ops) throws RemoteException;
    byte[] canvasRead(int id, int x, int y, int width, int height) throws RemoteException;
    void canvasRelease(int id) throws RemoteException;

  /**
   * Receiving side in the app process. Each case reads the Parcel in the order the Proxy writes it.
   */
  public static abstract class Stub extends Binder implements IWidgetEngineCallback {
    /**
     * Codes start at 1, the value of FIRST_CALL_TRANSACTION. Both sides must give each method the
     * same number.
     */
    static final int TRANSACTION_part = 1;
    static final int TRANSACTION_defineFont = 2;
    static final int TRANSACTION_textWidth = 3;
    static final int TRANSACTION_deleteFont = 4;
    static final int TRANSACTION_defineImage = 5;
    static final int TRANSACTION_record = 6;
    static final int TRANSACTION_recordLayer = 7;
    static final int TRANSACTION_selectableText = 8;
    static final int TRANSACTION_signal = 9;
    static final int TRANSACTION_state = 10;
    static final int TRANSACTION_canvasRun = 11;
    static final int TRANSACTION_canvasRead = 12;
    static final int TRANSACTION_canvasRelease = 13;

    public Stub() {
      this.attachInterface(this, DESCRIPTOR);
    }

    /**
     * Inside the app's own process, queryLocalInterface returns the Stub itself, so calls go
     * straight to it without parceling. Across processes a Proxy wraps the binder.
     */
    public static IWidgetEngineCallback asInterface(IBinder binder) {
      if (binder == null) {
        return null;
      }
      IInterface local = binder.queryLocalInterface(DESCRIPTOR);
      if (local instanceof IWidgetEngineCallback) {
        return (IWidgetEngineCallback) local;
      }
      return new Proxy(binder);
    }

    @Override
    public IBinder asBinder() {
      return this;
    }

    @Override
    public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
      // Only call codes carry the interface token. INTERFACE_TRANSACTION lies outside this range
      // and is answered below without one.
      if (code >= FIRST_CALL_TRANSACTION && code <= LAST_CALL_TRANSACTION) {
        data.enforceInterface(DESCRIPTOR);
      }
      if (code == INTERFACE_TRANSACTION) {
        reply.writeString(DESCRIPTOR);
        return true;
      }
      switch (code) {
        case TRANSACTION_part:
          part(data.createByteArray());
          break;
        case TRANSACTION_defineFont: {
          // Reads id, family, size, weight, italic and features in the Proxy's order. italic
          // arrives as an int, and any nonzero value means true.
          float[] metrics = defineFont(data.readInt(), data.createByteArray(), data.readFloat(), data.readInt(), data.readInt() != 0, data.createByteArray());
          reply.writeNoException();
          reply.writeFloatArray(metrics);
          return true;
        }
        case TRANSACTION_textWidth: {
          float width = textWidth(data.readInt(), data.createByteArray());
          reply.writeNoException();
          reply.writeFloat(width);
          return true;
        }
        case TRANSACTION_deleteFont:
          deleteFont(data.readInt());
          break;
        case TRANSACTION_defineImage:
          defineImage(data.readInt(), data.readInt(), data.readInt(), data.createByteArray());
          break;
        case TRANSACTION_record:
          // The nine values must be read in exactly the order Proxy.record writes them: two byte
          // arrays, a double, two ints, two floats, two ints.
          record(data.createByteArray(), data.createByteArray(), data.readDouble(), data.readInt(), data.readInt(), data.readFloat(), data.readFloat(), data.readInt(), data.readInt());
          break;
        case TRANSACTION_recordLayer:
          recordLayer(data.readInt(), data.readInt(), data.createByteArray());
          break;
        case TRANSACTION_selectableText:
          selectableText(data.createByteArray());
          break;
        case TRANSACTION_signal:
          signal(data.readInt(), data.createByteArray());
          break;
        case TRANSACTION_state:
          // One-way: nothing is written back.
          state(data.readInt(), data.readFloat());
          // Returns before the shared writeNoException below, so a one-way call gets nothing
          // written back.
          return true;
        case TRANSACTION_canvasRun:
          canvasRun(data.readInt(), data.readInt(), data.readInt(), data.createIntArray());
          break;
        case TRANSACTION_canvasRead: {
          byte[] pixels = canvasRead(data.readInt(), data.readInt(), data.readInt(), data.readInt(), data.readInt());
          reply.writeNoException();
          reply.writeByteArray(pixels);
          return true;
        }
        case TRANSACTION_canvasRelease:
          canvasRelease(data.readInt());
          break;
        default:
          // Unknown codes go to Binder's own handling.
          return super.onTransact(code, data, reply, flags);
      }
      // The void calls that wait still get an empty reply, so the Proxy's readException passes.
      reply.writeNoException();
      return true;
    }

    /**
     * Caller side in the engine process.
     */
    private static class Proxy implements IWidgetEngineCallback {
      private final IBinder mRemote;

      Proxy(IBinder remote) {
        mRemote = remote;
      }

      @Override
      public IBinder asBinder() {
        return mRemote;
      }

      /** Fills a Parcel with the call's arguments. */
      private interface Write {
        void to(Parcel data);
      }

      /** Makes a waiting call; the reply is returned positioned after the exception header. */
      private Parcel call(int code, Write write) throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
          data.writeInterfaceToken(DESCRIPTOR);
          write.to(data);
          mRemote.transact(code, data, reply, 0);
          reply.readException();
          return reply;
        } catch (RuntimeException | RemoteException e) {
          reply.recycle();
          throw e;
        } finally {
          data.recycle();
        }
      }

      @Override
      public void part(byte[] bytes) throws RemoteException {
        // Void calls still wait for their reply and recycle it at once, so app-side exceptions
        // reach the caller.
        call(TRANSACTION_part, data -> data.writeByteArray(bytes)).recycle();
      }

      @Override
      public float[] defineFont(int id, byte[] family, float size, int weight, boolean italic, byte[] features) throws RemoteException {
        Parcel reply = call(TRANSACTION_defineFont, data -> {
          data.writeInt(id);
          data.writeByteArray(family);
          data.writeFloat(size);
          data.writeInt(weight);
          // Sent as 1 or 0 to match Stub's data.readInt() != 0.
          data.writeInt(italic ? 1 : 0);
          data.writeByteArray(features);
        });
        try {
          // A null array written by writeFloatArray reads back as null here.
          return reply.createFloatArray();
        } finally {
          reply.recycle();
        }
      }

      @Override
      public float textWidth(int font, byte[] text) throws RemoteException {
        Parcel reply = call(TRANSACTION_textWidth, data -> {
          data.writeInt(font);
          data.writeByteArray(text);
        });
        try {
          return reply.readFloat();
        } finally {
          reply.recycle();
        }
      }

      @Override
      public void deleteFont(int font) throws RemoteException {
        call(TRANSACTION_deleteFont, data -> data.writeInt(font)).recycle();
      }

      @Override
      public void defineImage(int id, int width, int height, byte[] rgba) throws RemoteException {
        call(TRANSACTION_defineImage, data -> {
          data.writeInt(id);
          data.writeInt(width);
          data.writeInt(height);
          data.writeByteArray(rgba);
        }).recycle();
      }

      @Override
      public void record(byte[] list, byte[] composition, double now, int widthPx, int heightPx, float density, float fetchWaitMs, int passes, int builds) throws RemoteException {
        call(TRANSACTION_record, data -> {
          data.writeByteArray(list);
          data.writeByteArray(composition);
          data.writeDouble(now);
          data.writeInt(widthPx);
          data.writeInt(heightPx);
          data.writeFloat(density);
          data.writeFloat(fetchWaitMs);
          data.writeInt(passes);
          data.writeInt(builds);
        }).recycle();
      }

      @Override
      public void recordLayer(int index, int version, byte[] list) throws RemoteException {
        call(TRANSACTION_recordLayer, data -> {
          data.writeInt(index);
          data.writeInt(version);
          data.writeByteArray(list);
        }).recycle();
      }

      @Override
      public void selectableText(byte[] json) throws RemoteException {
        call(TRANSACTION_selectableText, data -> data.writeByteArray(json)).recycle();
      }

      @Override
      public void signal(int type, byte[] payload) throws RemoteException {
        call(TRANSACTION_signal, data -> {
          data.writeInt(type);
          data.writeByteArray(payload);
        }).recycle();
      }

      @Override
      public void state(int bits, float delayMs) throws RemoteException {
        // Uses no reply Parcel and sends with FLAG_ONEWAY. transact returns without waiting, so
        // errors on the app side never come back to the engine.
        Parcel data = Parcel.obtain();
        try {
          data.writeInterfaceToken(DESCRIPTOR);
          data.writeInt(bits);
          data.writeFloat(delayMs);
          mRemote.transact(TRANSACTION_state, data, null, FLAG_ONEWAY);
        } finally {
          data.recycle();
        }
      }

      @Override
      public void canvasRun(int id, int width, int height, int[] ops) throws RemoteException {
        call(TRANSACTION_canvasRun, data -> {
          data.writeInt(id);
          data.writeInt(width);
          data.writeInt(height);
          // Written with writeIntArray to match Stub's createIntArray.
          data.writeIntArray(ops);
        }).recycle();
      }

      @Override
      public byte[] canvasRead(int id, int x, int y, int width, int height) throws RemoteException {
        Parcel reply = call(TRANSACTION_canvasRead, data -> {
          data.writeInt(id);
          data.writeInt(x);
          data.writeInt(y);
          data.writeInt(width);
          data.writeInt(height);
        });
        try {
          return reply.createByteArray();
        } finally {
          reply.recycle();
        }
      }

      @Override
      public void canvasRelease(int id) throws RemoteException {
        call(TRANSACTION_canvasRelease, data -> data.writeInt(id)).recycle();
      }
    }
  }
}
