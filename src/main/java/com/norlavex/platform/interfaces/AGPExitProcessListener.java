package com.norlavex.platform.interfaces;

/**
 * Callback for the exit dialog: true when the player confirmed leaving the game.
 */
public interface AGPExitProcessListener {

    /**
     * False means the player dismissed the dialog and stays in the game.
     */
    void onExitProcess(boolean exit);

}
