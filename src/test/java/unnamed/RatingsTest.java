package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The ratings screen (GameMain state 17) against stubs/StandIn.java as the emulator's HTTP proxy.
 * The record seeded before the first load: trial, a saved campaign at the last level, 271 credits.
 * The tests run in name order on one emulator.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class RatingsTest {

    /**
     * Destroyed by test d and again after the class; it stays null if startup throws before it is
     * assigned.
     */
    private static Process standIn;

    @BeforeClass
    public static void startGameAndStandIn() throws Exception {
        standIn = Emu.startStandIn(Emu.freePort(), "stubs/maps");
        // Sets solvedCount one below the number of level files, so with 10 files it is 9 and
        // Continue opens the last level, which test b relies on.
        Emu.startSeeded(() -> {
            GameMain.hasSavedGame = true;
            GameMain.credits = 271;
            Game.solvedCount = (short) (Game.levelFiles.length - 1);
            Game.bestScore = 1234;
        });
    }

    @AfterClass
    public static void stopStandIn() {
        // The null check covers a startup failure; after test d the process has already exited,
        // and destroying it again does nothing.
        if (standIn != null) standIn.destroy();
    }

    /**
     * Needs the main menu to be showing; it moves focus to item 3 and confirms, ending once the
     * state is 17.
     */
    private static void openRatings() {
        Emu.keyUntil(Emu.DOWN, "main menu item 3", 5000, () -> GameMain.mainMenu.selectedIndex == 3);
        Emu.keyUntil(Emu.LSK, "the ratings screen", 5000, () -> GameMain.state == 17);
    }

    private static String panelText() {
        // Joins title and body so that assertion messages, and contains checks, cover both texts.
        return Overlay.panel.title.text + "|" + Overlay.panel.body.text;
    }

    @Test
    public void a_trialDisablesOnlineItemsUntilUnlock() {
        // Still in the trial here, so this test must run before the unlock below.
        assertTrue(GameMain.firstLaunch);
        openRatings();
        assertEquals(3, Overlay.menu.selectedIndex);
        // In the trial no other item takes focus, so these moves leave the selection on item 3.
        Emu.keys(Emu.DOWN, Emu.UP, Emu.UP);
        assertEquals("only About is focusable", 3, Overlay.menu.selectedIndex);
        Emu.key(Emu.LSK);
        Emu.waitFor("About", 3000, () -> Overlay.screen == Overlay.PANEL);
        assertEquals(GameMain.textSprites[59].text, Overlay.panel.body.text);
        // Each right soft key press backs out one level: panel to ratings menu, then ratings menu
        // to main menu.
        Emu.keyUntil(Emu.RSK, "the ratings menu", 3000, () -> Overlay.screen == Overlay.MENU);
        Emu.keyUntil(Emu.RSK, "the main menu", 3000, () -> GameMain.state == 8);

        Emu.keyUntil(Emu.UP, "Full version", 5000, () -> GameMain.mainMenu.selectedIndex == 0);
        Emu.keyUntil(Emu.LSK, "the unlock screen", 5000, () -> GameMain.state == 111);
        // Confirming on the unlock screen clears firstLaunch; after that, reopening the ratings
        // screen starts on item 0 and can reach item 4.
        Emu.keyUntil(Emu.LSK, "the unlock", 5000, () -> !GameMain.firstLaunch);
        Emu.keyUntil(Emu.LSK, "the main menu", 5000, () -> GameMain.state == 8);
        openRatings();
        assertEquals(0, Overlay.menu.selectedIndex);
        Emu.keyUntil(Emu.DOWN, "Nickname", 5000, () -> Overlay.menu.selectedIndex == 4);
        Emu.keyUntil(Emu.RSK, "the main menu", 3000, () -> GameMain.state == 8);
    }

    @Test
    public void b_lastLevelOffersCampaignScoreThenMainMenu() {
        // An empty name makes the flow below ask for a nickname before the score is sent.
        assertEquals("", Game.playerName);
        Emu.keyUntil(Emu.UP, "Continue", 5000, () -> GameMain.mainMenu.selectedIndex == 0);
        Emu.keyUntil(Emu.LSK, "the briefing", 5000, () -> GameMain.state == 120);
        Emu.waitFor("the level to load", 20000, () -> GameMain.subState == 2);
        Emu.keyUntil(Emu.FIRE, "the level", 5000, () -> GameMain.state == 12);
        for (int team = 0; team < SceneLoader.unitsByTeam.length; team++) {
            for (Unit unit : SceneLoader.unitsByTeam[team]) {
                // Zeroing every other team's units ends the level without play; empty slots in the
                // unit arrays are skipped.
                if (unit != null && team != GameFlow.localTeam) unit.hp = 0;
            }
        }
        Emu.waitFor("level complete", 30000, () -> Game.menuMode == 21);
        Emu.keyUntil(Emu.FIRE, "the campaign-complete text", 5000, () -> Game.menuMode == 23);
        // Because the seeded campaign is at its last level, level end leads through the
        // campaign-complete text to the ratings panel rather than the next level.
        Emu.keyUntil(Emu.FIRE, "the ratings panel", 5000, () -> GameMain.state == 17);
        int score = GameMain.getGameScore();
        assertTrue(panelText(), Overlay.panel.body.text.endsWith(" " + score));

        Emu.key(Emu.LSK);
        Emu.waitFor("the nickname", 3000, () -> Overlay.screen == Overlay.NAME);
        // The digit presses type the nickname that the assertion below expects to be "dog", and
        // LSK submits it.
        Emu.keys('3', '6', '6', '6', '4', Emu.LSK);
        Emu.waitFor("the answer", 5000, () -> Overlay.screen == Overlay.PANEL);
        assertEquals("dog", Game.playerName);
        assertTrue(panelText(), panelText().contains(GameMain.textSprites[61].text));
        Emu.keyUntil(Emu.RSK, "the main menu", 3000, () -> GameMain.state == 8);
        // Leaving the ratings panel that was reached from the level end must not leave a return
        // state pending.
        assertEquals(-1, GameMain.returnState);
    }

    @Test
    public void c_submittedScoreShowsInTable() {
        openRatings();
        Emu.keyUntil(Emu.UP, "Submit score", 5000, () -> Overlay.menu.selectedIndex == 0);
        Emu.key(Emu.LSK);
        Emu.waitFor("Score sent", 5000, () -> Overlay.screen == Overlay.PANEL);
        assertTrue(panelText(), panelText().contains(GameMain.textSprites[61].text));
        Emu.keyUntil(Emu.RSK, "the ratings menu", 3000, () -> Overlay.screen == Overlay.MENU);
        Emu.keyUntil(Emu.DOWN, "Top players", 3000, () -> Overlay.menu.selectedIndex == 1);
        Emu.key(Emu.LSK);
        Emu.waitFor("the table", 5000, () -> Overlay.screen == Overlay.PANEL);
        assertEquals("1. dog " + GameMain.getGameScore(), Overlay.panel.body.text);
        Emu.keyUntil(Emu.RSK, "the ratings menu", 3000, () -> Overlay.screen == Overlay.MENU);
        Emu.keyUntil(Emu.RSK, "the main menu", 3000, () -> GameMain.state == 8);
    }

    @Test
    public void d_stoppedServerShowsFailureAndBackWorks() throws Exception {
        standIn.destroy();
        // Waiting for the process to exit makes sure the next request fails instead of racing the
        // shutdown.
        standIn.waitFor();
        openRatings();
        Emu.keyUntil(Emu.DOWN, "Top players", 3000, () -> Overlay.menu.selectedIndex == 1);
        Emu.key(Emu.LSK);
        Emu.waitFor("the failure", 5000, () -> Overlay.screen == Overlay.PANEL);
        assertEquals(GameMain.textSprites[53].text, Overlay.panel.body.text);
        Emu.keyUntil(Emu.RSK, "the ratings menu", 3000, () -> Overlay.screen == Overlay.MENU);
        Emu.keyUntil(Emu.RSK, "the main menu", 3000, () -> GameMain.state == 8);
    }
}
