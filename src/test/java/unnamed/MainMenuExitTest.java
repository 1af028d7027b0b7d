package unnamed;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Exit asks first; No stays, Yes ends the game (its own JVM, as the game ends). */
public class MainMenuExitTest {

    @Test
    public void exitAsksYesOrNo() {
        Emu.start();
        Emu.toMainMenu();
        MainMenuTest.press(Emu.RSK, 9);
        Emu.key(Emu.DOWN);
        MainMenuTest.press(Emu.FIRE, 8);
        MainMenuTest.mainItem(7, 9);
        Emu.key(Emu.UP);
        Emu.key(Emu.FIRE);
        Emu.waitFor("the game exits", 3000, () -> !(MIDletBridge.getCurrentMIDlet() instanceof phone.Midlet));
    }
}
