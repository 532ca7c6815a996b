package de.syralio.assist;

import android.app.Service;
import android.content.Intent;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;

import java.util.HashMap;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

/**
 * Does Android's part for services under Robolectric: creates and starts each service that was
 * asked to start, destroys each that was asked to stop, and hands a provided service's binder to
 * the clients that bind it.
 */
public class ServiceHost {
    private final Map<String, ServiceController<? extends Service>> running = new HashMap<>();

    /** Creates the service, so that binding it connects to its binder. */
    public <S extends Service> S provide(Class<S> service) {
        ServiceController<S> controller = Robolectric.buildService(service).create();
        running.put(service.getName(), controller);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), service);
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                intent.getComponent(), controller.get().onBind(intent));
        return controller.get();
    }

    @SuppressWarnings("unchecked")
    public void run() throws ClassNotFoundException {
        ShadowApplication application = shadowOf(RuntimeEnvironment.getApplication());
        Intent intent;
        while ((intent = application.getNextStartedService()) != null) {
            String name = intent.getComponent().getClassName();
            ServiceController<? extends Service> service = running.get(name);
            if (service == null) {
                service = Robolectric.buildService((Class<? extends Service>) Class.forName(name), intent).create();
                running.put(name, service);
            }
            service.withIntent(intent).startCommand(0, 1);
        }
        while ((intent = application.getNextStoppedService()) != null) {
            ServiceController<? extends Service> service = running.remove(intent.getComponent().getClassName());
            if (service != null) {
                service.destroy();
            }
        }
    }
}
