// Stand-in for Cordova 2.x (not served by any registry): the host that a plug-in runs in.
package org.apache.cordova.api;

import android.app.Activity;

/**
 * Declares only getActivity; Cordova's interface also declares startActivityForResult, among
 * others.
 */
public interface CordovaInterface {
    Activity getActivity();
}
