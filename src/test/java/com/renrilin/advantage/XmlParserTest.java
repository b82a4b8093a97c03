/*
 * Checks that the application object and its resources are in place, and that XmlParser reads
 * values out of a raw reply by tag name. REPLY holds one reply with a root tag, a request name, a
 * numbered zone tag, a decimal set point, a state flag and an empty name. The parser is asked for
 * each tag by the tag's bytes.
 */
package com.renrilin.advantage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.renrilin.advantage.zone10.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class XmlParserTest {
    /**
     * zone3 carries its number in the tag name, which getIntegerTag reads back as 3. The set point
     * 22.5 reads as 22 through getInteger and as 22.5 through getFloat.
     */
    private static final byte[] REPLY = ("<iZS10.3><request>getZoneData</request><zone3><setTemp>22.5</setTemp>"
            + "<state>1</state><name></name></zone3></iZS10.3>").getBytes();

    @Test
    public void appStartsWithItsApplicationAndResources() {
        // The static context must be the very instance Robolectric created.
        MyApp app = (MyApp) RuntimeEnvironment.getApplication();
        assertSame(app, MyApp.getAppContext());
        assertEquals("Zone10", app.getString(R.string.app_name));
    }

    @Test
    public void readsTheBoxReply() {
        XmlParser parser = new XmlParser();
        assertTrue(parser.hasTag(REPLY, "iZS10.3".getBytes()));
        assertEquals("getZoneData", parser.getString(REPLY, "request".getBytes()));
        assertEquals(Integer.valueOf(3), parser.getIntegerTag(REPLY, "zone".getBytes()));
        assertEquals(Integer.valueOf(22), parser.getInteger(REPLY, "setTemp".getBytes()));
        assertEquals(22.5f, parser.getFloat(REPLY, "setTemp".getBytes()), 0f);
        assertTrue(parser.getBoolean(REPLY, "state".getBytes()));
        assertEquals("", parser.getString(REPLY, "name".getBytes()));
    }

    @Test
    public void missingTagsAndCanRepliesAreTold() {
        XmlParser parser = new XmlParser();
        assertFalse(parser.hasTag(REPLY, "mac".getBytes()));
        // hasTag reports a missing tag as false, but getString throws IllegalArgumentException
        // instead of returning a value.
        assertThrows(IllegalArgumentException.class, () -> parser.getString(REPLY, "mac".getBytes()));
        // indexOfGetCan gives -1 when getCAN is absent, and otherwise its byte offset, which is 4
        // in the second input.
        assertEquals(-1, parser.indexOfGetCan(REPLY));
        assertEquals(4, parser.indexOfGetCan("abc getCAN 01".getBytes()));
    }
}
