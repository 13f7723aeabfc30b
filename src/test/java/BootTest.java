import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class BootTest {
    @Test
    public void bootShowsEachScreenThenYesTurnsSoundOnAndPlaysTheMenuMusic() {
        Phone.start();
        List<Integer> screens = new ArrayList<Integer>();
        boolean brand = false;
        // Until the sound prompt's screen (state 6), read once a pass so that it is not listed.
        for (int n = 0; n < 1000; n++) {
            Integer state = Integer.valueOf(Phone.i("state"));
            if (state.intValue() == 6) {
                break;
            }
            if (state.intValue() != 0 && !screens.contains(state)) {
                screens.add(state);
            }
            brand |= Phone.get("titleImage") != null;
            Phone.sleep(20);
        }
        assertTrue("brand image", brand);
        assertEquals("brand, logo and title, loading bar", "[1, 2, 4]", screens.toString());
        assertFalse(Phone.text(0, 0).isEmpty());
        assertNotNull("character sheet", ((Object[]) Phone.get("sprites"))[0]);
        Phone.waitMenu(133, 2000);
        assertEquals("sound prompt", 6, Phone.i("state"));
        Phone.press(Phone.UP, Phone.FIRE);
        Phone.waitMenu(0, 3000);
        assertTrue(Phone.b("soundEnabled"));
        assertTrue("clip 0 plays", Phone.b("musicPlaying"));
    }
}
