/*
 * Checks AdConfig's lookup tables for HTTP status names, network codes and action codes,
 * EventRecord's JSON parsing, and buildAppPositionAdJson read back through AdResponseParser.
 */
package com.cynomex.getlocus.cpsdk.main.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.cynomex.getlocus.cpsdk.old.AdResponseParser;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AdConfigTest {

    @Test
    public void mapsStatusNetworkAndActionCodes() {
        // The instance is created before the static status map is read, and getActionCode is
        // called on it.
        AdConfig config = AdConfig.getInstance(RuntimeEnvironment.getApplication());
        assertEquals("HTTP_NOT_FOUND", AdConfig.httpStatusMessages.get("404"));
        // Status 500 maps to two names joined by a comma.
        assertEquals("HTTP_SERVER_ERROR,HTTP_INTERNAL_ERROR", AdConfig.httpStatusMessages.get("500"));

        assertEquals("40", AdConfig.getNetworkCode("lte", "0"));
        assertEquals("35", AdConfig.getNetworkCode("cdma", "0"));
        // Lookup is case-sensitive: upper-case LTE is not found and gives "0".
        assertEquals("0", AdConfig.getNetworkCode("LTE", "0"));

        assertEquals("actcode005", config.getActionCode("getble"));
        assertEquals("actcode012", config.getActionCode("getupdatedaimap"));
        // An unlisted action gives the literal "unknow".
        assertEquals("unknow", config.getActionCode("nosuchaction"));
    }

    @Test
    public void eventRecordReadsItsFields() {
        // The type comes from the constructor, and every JSON member, evtId included, is read into
        // the field map.
        EventRecord record = new EventRecord(3, "{\"evtId\":\"e1\",\"next_check_hour\":\"6\",\"place\":\"101\"}");
        assertEquals("e1", record.getEventId());
        assertEquals(3, record.getType());
        assertEquals("101", record.getFields().get("place"));
        // hashCode is the event id's String hashCode.
        assertEquals("e1".hashCode(), record.hashCode());

        // Text that is not JSON leaves a null id and an empty map, and hashCode is then 0.
        EventRecord bad = new EventRecord(1, "not json");
        assertNull(bad.getEventId());
        assertTrue(bad.getFields().isEmpty());
        assertEquals(0, bad.hashCode());
    }

    @Test
    public void positionAdCarriesThePositionOnlyWhenGiven() {
        // The position 3 survives the round trip through the JSON into bannerIndex.
        assertEquals(3, AdResponseParser.parseAd(AdConfig.buildAppPositionAdJson("i", "l", 3)).bannerIndex);
        String noPosition = AdConfig.buildAppPositionAdJson("i", "l", null);
        // With a null position the key is left out entirely; the JSON is the failure message.
        assertTrue(noPosition, !noPosition.contains("cynomex_app_position"));
    }
}
