/*
 * Acts as the Context for isolated-engine code in tests: bindIsolatedService delivers the binder
 * of a WidgetEngineService.Forked, built and created through Robolectric, to the connection on the
 * given executor, and getApplicationContext returns this wrapper so calls on the application
 * context still reach that override.
 */
package org.telegram.utils.twidget;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.ServiceConnection;

import org.robolectric.Robolectric;

import java.util.concurrent.Executor;

/** Plays Android's part in bindIsolatedService: hands over the binder of an engine service built here. */
public final class EngineHost extends ContextWrapper {
    final WidgetEngineService service = Robolectric.buildService(WidgetEngineService.Forked.class).create().get();

    public EngineHost(Context base) {
        super(base);
    }

    @Override
    public Context getApplicationContext() {
        return this;
    }

    @Override
    public boolean bindIsolatedService(Intent intent, int flags, String instanceName, Executor executor, ServiceConnection connection) {
        executor.execute(() -> connection.onServiceConnected(intent.getComponent(), service.onBind(intent)));
        return true;
    }

    /**
     * Does nothing, so the same service can be bound again.
     */
    @Override
    public void unbindService(ServiceConnection connection) {
    }
}
