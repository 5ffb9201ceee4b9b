/*
 * Checks that reaching 1000 points adds one life. It tallies single small kills worth 10 points
 * each, starting from 980.
 */
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Graphics;

import org.junit.Test;

public class ScoringRulesTest extends GameDriver {
    @Test
    public void aLifeIsAddedForEveryThousandPoints() throws Exception {
        idleWithEmptyMap();
        Graphics g = offscreen();
        game().lives = 1;
        game().score = 980;
        tallySmallKill(g);
        assertEquals(990, game().score);
        assertEquals(1, game().lives);
        tallySmallKill(g);
        assertEquals(1000, game().score);
        assertEquals(2, game().lives);
        tallySmallKill(g);
        // Going from 1000 to 1010 adds no life; only reaching 1000 did.
        assertEquals(1010, game().score);
        assertEquals(2, game().lives);
    }

    /**
     * Queues one small kill and renders the scoreboard until bonusA reaches 0. It then renders one
     * more frame before the score and lives are read.
     */
    static void tallySmallKill(Graphics g) {
        game().bonusA = 1;
        while (game().bonusA > 0) game().renderScoreboard(g);
        game().renderScoreboard(g);
    }
}
