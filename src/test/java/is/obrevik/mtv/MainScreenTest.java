package is.obrevik.mtv;

import is.obrevik.mtv.stubs.Start;

import java.io.File;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MainScreenTest extends AppTestBase {
    @Test public void startShowsMainScreenAndPolls() throws Exception {
        new File(dir, "lists.json").delete();
        start();
        polls(1);
        String screen = Start.screen(app);
        for (String button : new String[]{"Rásir / playlistar", "Íslenskt", "Jólin", "Velja ár", "Minn listi", "Fullur skjár",
                "Jöfnun: kveikt", "Compressor: slökkt", "Fyrri síða", "Næsta síða", "Auglýsingar: af", "Uppfæra app", "Fyrra", "Spila / hlé", "Næsta"})
            assertTrue(button, screen.contains("[" + button + "]"));
        assertTrue(screen, screen.contains("[MTV 80's]"));
        assertTrue(app.grid.getChildAt(0).getWidth() > 0 && app.grid.getChildAt(0).getHeight() > 0);
        assertEquals("https://wantmymtv.org/player.html", shadowOf(app.web).getLastLoadedUrl());
        assertEquals("MTV 80's\n80s lag 1", status());
    }
}
