/*
 * Holds the package-private sender id constant for other classes in this package.
 */
package com.brataren.brillion.wifi;

public final class CommonUtilities {

    /**
     * Google API project id registered to use GCM.
     */
    static final String SENDER_ID = "YOUR_GCM_SENDER_ID";
}
