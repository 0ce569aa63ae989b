package lanberex.jmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ImageView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class MainBoardTest {

    @Before
    public void setUp() throws Exception {
        Harness.reset();
        Harness.grantPermissions();
    }

    @Test
    public void firstRunShowsHelpThenMainScreenUnderTheActionBar() {
        MainBoard board = Harness.launch().get();
        View root = board.getWindow().getDecorView();
        assertTrue(Harness.texts(root).contains("Settings"));

        Harness.text(root, "Ok, Got it").performClick();

        for (int id : new int[] {R.id.action_bar_go_back, R.id.action_bar_title, R.id.action_bar_exit}) {
            ImageView image = board.findViewById(id);
            assertTrue(image.isShown());
            assertNotEquals(0, shadowOf(image.getDrawable()).getCreatedFromResId());
        }
        List<String> texts = Harness.texts(root);
        assertEquals(-1, texts.indexOf("Settings"));
        assertTrue(texts.indexOf("Run Call Manager") < texts.indexOf("Mute all calls"));
        assertTrue(texts.indexOf("Mute all calls") < texts.indexOf("Exception List"));
        assertTrue(texts.indexOf("Run Call Manager") >= 0);
    }
}
