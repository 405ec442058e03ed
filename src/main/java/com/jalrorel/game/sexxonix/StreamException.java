/*
 * An IOException subtype carrying no message or cause.
 */
package com.jalrorel.game.sexxonix;

import java.io.IOException;

public final class StreamException extends IOException {
    public StreamException() {
        super();
    }
}
