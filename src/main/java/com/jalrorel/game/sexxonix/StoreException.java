/*
 * Checked exception with no members, named in the throws clause of RecordStore.open.
 */
package com.jalrorel.game.sexxonix;

public final class StoreException
        extends Exception {
}
