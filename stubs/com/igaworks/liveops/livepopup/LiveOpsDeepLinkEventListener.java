// Stand-in for the IGAW SDK's LiveOpsDeepLinkEventListener (not served): a popup's deep link data.
package com.igaworks.liveops.livepopup;

public interface LiveOpsDeepLinkEventListener {
    void onReceiveDeeplinkData(String data);
}
