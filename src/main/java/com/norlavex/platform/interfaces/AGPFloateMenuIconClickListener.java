package com.norlavex.platform.interfaces;

/**
 * Tap on the float menu icon (a tap that was not a drag).
 */
public interface AGPFloateMenuIconClickListener {

    /**
     * Takes no arguments; the listener learns only that a tap happened.
     */
    void onClick();

}
