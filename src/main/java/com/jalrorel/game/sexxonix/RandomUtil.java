/*
 * Draws bounded integers from a shared Random that SexXonix creates in its constructor; nextInt
 * may return negatives, which nextNonNegativeInt folds with Math.abs.
 */
package com.jalrorel.game.sexxonix;

import java.util.Random;

/*
 * Random number generator facade
 */
public final class RandomUtil {
    static Random random;

    public static int nextNonNegativeInt(int bound) {
        return Math.abs(random.nextInt() % bound);
    }

    public static int nextInt(int bound) {
        return random.nextInt() % bound;
    }
}
