// Stand-in for the IGAW SDK's LiveOpsPopupEventListener (not served): the game's popup listener,
// which the project only passes through.
package com.igaworks.liveops.livepopup;

public interface LiveOpsPopupEventListener {
}
