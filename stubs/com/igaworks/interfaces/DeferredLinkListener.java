// Stand-in for the IGAW SDK's DeferredLinkListener (not served): receives a deferred deep link.
package com.igaworks.interfaces;

public interface DeferredLinkListener {
    void onReceiveDeeplink(String deeplink);
}
