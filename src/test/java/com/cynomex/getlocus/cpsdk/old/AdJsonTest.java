/*
 * Checks that the two ad JSON parsers, AdRequest and AdResponseParser, read the same fields into
 * an ObjAd. It also checks that each adds a pushid query parameter to the click link when given a
 * push id, and that each gives null for malformed JSON. One shared JSON sample and
 * assertCommonFields hold the fields both parsers must agree on. The last test checks the request
 * URL each class builds from its constructor arguments, using Robolectric's application context.
 */
package com.cynomex.getlocus.cpsdk.old;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import com.cynomex.getlocus.cpsdk.main.util.SdkUtils;
import com.cynomex.getlocus.cpsdk.old.obj.ObjAd;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class AdJsonTest {

    /**
     * One ad with every field set. imps_tracking_url is itself a JSON array carried inside a
     * string, and AdRequest.parseAd is expected to unpack it into a two-item list.
     */
    private static final String JSON = "{\"ad_type\":3,\"ad_id\":\"42\",\"sid\":\"s1\",\"ad_link\":\"https://shop.example/p\","
            + "\"ad_icon\":\"https://img.example/a.png\",\"cynomex_app_position\":2,\"ad_title\":\"T\",\"ad_body\":\"B\","
            + "\"ad_native_body\":\"N\",\"bv_share_link\":\"https://share.example/\",\"track_imp\":\"https://imp.example/\","
            + "\"reason\":\"r\",\"cynomex_imp\":\"ci\",\"imps_tracking_url\":\"[\\\"https://t1.example/\\\",\\\"https://t2.example/\\\"]\"}";

    /**
     * The Robolectric application, needed because both request constructors take a Context.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Fields that both parsers must map identically. The click link and the parser-specific fields
     * are asserted separately in each test.
     */
    private static void assertCommonFields(ObjAd ad) {
        assertEquals(3, ad.type);
        assertEquals("42", ad.id);
        assertEquals("s1", ad.sid);
        assertEquals("https://img.example/a.png", ad.imageUrl);
        assertEquals(2, ad.bannerIndex);
        assertEquals("T", ad.title);
        assertEquals("B", ad.contentText);
        assertEquals("https://share.example/", ad.shareLink);
        assertEquals("https://imp.example/", ad.trackImp);
        assertEquals("r", ad.reason);
    }

    @Test
    public void adRequestParsesOneAdAndTagsThePushId() {
        ObjAd ad = AdRequest.parseAd(JSON);
        assertCommonFields(ad);
        assertEquals("https://shop.example/p", ad.clickUrl);
        assertEquals("N", ad.nativeBody);
        assertEquals("ci", ad.cynomexImp);
        assertEquals(Arrays.asList("https://t1.example/", "https://t2.example/"), ad.impTrackingUrls);

        ObjAd pushed = AdRequest.parseAdWithPush(JSON, "7");
        assertEquals("https://shop.example/p?pushid=7", pushed.clickUrl);
        assertEquals("7", pushed.pushId);

        // Malformed JSON gives null from both entry points instead of an exception.
        assertNull(AdRequest.parseAd("{not json"));
        assertNull(AdRequest.parseAdWithPush("{not json", "7"));
    }

    @Test
    public void adResponseParserParsesTheSameFields() {
        ObjAd ad = AdResponseParser.parseAd(JSON);
        assertCommonFields(ad);
        assertEquals("https://shop.example/p", ad.clickUrl);

        ObjAd pushed = AdResponseParser.parseAdWithPushId(JSON, "9");
        assertEquals("https://shop.example/p?pushid=9", pushed.clickUrl);
        assertEquals("9", pushed.pushId);

        assertNull(AdResponseParser.parseAd("[1,2"));
        // An empty object still parses, which shows the defaults: a missing ad_type gives -1 and a
        // missing cynomex_app_position gives bannerIndex 1.
        assertEquals(-1, AdResponseParser.parseAd("{}").type);
        assertEquals(1, AdResponseParser.parseAd("{}").bannerIndex);
    }

    @Test
    public void requestsBuildTheirUrlFromTheirContext() {
        AdRequestParams params = new AdRequestParams();
        params.put("lang", "zh tw");
        String url = new AdRequest(context, "banner1", "appkey1", params).buildUrl();
        // The device id differs per environment, so only the prefix and suffix are fixed.
        // Placement and app key follow baseUrl in that order, and the extra param "zh tw" is
        // form-encoded to zh+tw at the end.
        assertTrue(url, url.startsWith(SdkUtils.baseUrl + "?placement_id=banner1&app_key=appkey1&device_id="));
        assertTrue(url, url.endsWith("&lang=zh+tw"));

        // Here the third constructor argument fills device_id, so the whole URL is predictable:
        // for p2, zone2 and key2 it is baseUrl?placement_id=p2&app_key=zone2&device_id=key2. The
        // null params add nothing to it.
        String parserUrl = new AdResponseParser(context, "p2", "zone2", "key2", null).buildUrl();
        assertEquals(SdkUtils.baseUrl + "?placement_id=p2&app_key=zone2&device_id=key2", parserUrl);
    }
}
