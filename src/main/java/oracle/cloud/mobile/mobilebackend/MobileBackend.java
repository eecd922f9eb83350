/*
 * Holds an app's Context and backend configuration and hands out service proxies, one per proxy
 * class per backend. A proxy is made by reflection, attached to this backend and stored. Only then
 * is it asked to set up its configuration, so its setup code can already reach the Context and
 * configuration through getMobileBackend. Two backends never share proxies, since each keeps its
 * own map.
 */
package oracle.cloud.mobile.mobilebackend;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

import oracle.cloud.mobile.config.IConfig;

/**
 * The entry point of the library: an app creates one from its {@link Context} and the backend's
 * configuration, then gets each service from {@link #getServiceProxy(Class)}.
 */
public class MobileBackend {

    private final Context context;
    private final IConfig config;
    /**
     * Keyed by the exact class passed in, so each class gets its own instance, even one that
     * extends another proxy class.
     */
    private final Map<Class<?>, ServiceProxy> serviceProxies = new HashMap<Class<?>, ServiceProxy>();

    public MobileBackend(Context context, IConfig config) {
        this.context = context;
        this.config = config;
    }

    public IConfig getConfig() {
        return this.config;
    }

    public Context getContext() {
        return this.context;
    }

    /**
     * Returns this backend's proxy of the given class, created with its no-argument constructor
     * and configured on the first call.
     */
    public ServiceProxy getServiceProxy(Class<? extends ServiceProxy> proxyClass) {
        ServiceProxy proxy = serviceProxies.get(proxyClass);
        if (proxy == null) {
            try {
                // Needs an accessible no-argument constructor. An abstract class, a missing or
                // inaccessible constructor, or a constructor that throws all surface as
                // ReflectiveOperationException.
                proxy = proxyClass.getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException ex) {
                throw new IllegalArgumentException(ex);
            }
            // The backend is attached first because initConcreteConfig reads it, as
            // Synchronization's does. The proxy is stored before that call, so a request for the
            // same class made from inside it gets this instance instead of building a second one.
            proxy.setMobileBackend(this);
            serviceProxies.put(proxyClass, proxy);
            // The configuration it returns is not kept here.
            proxy.initConcreteConfig();
        }
        return proxy;
    }
}
