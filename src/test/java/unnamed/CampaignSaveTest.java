/*
 * Boots one emulator session from a campaign save prepared in a record store, then runs tests in
 * name order, each starting where the previous one left the game. boot captures GameMain.save
 * output with the chosen credits, solved count and saved-game flag, and zeroes those fields again.
 * It writes the bytes as the single record of a "tanks" store in a file under a temporary home
 * directory, and only then starts the emulator with file-based record storage. Later tests rely on
 * this order: buying the full version, Continue into level 6, then losing, buying a life and
 * finishing the campaign.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.util.MemoryRecordStoreManager;
import org.microemu.util.RecordStoreImpl;

/**
 * A saved campaign (level 6 next, no spare lives, 300 credits) in a file record store, read at start:
 * the full version bought with credits, Continue, the team, pause, losing, an extra life, the last level.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CampaignSaveTest {

    @BeforeClass
    public static void boot() throws Exception {
        // A fresh temporary directory as user.home keeps the record store out of the real home
        // directory; the store's file path below is built from it.
        File home = Files.createTempDirectory("campaign").toFile();
        System.setProperty("user.home", home.getPath());
        Game.slotLevels = new short[9];
        Game.slotLocked = new boolean[9];
        GameMain.credits = 300;
        Game.solvedCount = 5;
        GameMain.hasSavedGame = true;
        // These values exist only for save to capture; each field is read back from the record,
        // not kept in memory.
        Game.maxHp = Game.curMp = 150;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream record = new DataOutputStream(bytes);
        GameMain.save(record);
        record.writeInt(0);
        // Clearing the saved fields after writing means test a can only see 300 credits if the
        // record was actually read at start.
        GameMain.credits = 0;
        Game.solvedCount = 0;
        GameMain.hasSavedGame = false;
        // The record is built in a memory store and then serialised with store.write into the file
        // path the test expects the emulator to open for the "tanks" store.
        RecordStoreImpl store = new RecordStoreImpl(new MemoryRecordStoreManager(), "tanks");
        store.setOpen(true);
        store.addRecord(bytes.toByteArray(), 0, bytes.size());
        File file = new File(home, ".microemulator/suite-null/tanks.rs");
        file.getParentFile().mkdirs();
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(file))) {
            store.write(out);
        }
        Emu.start("--rms", "file");
        Emu.toMainMenu();
    }

    static Unit me() {
        return CampaignTest.me();
    }

    /**
     * Zeroing lives and hp of every tank outside team 0 sends each down Unit's death path; with no
     * lives left, offline, updateDeath marks it for removal instead of rebuilding, and the level
     * should reach menuMode 21.
     */
    static void destroyEnemies() {
        for (int t = 1; t < SceneLoader.unitsByTeam.length; t++) {
            for (Unit u : SceneLoader.unitsByTeam[t]) {
                if (u != null) {
                    u.lives = 0;
                    u.hp = 0;
                }
            }
        }
        Emu.waitFor("level complete", 10000, () -> Game.menuMode == 21);
    }

    @Test
    public void a_continueResumesTheSavedCampaignAfterARestart() {
        // 300 here proves the credits came from the stored record.
        assertEquals(300, GameMain.credits);
        Emu.key(Emu.FIRE);
        Emu.waitFor("unlock screen", 3000, () -> GameMain.state == 111);
        // The left soft key on the unlock screen buys the full version with the saved credits.
        Emu.key(Emu.LSK);
        Emu.waitFor("full version", 3000, () -> !GameMain.firstLaunch);
        Emu.keyUntil(Emu.RSK, "main menu", 3000, () -> GameMain.state == 8);
        Emu.key(Emu.FIRE);
        // Five levels solved means the briefing shown is levelFiles[5], level 6.
        Emu.waitFor("briefing of level 6", 10000, () -> GameMain.state == 120 && GameMain.subState == 2);
        assertEquals(Game.levelFiles[5], Game.pendingText);
        CampaignTest.start();
        assertEquals(0, me().lives);
    }

    @Test
    public void b_keyZeroCallsTheTeam() {
        CampaignTest.moveTo(12, 18);
        Unit ally = SceneLoader.unitsByTeam[0][1];
        // The ally must be two cells away and at rest (its cell equals its step target); the
        // second check after a second shows it stays there until key '0' calls it next to the
        // player.
        Emu.waitFor("ally follows", 10000, () -> CampaignTest.dist(ally, me()) == 2 && ally.width == ally.capacity && ally.height == ally.ammo);
        Emu.sleep(1000);
        assertEquals(2, CampaignTest.dist(ally, me()));
        Emu.key('0');
        Emu.waitFor("ally comes", 5000, () -> CampaignTest.dist(ally, me()) == 1);
    }

    @Test
    public void c_rightSoftKeyPausesAndContinueResumes() {
        // The position before pausing is compared after Continue to show the level resumed rather
        // than restarted.
        int x = me().width, y = me().height;
        Emu.key(Emu.RSK);
        Emu.waitFor("main menu", 3000, () -> GameMain.state == 8);
        Emu.keyUntil(Emu.UP, "Continue", 3000, () -> GameMain.mainMenu.selectedIndex == 0);
        Emu.key(Emu.FIRE);
        Emu.waitFor("the level again", 3000, () -> GameMain.state == 12 && Game.menuMode == 3);
        assertEquals(x, me().width);
        assertEquals(y, me().height);
    }

    @Test
    public void d_losingTheLastTankFailsTheLevelAndCostsALife() {
        CampaignTest.fight(false, 90000, () -> Game.menuMode == 22);
        // The save held no spare lives, so losing the last tank takes the count from 0 to -1.
        assertEquals(-1, Game.lives);
    }

    @Test
    public void e_withNoLivesLeftAnExtraLifeIsOffered() {
        Emu.key(Emu.RSK);
        Emu.waitFor("buy a life", 3000, () -> GameMain.state == 113);
        Emu.key(Emu.LSK);
        Emu.waitFor("level 6 again", 10000, () -> GameMain.state == 120 && GameMain.subState == 2);
        assertEquals(0, Game.lives);
        // Both amounts spent in this run, 271 and SpriteData.levelCounts[2], come off the 300
        // credits read at start.
        assertEquals(300 - 271 - SpriteData.levelCounts[2], GameMain.credits);
    }

    @Test
    public void f_destroyingTheTargetsShowsTheStatsThenTheNextLevel() {
        CampaignTest.start();
        destroyEnemies();
        assertEquals(6, Game.solvedCount);
        Game.solvedCount = 34; // as if levels 7 to 34 were solved too
        Emu.key(Emu.RSK);
        Emu.waitFor("briefing of level 35", 10000, () -> GameMain.state == 120 && GameMain.subState == 2);
        assertEquals(Game.levelFiles[34], Game.pendingText);
    }

    @Test
    public void g_finishingLevel35ShowsTheCampaignCompleteThenTheRatings() {
        CampaignTest.start();
        destroyEnemies();
        Emu.key(Emu.RSK);
        // Level 35 is the last: completing it leads to menuMode 23 instead of another briefing.
        Emu.waitFor("campaign complete", 3000, () -> Game.menuMode == 23);
        Emu.key(Emu.RSK);
        Emu.waitFor("ratings", 3000, () -> GameMain.state == 17);
    }
}
