import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Items raise or switch the weapons, score pickups pay, a bomb clears the screen. */
public class ItemsTest
{
    /**
     * Pauses, puts an object of the type and sprite onto the ship (or the given px above it),
     * standing still, and resumes: the game's own collisions do the rest. Entry 232 is in the
     * range that only types with flag bit 3 use, so the stage script never takes it.
     */
    static int place(GameDriver game, int type, int sprite, int flags, int hp, int above) throws Exception
    {
        game.press(GameDriver.LEFT_SOFT);
        game.waitForScreen(15, 5000);
        int[] objects = (int[]) game.get("enemyObjects");
        int x = (game.integer("playerX") + game.integer("scrollX") + 8) << 2;
        int y = (game.integer("playerY") + 8 - above) << 2;
        int entry = 232;
        objects[entry + 1] = (32 << 26) + (32 << 10);
        objects[entry + 2] = (flags << 24) + (hp << 17) + (4 << 6) + 4;
        objects[entry + 3] = (y + 180 << 16) + x + 180;
        objects[entry] = (31 << 19) + (sprite << 12) + type;
        game.press(GameDriver.RIGHT_SOFT);
        game.waitForScreen(7, 5000);
        return entry;
    }

    static void weapons(GameDriver game, int type0, int level0, int type1, int level1) throws Exception
    {
        GameDriver.waitFor("weapons " + type0 + "/" + level0 + " " + type1 + "/" + level1, 3000, () ->
        {
            int[] type = (int[]) game.get("weaponType");
            int[] level = (int[]) game.get("weaponLevel");
            return type[0] == type0 && level[0] == level0 && type[1] == type1 && level[1] == level1;
        });
    }

    @Test
    public void itemsRaiseOrSwitchWeaponsAndABombDestroysEnemies() throws Exception
    {
        GameDriver game = new GameDriver();
        game.startGame();
        game.set("invincible", true);
        GameDriver.waitFor("the ship to slide in", 5000, () -> game.integer("entryOffset") == 0);
        place(game, 36, 26, 4, 1, 0);
        weapons(game, 0, 1, 0, 0);
        place(game, 36, 30, 4, 1, 0);
        weapons(game, 1, 1, 0, 0);
        place(game, 36, 31, 4, 1, 0);
        weapons(game, 1, 2, 0, 0);
        place(game, 38, 34, 4, 1, 0);
        weapons(game, 1, 2, 1, 1);
        place(game, 38, 35, 4, 1, 0);
        weapons(game, 1, 2, 2, 1);
        place(game, 38, 35, 4, 1, 0);
        weapons(game, 1, 2, 2, 2);
        int score = game.integer("score");
        place(game, 44, 36, 0x34, 1, 0);
        GameDriver.waitFor("the pickup's bonus", 3000, () -> game.integer("score") == score + 1000);

        int enemy = place(game, 1, 75, 1, 9, 90);
        game.press(GameDriver.STAR);
        assertEquals(2, game.integer("bombs"));
        GameDriver.waitFor("the blast", 3000, () -> game.integer("bombState") == 2);
        GameDriver.waitFor("the enemy to explode", 3000, () -> (((int[]) game.get("enemyObjects"))[enemy] & 0x3f) != 1);
        GameDriver.waitFor("the bomb to end", 3000, () -> game.integer("bombState") == 0);
    }
}
