/*
 * Feeds VAST strings straight to the parser, records each listener callback in calls, and reads
 * the parsed ad from getAds. Parsing reports synchronously, so calls already holds the outcome
 * when parse returns, and one list can collect the results of several documents in order. The
 * tests cover an inline ad with media, tracking, companions and extensions, a wrapper that
 * redirects, documents with no usable ad, and input that is not XML.
 */
package jp.obnotia.vamp.player.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import jp.obnotia.vamp.player.VAMPPlayerError;

/** The VAST parser's branches: inline, wrapper, no ad, bad XML. */
@RunWith(RobolectricTestRunner.class)
public class VastParserTest {
    private final List<String> calls = new ArrayList<>();

    /**
     * Each parse uses a new parser but appends to the shared calls list.
     */
    private VastParser parse(String xml) {
        VastParser parser = new VastParser();
        parser.setListener(new VastListener() {
            public void onRedirect(URL url) {
                calls.add("redirect " + url);
            }

            public void onLoaded(VastParser document) {
                calls.add("loaded");
            }

            public void onError(VastParser document, VAMPPlayerError error, String message) {
                calls.add("error " + error);
            }
        });
        parser.parse(xml);
        return parser;
    }

    @Test
    public void inlineGivesMediaCompanionsTrackingAndTheApcEndCard() {
        // One inline ad with an invalid error URL, a percentage progress offset, a padded
        // click-through, an image and a video companion, and two extensions: one gives button
        // text, the other an end card.
        AdInfo ad = parse("<VAST version=\"3.0\"><Ad><InLine><Impression>http://h/imp</Impression><Error>not a url</Error>"
                + "<Creatives><Creative><Linear><TrackingEvents><Tracking event=\"start\">http://h/s</Tracking>"
                + "<Tracking event=\"progress\" offset=\"50%\">http://h/p</Tracking></TrackingEvents>"
                + "<VideoClicks><ClickThrough> http://h/lp </ClickThrough></VideoClicks><MediaFiles>"
                + "<MediaFile type=\"video/mp4\" width=\"640\" height=\"360\">http://h/v.mp4</MediaFile></MediaFiles></Linear></Creative>"
                + "<Creative><CompanionAds><Companion width=\"300\" height=\"250\"><StaticResource creativeType=\"image/png\">"
                + "http://h/c.png</StaticResource><CompanionClickThrough>http://h/c</CompanionClickThrough></Companion>"
                + "<Companion width=\"1\" height=\"1\"><StaticResource creativeType=\"video/mp4\">http://h/x</StaticResource></Companion>"
                + "</CompanionAds></Creative></Creatives><Extensions><Extension type=\"apv_extension\">"
                + "<Interaction type=\"linktext\">Install%20now</Interaction></Extension>"
                + "<Extension service=\"adg\" type=\"apc\" adnw=\"net1\"><EndCard>http://h/e.png</EndCard><LPURL>http://h/apc</LPURL>"
                + "</Extension></Extensions></InLine></Ad></VAST>").getAds();

        assertEquals("[loaded]", calls.toString());
        AdConfiguration media = ad.getMediaFiles().get(0);
        assertEquals("video/mp4 640x360 http://h/v.mp4", media.getType() + " " + media.getWidth() + "x" + media.getHeight() + " " + media.getUrl());
        assertEquals("[http://h/imp]", ad.getImpressions().toString());
        // The Error element holds no valid URL, so no error URL is kept.
        assertTrue(ad.getErrors().isEmpty());
        assertEquals("[http://h/s]", ad.getTrackingUrls().get("start").toString());
        // The offset of 50% is stored as the number 50.
        assertEquals(50f, ad.getProgressEvents().get(0).offsetPercent, 0f);
        // Install%20now is URL-decoded to Install now.
        assertEquals("Install now", ad.getButtonText());
        // Whitespace around the click-through URL is trimmed.
        assertEquals("http://h/lp", ad.getClickUrl());
        // Two companions: the image one, then one built from the apc extension. The 1x1 video
        // companion is not among them.
        assertEquals(2, ad.getCompanions().size());
        AdNetworkInfo image = ad.getCompanions().get(0);
        assertEquals("http://h/c.png http://h/c", image.getEndcardUrl() + " " + image.getLinkUrl());
        assertFalse(image.isApc() || image.isPreferred());
        AdNetworkInfo apc = ad.getCompanions().get(1);
        assertTrue(apc.isApc() && apc.isPreferred());
        // The extension entry takes its name from the adnw attribute, its end card from EndCard
        // and its last URL from LPURL.
        assertEquals("net1 http://h/e.png http://h/apc", apc.getName() + " " + apc.getEndcardUrl() + " " + apc.getLastUrl());
    }

    @Test
    public void anEmptyImpressionIsSkippedAndTheLinearIsTakenFromALaterCreative() {
        // An empty Impression comes before a real one, and the Linear sits only in the second
        // Creative.
        AdInfo ad = parse("<VAST version=\"3.0\"><Ad><InLine><Impression></Impression><Impression>http://h/imp</Impression>"
                + "<Creatives><Creative><CompanionAds><Companion width=\"300\" height=\"250\"><StaticResource creativeType=\"image/png\">"
                + "http://h/c.png</StaticResource></Companion></CompanionAds></Creative><Creative><Linear><MediaFiles>"
                + "<MediaFile type=\"video/mp4\" width=\"640\" height=\"360\">http://h/v.mp4</MediaFile></MediaFiles></Linear></Creative>"
                + "</Creatives></InLine></Ad></VAST>").getAds();
        assertEquals("[loaded]", calls.toString());
        assertEquals("[http://h/imp]", ad.getImpressions().toString());
        // The media file is still found, although the first creative holds only companions.
        assertEquals("http://h/v.mp4", ad.getMediaFiles().get(0).getUrl().toString());
    }

    @Test
    public void wrapperRedirectsNoAdAndBadXmlFail() {
        // A wrapper reports a redirect to its trimmed tag URI and keeps its own impression.
        AdInfo wrapper = parse("<VAST><Ad><Wrapper><Impression>http://h/wimp</Impression>"
                + "<VASTAdTagURI> http://h/next </VASTAdTagURI></Wrapper></Ad></VAST>").getAds();
        assertEquals("[http://h/wimp]", wrapper.getImpressions().toString());
        // An empty VAST gives NO_AD. An inline whose only impression is empty, and text that is
        // not XML, each give SERVER_ERROR.
        parse("<VAST version=\"2.0\"/>");
        parse("<VAST><Ad><InLine><Impression></Impression></InLine></Ad></VAST>");
        parse("not xml");
        assertEquals("[redirect http://h/next, error NO_AD, error SERVER_ERROR, error SERVER_ERROR]", calls.toString());
    }
}
