// Stand-in for the IGAW SDK's LiveOpsPopupResourceEventListener (not served): whether popups loaded.
package com.igaworks.liveops.livepopup;

public interface LiveOpsPopupResourceEventListener {
    void onReceiveResource(boolean received);
}
