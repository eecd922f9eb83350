/*
 * Base of every service a backend hands out; it holds the owning backend, which MobileBackend sets
 * before initConcreteConfig runs. The setter is package-private, so only code in this package can
 * attach a backend, and until then getMobileBackend returns null.
 */
package oracle.cloud.mobile.mobilebackend;

import oracle.cloud.mobile.config.IConfig;

/**
 * A service of a {@link MobileBackend}, created by {@link MobileBackend#getServiceProxy(Class)}.
 */
public abstract class ServiceProxy {

    private MobileBackend mobileBackend;

    /**
     * Run once by the backend after it has attached itself; returns the service's configuration.
     */
    protected abstract IConfig initConcreteConfig();

    public MobileBackend getMobileBackend() {
        return this.mobileBackend;
    }

    void setMobileBackend(MobileBackend mobileBackend) {
        this.mobileBackend = mobileBackend;
    }
}
