package de.syralio.assist.io.ServiceListeners;

import de.syralio.assist.Configuration;

/**
 * Told the configuration the service uses.
 */
public interface ConfigurationDetailsListener {
    void onConfigurationDetails(Configuration configuration);
}
