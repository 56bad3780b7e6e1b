/*
 * Checks the dialog text routine by calling drawTextSimple on an offscreen 176 by 208 image and
 * joining its textLines with '|'. The first three checks cover wrapping. The rest set the page
 * window and scroll fields directly and redraw one 31-character text, so each call stands in for a
 * frame of reveal.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

public class TextWrapTest extends GameHost {
    static Graphics g;

    /**
     * Each call both rewraps the text and steps the reveal state, so calling it repeatedly
     * advances the page.
     */
    static String lines(String text) {
        GameCanvas.drawTextSimple(text, 15, 155, g, 0, 255, 255, 255, false, false, 155, 208, false, false);
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < GameCanvas.textLineCount; i++) {
            s.append(i > 0 ? "|" : "").append(GameCanvas.textLines[i]);
        }
        return s.toString();
    }

    @Test
    public void dialogsWrapAtTenCharactersAndRevealTwoLinesAtATime() throws Exception {
        start(false);
        g = Image.createImage(176, 208).getGraphics();
        assertEquals("ten a line, the last character dropped", "ABCDEFGHIJ|KLMNOPQRST", lines("ABCDEFGHIJKLMNOPQRSTU"));
        assertEquals("& breaks the line", "AB|CDEFGHIJK", lines("AB&CDEFGHIJKL"));
        assertEquals("{ is not counted", "A{BCDEFGHIJ|KLM", lines("A{BCDEFGHIJKLMN"));

        GameCanvas.textStartLine = 0;
        GameCanvas.textEndLine = 1;
        GameCanvas.textScroll = 0;
        GameCanvas.advanceRequested = false;
        lines("ABCDEFGHIJKLMNOPQRSTUVWXYZ1234X");
        assertEquals(1, GameCanvas.textScroll);
        for (int i = 0; i < 10; i++) {
            lines("ABCDEFGHIJKLMNOPQRSTUVWXYZ1234X");
        }
        assertEquals("the second line follows the first", 2, GameCanvas.textEndLine);
        for (int i = 0; i < 11; i++) {
            lines("ABCDEFGHIJKLMNOPQRSTUVWXYZ1234X");
        }
        assertEquals("but no third line on the same page", 2, GameCanvas.textEndLine);
        assertTrue("the page is done", GameCanvas.advanceRequested);
        // With textWaiting set, one call jumps textScroll straight to 10 rather than stepping it
        // by one.
        GameCanvas.textWaiting = true;
        GameCanvas.textStartLine = 2;
        GameCanvas.textEndLine = 3;
        GameCanvas.textScroll = 0;
        GameCanvas.advanceRequested = false;
        lines("ABCDEFGHIJKLMNOPQRSTUVWXYZ1234X");
        assertEquals("a key press shows the last line at once", 10, GameCanvas.textScroll);
        assertTrue("and ends the page", GameCanvas.advanceRequested);
    }
}
