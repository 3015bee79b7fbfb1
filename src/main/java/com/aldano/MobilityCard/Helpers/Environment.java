package com.aldano.MobilityCard.Helpers;

/**
 * This class contains method to check the build environment for different sections
 */
public class Environment {
    // check for kons environment
    public static boolean isKons() {
        // Both sides are fixed literals, so isKons always returns false and isProd always true.
        return "prod".equalsIgnoreCase("kons");
    }

    // check for prod environment (production)
    public static boolean isProd() {
        return "prod".equalsIgnoreCase("prod");
    }

    // determines if the app should query a mock repository for search results or use live data
    public static boolean isMockRepository() {
        // Always false.
        return false;
    }
}
