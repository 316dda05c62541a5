package com.elratix.util;

/**
 * Told of a configuration a bean cannot run with.
 */
public interface FatalConfigurationFailureHandler {

    void handleFailure(Class<?> source, String problem, String remedy);
}
