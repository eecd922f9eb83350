package oracle.cloud.mobile.config;

/**
 * The configuration of a mobile backend or of one of its services.
 */
public interface IConfig {

    /**
     * Returns the base URL of the backend.
     */
    String getUrl();
}
