/*
 * Defines a binder interface for driving widget engines in another process. Stub turns incoming
 * transactions back into method calls, Proxy packs calls into parcels, and Default does nothing. A
 * caller gets an engine id from create, then passes that id to most other methods, such as
 * destroy, visible, theme, tick, touch and hover. warmup, debug and files take no id. Proxy writes
 * each call's arguments in the same order that onTransact reads them, so reordering either side
 * alone breaks every call after the change. Only create and debug wait for a reply; all other
 * calls are sent one-way.
 */
package org.telegram.utils.twidget;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * AIDL для Android IWidgetEngine.
 */
public interface IWidgetEngine extends android.os.IInterface {
    /**
     * Proxy writes this token at the head of every call, and onTransact checks it there. It also
     * keys queryLocalInterface in asInterface, so both processes must use the identical string.
     */
    String DESCRIPTOR = "org.telegram.utils.twidget.IWidgetEngine";

    /**
     * Blocks until the engine side returns. The long it returns is the id every per-engine call
     * below takes as its first argument. The Default implementation answers 0.
     */
    long create(
        byte[] sourceBundle,
        byte[] configPayload,
        float initialWidth,
        float initialHeight,
        int maxUpdatesPerSecond,
        byte[] bridgeInfoPayload,
        byte[] safeAreaPayload,
        byte[] platformHintsPayload,
        byte[] initialDataPayload,
        boolean debugMode,
        IWidgetEngineCallback callback
    ) throws RemoteException;
    void destroy(long engineId) throws RemoteException;
    void visible(long engineId, boolean visible) throws RemoteException;
    void theme(long engineId, byte[] portablePaletteBlob) throws RemoteException;
    void width(long engineId, float width) throws RemoteException;
    void data(long engineId, byte[] payload) throws RemoteException;
    void safeArea(long engineId, byte[] safeAreaPayload) throws RemoteException;
    void answerRequest(long engineId, long requestId, int errorId, byte[] payload) throws RemoteException;
    void repaint(long engineId) throws RemoteException;
    void tick(long engineId, float dtMs, boolean touched, boolean interactive, boolean stateChanged) throws RemoteException;
    void touch(long engineId, int action, float x, float y, int touchIndex, boolean hasRawEvent, boolean hasSpatialHitTest, int buttons, int modifiers) throws RemoteException;
    void hover(long engineId, int action, float x, float y, int modifiers) throws RemoteException;
    /**
     * warmup, debug and files carry no engine id.
     */
    void warmup() throws RemoteException;
    void debug(boolean viewTreeEnabled, boolean drawCallsEnabled, byte[] config) throws RemoteException;
    /**
     * Hands over a bare IBinder, which is passed through as is rather than wrapped in a typed
     * interface on either side.
     */
    void files(IBinder gate) throws RemoteException;

  /**
   * Extended by the engine-side implementation. Binder hands each incoming call to onTransact,
   * which unpacks the parcel and calls the matching abstract method on this object.
   */
  public static abstract class Stub extends Binder implements IWidgetEngine {
    /**
     * These codes are the wire contract between the two processes, and both must agree on every
     * value. Since FIRST_CALL_TRANSACTION is 1, codes 1 through 15 all fall inside the range that
     * onTransact checks for the interface token.
     */
    static final int TRANSACTION_create = 1;
    static final int TRANSACTION_destroy = 2;
    static final int TRANSACTION_visible = 3;
    static final int TRANSACTION_theme = 4;
    static final int TRANSACTION_width = 5;
    static final int TRANSACTION_data = 6;
    static final int TRANSACTION_safeArea = 7;
    static final int TRANSACTION_answerRequest = 8;
    static final int TRANSACTION_repaint = 9;
    static final int TRANSACTION_tick = 10;
    static final int TRANSACTION_touch = 11;
    static final int TRANSACTION_hover = 12;
    static final int TRANSACTION_warmup = 13;
    static final int TRANSACTION_debug = 14;
    static final int TRANSACTION_files = 15;

    public Stub() {
      // Registering this object under DESCRIPTOR lets queryLocalInterface return it, so
      // asInterface skips marshalling for callers in the same process.
      this.attachInterface(this, DESCRIPTOR);
    }

    /**
     * Returns null for a null binder. It returns the object itself when the binder lives in this
     * process; otherwise it wraps the binder in a Proxy that marshals each call.
     */
    public static IWidgetEngine asInterface(IBinder binder) {
      if (binder == null) {
        return null;
      }
      IInterface local = binder.queryLocalInterface(DESCRIPTOR);
      if (local != null && local instanceof IWidgetEngine) {
        return (IWidgetEngine) local;
      }
      return new Proxy(binder);
    }

    @Override
    public IBinder asBinder() {
      return this;
    }

    @Override
    public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
      // enforceInterface throws SecurityException when the leading token differs from DESCRIPTOR.
      // That rejects parcels written for some other interface before any argument is read.
      if (code >= FIRST_CALL_TRANSACTION && code <= LAST_CALL_TRANSACTION) {
        data.enforceInterface(DESCRIPTOR);
      }

      // INTERFACE_TRANSACTION lies outside the call range, so the token check above is skipped and
      // the descriptor is written back.
      if (code == INTERFACE_TRANSACTION) {
        reply.writeString(DESCRIPTOR);
        return true;
      }

      switch (code) {
        case TRANSACTION_create: {
          // Reads follow Proxy.create's write order exactly: two arrays, width, height, rate, four
          // arrays, debug flag, callback binder. The local names differ from the interface
          // parameters, but only position counts.
          byte[] sourceBundle = data.createByteArray();
          byte[] configPayload = data.createByteArray();
          float width = data.readFloat();
          float height = data.readFloat();
          int fps = data.readInt();
          byte[] bridgeInfoPayload = data.createByteArray();
          byte[] safeAreaPayload = data.createByteArray();
          byte[] hostExtrasPayload = data.createByteArray();
          byte[] initialDataPayload = data.createByteArray();
          // Booleans travel as ints, 1 for true and 0 for false, and any nonzero value reads back
          // as true.
          boolean debug = data.readInt() != 0;
          // The raw binder is turned into a typed callback here, so the implementation never sees
          // the bare IBinder.
          IWidgetEngineCallback callback = IWidgetEngineCallback.Stub.asInterface(data.readStrongBinder());
          long engineId = create(sourceBundle, configPayload, width, height, fps, bridgeInfoPayload, safeAreaPayload, hostExtrasPayload, initialDataPayload, debug, callback);
          // The no-exception marker must come before the id, because Proxy.create calls
          // readException before readLong.
          reply.writeNoException();
          reply.writeLong(engineId);
          return true;
        }
        case TRANSACTION_destroy: {
          // This and the other one-way cases write nothing to reply, because the Proxy sends them
          // with a null reply parcel.
          destroy(data.readLong());
          return true;
        }
        case TRANSACTION_visible: {
          visible(data.readLong(), data.readInt() != 0);
          return true;
        }
        case TRANSACTION_theme: {
          theme(data.readLong(), data.createByteArray());
          return true;
        }
        case TRANSACTION_width: {
          width(data.readLong(), data.readFloat());
          return true;
        }
        case TRANSACTION_data: {
          data(data.readLong(), data.createByteArray());
          return true;
        }
        case TRANSACTION_safeArea: {
          safeArea(data.readLong(), data.createByteArray());
          return true;
        }
        case TRANSACTION_answerRequest: {
          // The arguments come in this order: engine id, request id, error id, payload. The
          // request id is the second long, so swapping the two long reads would mix them up
          // silently.
          answerRequest(data.readLong(), data.readLong(), data.readInt(), data.createByteArray());
          return true;
        }
        case TRANSACTION_repaint: {
          repaint(data.readLong());
          return true;
        }
        case TRANSACTION_tick: {
          // Example: tick(5, 16.6f, true, false, true) arrives as long 5, float 16.6, then ints 1,
          // 0, 1, which read back as true, false, true.
          tick(data.readLong(), data.readFloat(), data.readInt() != 0, data.readInt() != 0, data.readInt() != 0);
          return true;
        }
        case TRANSACTION_touch: {
          // Nine values are read in this order: id, action, x, y, index, two flag ints, buttons,
          // modifiers.
          touch(data.readLong(), data.readInt(), data.readFloat(), data.readFloat(), data.readInt(), data.readInt() != 0, data.readInt() != 0, data.readInt(), data.readInt());
          return true;
        }
        case TRANSACTION_hover: {
          hover(data.readLong(), data.readInt(), data.readFloat(), data.readFloat(), data.readInt());
          return true;
        }
        case TRANSACTION_warmup: {
          warmup();
          return true;
        }
        case TRANSACTION_debug: {
          debug(data.readInt() != 0, data.readInt() != 0, data.createByteArray());
          // debug is two-way, so it must write the no-exception marker that Proxy.debug reads.
          reply.writeNoException();
          return true;
        }
        case TRANSACTION_files: {
          files(data.readStrongBinder());
          return true;
        }
        default:
          // Unknown codes and system codes such as ping fall through to Binder's own handling.
          return super.onTransact(code, data, reply, flags);
      }
    }

    /**
     * Used when the engine lives in another process. Each method writes the token, then its
     * arguments in order, then calls transact on the remote binder.
     */
    private static class Proxy implements IWidgetEngine {
      private IBinder mRemote;

      Proxy(IBinder remote) {
        mRemote = remote;
      }

      @Override
      public IBinder asBinder() {
        return mRemote;
      }

      public String getInterfaceDescriptor() {
        return DESCRIPTOR;
      }

      @Override
      public long create(
        byte[] sourceBundle,
        byte[] configPayload,
        float initialWidth,
        float initialHeight,
        int maxUpdatesPerSecond,
        byte[] bridgeInfoPayload,
        byte[] safeAreaPayload,
        byte[] platformHintsPayload,
        byte[] initialDataPayload,
        boolean debugMode,
        IWidgetEngineCallback callback
      ) throws RemoteException {
        // create needs a reply parcel because it waits for the returned id. Both parcels are taken
        // from Parcel's pool.
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
          data.writeInterfaceToken(DESCRIPTOR);
          data.writeByteArray(sourceBundle);
          data.writeByteArray(configPayload);
          data.writeFloat(initialWidth);
          data.writeFloat(initialHeight);
          data.writeInt(maxUpdatesPerSecond);
          data.writeByteArray(bridgeInfoPayload);
          data.writeByteArray(safeAreaPayload);
          data.writeByteArray(platformHintsPayload);
          data.writeByteArray(initialDataPayload);
          data.writeInt(debugMode ? 1 : 0);
          // The callback is written as a strong binder. The engine side wraps it with
          // IWidgetEngineCallback.Stub.asInterface so it can call back into this process.
          data.writeStrongInterface(callback);
          // Flags 0 make this a blocking call: the thread waits until the engine has run create
          // and filled the reply.
          mRemote.transact(TRANSACTION_create, data, reply, 0);
          // This rethrows any exception the reply reports before the id is read.
          reply.readException();
          return reply.readLong();
        } finally {
          // Recycling in finally returns both parcels to the pool even when transact or
          // readException throws.
          reply.recycle();
          data.recycle();
        }
      }

      @Override
      public void destroy(long engineId) throws RemoteException {
        Parcel data = Parcel.obtain();
        try {
          data.writeInterfaceToken(DESCRIPTOR);
          data.writeLong(engineId);
          // With FLAG_ONEWAY and a null reply, transact returns without waiting for the engine to
          // run the call. An exception thrown by the implementation therefore never reaches this
          // caller.
          mRemote.transact(TRANSACTION_destroy, data, null, FLAG_ONEWAY);
        } finally {
          data.recycle();
        }
      }

      @Override
      public void visible(long engineId, boolean isVisible) throws RemoteException {
        Parcel data = Parcel.obtain();
        try {
          data.writeInterfaceToken(DESCRIPTOR);
          data.writeLong(engineId);
          data.writeInt(isVisible ? 1 : 0);
          mRemote.transact(TRANSACTION_visible, data, null, FLAG_ONEWAY);
        } finally {
          data.recycle();
        }
      }

      @Override
      public void theme(long engineId, byte[] portablePaletteBlob) throws RemoteException {
        Parcel data = Parcel.obtain();
        try {
          data.writeInterfaceToken(DESCRIPTOR);
          data.writeLong(engineId);
          data.writeByteArray(portablePaletteBlob);
          mRemote.transact(TRANSACTION_theme, data, null, FLAG_ONEWAY);
        } finally {
          data.recycle();
        }
      }

      @Override
      public void width(long engineId, float width) throws RemoteException {
        Parcel data = Parcel.obtain();
        try {
          data.writeInterfaceToken(DESCRIPTOR);
          data.writeLong(engineId);
          data.writeFloat(width);
          mRemote.transact(TRANSACTION_width, data, null, FLAG_ONEWAY);
        } finally {
          data.recycle();
        }
      }

      @Override
      public void data(long engineId, byte[] payload) throws RemoteException {
        Parcel data = Parcel.obtain();
        try {
          data.writeInterfaceToken(DESCRIPTOR);
          data.writeLong(engineId);
          data.writeByteArray(payload);
          mRemote.transact(TRANSACTION_data, data, null, FLAG_ONEWAY);
        } finally {
          data.recycle();
        }
      }

      @Override
      public void safeArea(long engineId, byte[] safeAreaPayload) throws RemoteException {
        Parcel data = Parcel.obtain();
        try {
          data.writeInterfaceToken(DESCRIPTOR);
          data.writeLong(engineId);
          data.writeByteArray(safeAreaPayload);
          mRemote.transact(TRANSACTION_safeArea, data, null, FLAG_ONEWAY);
        } finally {
          data.recycle();
        }
      }

      @Override
      public void answerRequest(long engineId, long invocationId, int errorId, byte[] payload) throws RemoteException {
        Parcel data = Parcel.obtain();
        try {
          data.writeInterfaceToken(DESCRIPTOR);
          data.writeLong(engineId);
          // The second argument is named invocationId here but requestId in the interface; it is
          // written as the second long either way.
          data.writeLong(invocationId);
          data.writeInt(errorId);
          data.writeByteArray(payload);
          mRemote.transact(TRANSACTION_answerRequest, data, null, FLAG_ONEWAY);
        } finally {
          data.recycle();
        }
      }

      @Override
      public void repaint(long engineId) throws RemoteException {
        Parcel data = Parcel.obtain();
        try {
          data.writeInterfaceToken(DESCRIPTOR);
          data.writeLong(engineId);
          mRemote.transact(TRANSACTION_repaint, data, null, FLAG_ONEWAY);
        } finally {
          data.recycle();
        }
      }

      @Override
      public void tick(long engineId, float dtMs, boolean touched, boolean interactive, boolean stateChanged) throws RemoteException {
        Parcel data = Parcel.obtain();
        try {
          data.writeInterfaceToken(DESCRIPTOR);
          data.writeLong(engineId);
          data.writeFloat(dtMs);
          data.writeInt(touched ? 1 : 0);
          data.writeInt(interactive ? 1 : 0);
          data.writeInt(stateChanged ? 1 : 0);
          mRemote.transact(TRANSACTION_tick, data, null, FLAG_ONEWAY);
        } finally {
          data.recycle();
        }
      }

      @Override
      public void touch(long engineId, int action, float x, float y, int touchIndex, boolean hasRawEvent, boolean hasSpatialHitTest, int buttons, int modifiers) throws RemoteException {
        Parcel data = Parcel.obtain();
        try {
          data.writeInterfaceToken(DESCRIPTOR);
          data.writeLong(engineId);
          data.writeInt(action);
          data.writeFloat(x);
          data.writeFloat(y);
          data.writeInt(touchIndex);
          data.writeInt(hasRawEvent ? 1 : 0);
          data.writeInt(hasSpatialHitTest ? 1 : 0);
          data.writeInt(buttons);
          data.writeInt(modifiers);
          mRemote.transact(TRANSACTION_touch, data, null, FLAG_ONEWAY);
        } finally {
          data.recycle();
        }
      }

      @Override
      public void hover(long engineId, int action, float x, float y, int modifiers) throws RemoteException {
        Parcel data = Parcel.obtain();
        try {
          data.writeInterfaceToken(DESCRIPTOR);
          data.writeLong(engineId);
          data.writeInt(action);
          data.writeFloat(x);
          data.writeFloat(y);
          data.writeInt(modifiers);
          mRemote.transact(TRANSACTION_hover, data, null, FLAG_ONEWAY);
        } finally {
          data.recycle();
        }
      }

      @Override
      public void warmup() throws RemoteException {
        Parcel data = Parcel.obtain();
        try {
          data.writeInterfaceToken(DESCRIPTOR);
          // Only the token is written, because warmup has no arguments.
          mRemote.transact(TRANSACTION_warmup, data, null, FLAG_ONEWAY);
        } finally {
          data.recycle();
        }
      }

      @Override
      public void debug(boolean viewTreeEnabled, boolean drawCallsEnabled, byte[] config) throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
          data.writeInterfaceToken(DESCRIPTOR);
          data.writeInt(viewTreeEnabled ? 1 : 0);
          data.writeInt(drawCallsEnabled ? 1 : 0);
          data.writeByteArray(config);
          // Unlike the other no-id calls, debug blocks for a reply, so the caller returns only
          // after the engine side has handled it.
          mRemote.transact(TRANSACTION_debug, data, reply, 0);
          reply.readException();
        } finally {
          reply.recycle();
          data.recycle();
        }
      }

      @Override
      public void files(IBinder gate) throws RemoteException {
        Parcel data = Parcel.obtain();
        try {
          data.writeInterfaceToken(DESCRIPTOR);
          // The gate binder is written as is, and onTransact reads it back with readStrongBinder.
          data.writeStrongBinder(gate);
          mRemote.transact(TRANSACTION_files, data, null, FLAG_ONEWAY);
        } finally {
          data.recycle();
        }
      }
    }
  }

  /**
   * Fills every method with a no-op, so callers can hold a non-null IWidgetEngine with no engine
   * behind it.
   */
  class Default implements IWidgetEngine {
    @Override
    public long create(
      byte[] sourceBundle,
      byte[] configPayload,
      float initialWidth,
      float initialHeight,
      int maxUpdatesPerSecond,
      byte[] bridgeInfoPayload,
      byte[] safeAreaPayload,
      byte[] platformHintsPayload,
      byte[] initialDataPayload,
      boolean debugMode,
      IWidgetEngineCallback callback
    ) throws RemoteException {
      // The placeholder returns 0 as the engine id.
      return 0;
    }

    @Override
    public void destroy(long engineId) throws RemoteException {
    }

    @Override
    public void visible(long engineId, boolean visible) throws RemoteException {
    }

    @Override
    public void theme(long engineId, byte[] portablePaletteBlob) throws RemoteException {
    }

    @Override
    public void width(long engineId, float width) throws RemoteException {
    }

    @Override
    public void data(long engineId, byte[] payload) throws RemoteException {
    }

    @Override
    public void safeArea(long engineId, byte[] safeAreaPayload) throws RemoteException {
    }

    @Override
    public void answerRequest(long engineId, long invocationId, int errorId, byte[] payload) throws RemoteException {
    }

    @Override
    public void repaint(long engineId) throws RemoteException {
    }

    @Override
    public void tick(long engineId, float dtMs, boolean touched, boolean interactive, boolean stateChanged) throws RemoteException {
    }

    @Override
    public void touch(long engineId, int action, float x, float y, int touchIndex, boolean hasRawEvent, boolean hasSpatialHitTest, int buttons, int modifiers) throws RemoteException {
    }

    @Override
    public void hover(long engineId, int action, float x, float y, int modifiers) throws RemoteException {
    }

    @Override
    public void warmup() throws RemoteException {
    }

    @Override
    public void debug(boolean viewTreeEnabled, boolean drawCallsEnabled, byte[] config) throws RemoteException {
    }

    @Override
    public void files(IBinder gate) throws RemoteException {
    }

    @Override
    public android.os.IBinder asBinder() {
      // There is no binder here, because this object is never sent across processes.
      return null;
    }
  }
}
