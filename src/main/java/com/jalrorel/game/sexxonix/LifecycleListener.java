/*
 * Empty show and hide hooks that subclasses override as they need.
 */
package com.jalrorel.game.sexxonix;

public abstract class LifecycleListener {
    protected void showNotify() { }
    protected void hideNotify() { }
}
