import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.List;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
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

    /** After the boot: the sprite loader, on a sheet whose one module is drawn mirrored. */
    @Test
    public void sheetOfOneModuleDrawnMirroredGetsItsMirroredImage() throws Exception {
        byte[] sheet = {
            0, 0, 0, 0, 0, 0,
            1, 0, 0, 0, 2, 2, // one module: x, y, width, height
            1, 0, 0, 0, 0, 1, // one part: module 0 at 0, 0, flag 1 (mirrored)
            1, 0, 0, 0, // one frame, from part 0
            0, 0, 0, 0, 0, 0, // no animation entries, no animations
            1, 1, 0x23, (byte) 0xF1, // one palette of one colour
            0x02, 0x56, 0, 0, 2, 0, 2, 0, // 8-bit pixels, a 2x2 sheet
            0, 0, 0, 0};
        Object sprite = Phone.type("Sprite").newInstance();
        sprite.getClass().getMethod("loadSprite", byte[].class, int.class, int.class, boolean.class).invoke(sprite, sheet, 0, 1, false);
        Object[][][] images = (Object[][][]) Phone.field(sprite.getClass(), "images").get(sprite);
        assertNotNull("the mirrored sheet", images[0][0][1]);
    }
}
