/*
 * Wraps the backend's configuration for the storage service and answers getUrl by asking the
 * wrapped one on every call, so it always reports the base configuration's current URL.
 */
package oracle.cloud.mobile.storage;

import oracle.cloud.mobile.config.IConfig;

/**
 * The configuration of {@link Storage}, built from the backend's.
 */
class StorageConfig implements IConfig {

    private final IConfig baseConfig;

    StorageConfig(IConfig baseConfig) {
        this.baseConfig = baseConfig;
    }

    IConfig getBaseConfig() {
        return this.baseConfig;
    }

    @Override
    public String getUrl() {
        return this.baseConfig.getUrl();
    }
}
