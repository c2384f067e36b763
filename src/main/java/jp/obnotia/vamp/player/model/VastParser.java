/*
 * Turns a VAST XML string into an AdInfo and reports the outcome through a VastListener,
 * synchronously on the calling thread. parse builds a DOM; if any VASTAdTagURI exists, the
 * document is a wrapper, so impressions, errors, trackings, extensions and the end card are
 * collected into ads and onRedirect receives the tag URI. Otherwise parseInLine reads the first
 * Ad's Linear media files, click-through and companions, runs the same collectors, then calls
 * onLoaded. Any exception that escapes becomes onError with SERVER_ERROR. Passing an earlier
 * parser's AdInfo to the second constructor lets a redirect chain gather tracking into one AdInfo.
 */
package jp.obnotia.vamp.player.model;

import java.io.ByteArrayInputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import jp.obnotia.vamp.player.VAMPPlayerError;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public final class VastParser {
    /**
     * May stay null; each callback is guarded, so results are then only readable through getAds.
     * Set it before parse to be notified.
     */
    private VastListener listener;

    /**
     * Trims surrounding whitespace, such as the line breaks around a CDATA URL, before the text is
     * used as a URL or value.
     */
    private static String getText(Node node) {
        return node.getTextContent().trim();
    }

    /**
     * Takes the first StaticResource, HTMLResource, CompanionClickThrough and
     * CompanionClickTracking found anywhere below the Companion. A missing width or height
     * attribute comes back as "", fails to parse and leaves 0 after printing the stack trace.
     */
    private static AdNetworkInfo parseCompanion(Element companion) {
        int width = 0;
        try {
            width = Integer.valueOf(companion.getAttribute("width"));
        } catch (NumberFormatException ex) {
            ex.printStackTrace();
        }
        int height = 0;
        try {
            height = Integer.valueOf(companion.getAttribute("height"));
        } catch (NumberFormatException ex) {
            ex.printStackTrace();
        }
        String htmlResource = null;
        String staticUrl = null;       // StaticResource (MAY)

        String creativeType = null;    // CompanionCreativeType
        Element staticResource = (Element) companion.getElementsByTagName("StaticResource").item(0);
        if (staticResource != null) {
            creativeType = staticResource.getAttribute("creativeType");
            staticUrl = getText(staticResource);
        }
        Element htmlResourceElem = (Element) companion.getElementsByTagName("HTMLResource").item(0);
        if (htmlResourceElem != null) {
            htmlResource = getText(htmlResourceElem);
        }

        String clickThrough = null;
        Element clickThroughElem = (Element) companion.getElementsByTagName("CompanionClickThrough").item(0);
        if (clickThroughElem != null) {
            clickThrough = getText(clickThroughElem);
        }

        String clickTracking = null;
        Element clickTrackingElem = (Element) companion.getElementsByTagName("CompanionClickTracking").item(0);
        if (clickTrackingElem != null) {
            clickTracking = getText(clickTrackingElem);
        }

        // create then decides, by creativeType, whether staticUrl survives.
        return AdNetworkInfo.create(width, height, creativeType, staticUrl, htmlResource,
                clickThrough, clickTracking);
    }

    /**
     * Shared target of every parse step; each adds to its lists or map rather than replacing them.
     */
    private AdInfo ads = new AdInfo();

    public VastParser() {
    }

    /** Parses the document a wrapper led to, adding to the wrapper's tracking in the same ad. */
    public VastParser(AdInfo wrapperAds) {
        // The same object is kept, so whatever this document adds lands in the wrapper's lists.
        ads = wrapperAds;
    }

    /**
     * Only the first Ad and its first InLine are read. A root other than VAST, or an Ad with no
     * InLine, makes a lookup below return null and the dereference throw, which parse reports as
     * SERVER_ERROR.
     */
    private void parseInLine(Document doc) throws MalformedURLException {
        Element vast = (Element) doc.getElementsByTagName("VAST").item(0);
        String version = vast.getAttribute("version");

        Element ad = (Element) vast.getElementsByTagName("Ad").item(0);
        // NO_AD ends parsing before any impressions or trackings are collected, and onLoaded is
        // not called.
        if (ad == null) {
            if (listener != null) {
                listener.onError(this, VAMPPlayerError.NO_AD, "Ad element not found");
            }
            return;
        }

        String adId = ad.getAttribute("id");

        Element inLine = (Element) ad.getElementsByTagName("InLine").item(0);
        Element adSystem = (Element) inLine.getElementsByTagName("AdSystem").item(0);
        if (adSystem != null) {
            String adSystemText = getText(adSystem);
        }
        Element adTitle = (Element) inLine.getElementsByTagName("AdTitle").item(0);
        if (adTitle != null) {
            String adTitleText = getText(adTitle);
        }
        Element description = (Element) inLine.getElementsByTagName("Description").item(0);
        if (description != null) {
            String descriptionText = getText(description);
        }
        Element advertiser = (Element) inLine.getElementsByTagName("Advertiser").item(0);
        if (advertiser != null) {
            String advertiserText = getText(advertiser);
        }

        // The creative that holds the Linear; a companion-only creative may come first.
        Element creative = (Element) inLine.getElementsByTagName("Linear").item(0).getParentNode();
        // creative is the parent of the first Linear; if there is no Linear, the lookup above
        // throws NullPointerException and parse reports SERVER_ERROR.
        String creativeId = creative.getAttribute("id");

        Element linear = (Element) creative.getElementsByTagName("Linear").item(0);
        String skipOffset = linear.getAttribute("skipoffset");

        Element duration = (Element) linear.getElementsByTagName("Duration").item(0);
        if (duration != null) {
            String durationText = getText(duration);
        }

        // Only the first ClickThrough inside this Linear sets the ad's click-through.
        Element clickThrough = (Element) linear.getElementsByTagName("ClickThrough").item(0);
        if (clickThrough != null) {
            ads.setClickThrough(getText(clickThrough));
        }

        // Each MediaFile becomes one AdConfiguration, appended in document order.
        NodeList mediaFiles = linear.getElementsByTagName("MediaFile");
        for (int j = 0; j < mediaFiles.getLength(); j++) {
            Element mediaFile = (Element) mediaFiles.item(j);
            if (mediaFile != null) {
                AdConfiguration cfg = new AdConfiguration();

                String delivery = mediaFile.getAttribute("delivery");
                String type = mediaFile.getAttribute("type");
                cfg.setType(type);

                // A missing or non-numeric bitrate leaves 0.
                try {
                    cfg.setBitrate(Integer.parseInt(mediaFile.getAttribute("bitrate")));
                } catch (NumberFormatException ex) {
                }
                // Width and height share one try: if width parses and height fails, width is kept
                // and height stays 0; if width fails, height is never read.
                try {
                    cfg.setWidth(Integer.valueOf(mediaFile.getAttribute("width")));
                    cfg.setHeight(Integer.valueOf(mediaFile.getAttribute("height")));
                } catch (NumberFormatException ex) {
                }

                // A malformed media URL throws out of parseInLine, so the document fails with
                // SERVER_ERROR, although the media files already added stay in ads.
                URL mediaUrl = new URL(getText(mediaFile));
                cfg.setUrl(mediaUrl);
                ads.getMediaFiles().add(cfg);
            }
        }

        // Only the first CompanionAds block is read, and companions that hasContent rejects are
        // skipped.
        NodeList companionAds = inLine.getElementsByTagName("CompanionAds");
        if (companionAds != null) {
            Element companionAdsElement = (Element) companionAds.item(0);
            if (companionAdsElement != null) {
                NodeList companions = companionAdsElement.getElementsByTagName("Companion");
                for (int i = 0; i < companions.getLength(); i++) {
                    Element companion = (Element) companions.item(i);
                    if (companion != null) {
                        AdNetworkInfo companionAd = parseCompanion(companion);
                        if (companionAd.hasContent()) {
                            ads.getCompanions().add(companionAd);
                        }
                    }
                }
            }
        }

        // These collectors search the whole document, not only the chosen Ad, and they run after
        // the companions so that extension end cards come after them in the list.
        parseImpressions(doc);
        parseErrors(doc);
        parseTrackings(doc);
        parseExtensions(doc);
        parseEndCard(doc);

        // Reached only when every step above finished without throwing.
        if (listener != null) {
            listener.onLoaded(this);
        }
    }

    /**
     * Empty Impression text is skipped, but malformed non-empty text throws out to parse, so
     * SERVER_ERROR replaces onLoaded or onRedirect.
     */
    private void parseImpressions(Document doc) throws MalformedURLException {
        NodeList impressions = doc.getElementsByTagName("Impression");
        for (int i = 0; i < impressions.getLength(); i++) {
            Node imp = impressions.item(i);
            if (getText(imp).length() > 0) {
                URL impUrl = new URL(getText(imp));
                ads.getImpressions().add(impUrl);
            }
        }
    }

    //Ad.InLine.Error
    private void parseErrors(Document doc) {
        // Unlike impressions, an empty or malformed Error URL only prints a stack trace and is
        // skipped.
        NodeList errors = doc.getElementsByTagName("Error");
        for (int i = 0; i < errors.getLength(); i++) {
            Node error = errors.item(i);
            try {
                ads.getErrors().add(new URL(getText(error)));
            } catch (MalformedURLException ex) {
                ex.printStackTrace();
            }
        }
    }


    //Ad.InLine.Creative.Linear
    private void parseTrackings(Document doc) {
        // Collects every ClickTracking in the document, skipping empty or malformed entries.
        NodeList clickTrackings = doc.getElementsByTagName("ClickTracking");
        for (int k = 0; k < clickTrackings.getLength(); k++) {
            Node clickTracking = clickTrackings.item(k);
            try {
                String url = getText(clickTracking);
                if (url != null && url.length() > 0) {
                    ads.getClickTrackings().add(new URL(url));
                }
            } catch (MalformedURLException ex) {
                ex.printStackTrace();
            }
        }
        // Tracking elements anywhere are read, including any under companions, and merge into the
        // same map by event name.
        NodeList trackings = doc.getElementsByTagName("Tracking");
        for (int k = 0; k < trackings.getLength(); k++) {
            Element tracking = (Element) trackings.item(k);
            String eventName = tracking.getAttribute("event");
            // Progress events keep their offset attribute; a missing offset arrives as "", which
            // ProgressEvent cannot parse, so both of its offsets stay -1.
            if ("progress".equals(eventName)) {
                try {
                    String url = getText(tracking);
                    if (url != null && url.length() > 0) {
                        URL progressUrl = new URL(url);
                        ads.getProgressEvents().add(new ProgressEvent(tracking.getAttribute("offset"), progressUrl));
                    }
                } catch (MalformedURLException ex) {
                    ex.printStackTrace();
                }
            } else {
                // The map is keyed by the raw event attribute, "" when absent; the list is created
                // before the URL is checked, so an empty or malformed URL still leaves the key
                // with an empty list.
                ArrayList<URL> trackingUrls = ads.getTrackingUrls().get(eventName);
                if (trackingUrls == null) {
                    trackingUrls = new ArrayList<>();
                    ads.getTrackingUrls().put(eventName, trackingUrls);
                }
                try {
                    String url = getText(tracking);
                    if (url != null && url.length() > 0) {
                        trackingUrls.add(new URL(url));
                    }
                } catch (MalformedURLException ex) {
                    ex.printStackTrace();
                }
            }
        }
    }

    private void parseExtensions(Document doc) {
        Element extensionElm = null;
        // The loop does not stop at a match, so the last apv_extension in the document wins.
        NodeList extensions = doc.getElementsByTagName("Extension");
        for (int m = 0; m < extensions.getLength(); m++) {
            Element extension = (Element) extensions.item(m);
            String type = extension.getAttribute("type");
            if ("apv_extension".equals(type)) {
                extensionElm = extension;
            }
        }

        if (extensionElm != null) {
            NodeList interactions = extensionElm.getElementsByTagName("Interaction");
            for (int n = 0; n < interactions.getLength(); n++) {
                try {
                    Element interaction = (Element) interactions.item(n);
                    String interactionType = interaction.getAttribute("type");
                    // getAttribute returns "" for a missing type, so the switch never sees null
                    // and unknown types fall through.
                    switch (interactionType) {
                        case "fullscreen":
                            String enable = interaction.getAttribute("enabled");
                            if (enable != null) {
                                if (enable.equals("true")) {
                                }
                            }
                            break;
                        case "autoredirect":
                            enable = interaction.getAttribute("enabled");
                            if (enable != null) {
                                if (enable.equals("true")) {
                                }
                            }
                            break;
                        case "loop":
                            enable = interaction.getAttribute("enabled");
                            if (enable != null) {
                                if (enable.equals("true")) {
                                }
                            }
                            break;
                        case "adtitle":
                            enable = interaction.getAttribute("enabled");
                            if (enable != null) {
                                if (enable.equals("true")) {
                                }
                            }
                            break;
                        case "linktext":
                            String linkText = getText(interaction);
                            if (linkText != null) {
                                // Decoded as form encoding in UTF-8, so "+" turns into a space; a
                                // broken percent escape throws and is caught below, leaving the
                                // link text unset.
                                ads.setLinkText(URLDecoder.decode(linkText, "UTF-8"));
                            }
                            break;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            NodeList resources = extensionElm.getElementsByTagName("Resource");
            for (int n = 0; n < resources.getLength(); n++) {
                try {
                    Element resource = (Element) resources.item(n);
                    String resourceType = resource.getAttribute("type");
                    switch (resourceType) {
                        case "end_credit_image":
                            String endCreditImage = getText(resource);
                            // The resource text becomes a STATIC companion, which isPreferred
                            // favours; empty text gives no content and it is not added.
                            AdNetworkInfo companionAd = AdNetworkInfo.createImage(endCreditImage);
                            if (companionAd.hasContent()) {
                                ads.getCompanions().add(companionAd);
                            }
                            break;
                        case "digest":
                            String digest = getText(resource);
                            break;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    private void parseEndCard(Document doc) {
        Element extensionElm = null;
        NodeList extensions = doc.getElementsByTagName("Extension");
        // As above, the last Extension with service adg and type apc wins.
        for (int m = 0; m < extensions.getLength(); m++) {
            Element extension = (Element) extensions.item(m);
            String service = extension.getAttribute("service");
            String type = extension.getAttribute("type");
            if ("adg".equals(service) && "apc".equals(type)) {
                extensionElm = extension;
            }
        }

        if (extensionElm != null) {
            String adnwType = extensionElm.getAttribute("adnw");
            String imageUrl = null;

            // The first EndCard and the first LPURL below the extension are used; either may be
            // absent and stay null.
            NodeList endCardImageList = extensionElm.getElementsByTagName("EndCard");
            if (endCardImageList != null && endCardImageList.getLength() > 0) {
                Element endCardImage = (Element) endCardImageList.item(0);
                if (endCardImage != null) {
                    imageUrl = getText(endCardImage);
                }
            }
            String landingPageUrl = null;
            NodeList landingPageUrlList = extensionElm.getElementsByTagName("LPURL");
            if (landingPageUrlList != null && landingPageUrlList.getLength() > 0) {
                Element landingPageUrlElm = (Element) landingPageUrlList.item(0);
                if (landingPageUrlElm != null) {
                    landingPageUrl = getText(landingPageUrlElm);
                }
            }
            // adnw becomes the name returned by getName; with both URLs missing, hasContent is
            // false and nothing is added, while an LPURL alone is enough to add a companion with
            // no image.
            AdNetworkInfo companion = AdNetworkInfo.createHtml(imageUrl, landingPageUrl, adnwType);
            if (companion.hasContent()) {
                ads.getCompanions().add(companion);
            }
        }
    }

    /**
     * Returns the live AdInfo, which later parses with a shared AdInfo keep changing.
     */
    public final AdInfo getAds() {
        return ads;
    }

    /**
     * The string is encoded as UTF-8 and parsed in one go; failures of any kind reach the listener
     * as SERVER_ERROR rather than being thrown.
     */
    public final void parse(String vast) {
        try {
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            // Keep external entities out where the parser supports these features
            try {
                dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
                dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            } catch (ParserConfigurationException ignored) {
            }
            DocumentBuilder db = dbf.newDocumentBuilder();
            Document doc = db.parse(new ByteArrayInputStream(vast.getBytes("utf-8")));
            // Any VASTAdTagURI anywhere marks the document as a wrapper.
            NodeList vastAdTagUrls = doc.getElementsByTagName("VASTAdTagURI");
            if (vastAdTagUrls.getLength() > 0) {
                // Tracking is collected before the redirect is reported, so a parser given this
                // AdInfo for the next document adds to it.
                parseImpressions(doc);
                parseErrors(doc);
                parseTrackings(doc);
                parseExtensions(doc);
                parseEndCard(doc);

                // Only the first tag URI is followed; a malformed one ends in SERVER_ERROR with
                // the wrapper's tracking already stored.
                URL url = new URL(getText(vastAdTagUrls.item(0)));
                if (listener != null) {
                    listener.onRedirect(url);
                }
            } else {
                this.parseInLine(doc);
            }
        } catch (Exception ex) {
            if (listener != null) {
                // The message is the exception's toString, naming its class and detail.
                listener.onError(this, VAMPPlayerError.SERVER_ERROR, ex.toString());
            }
        }
    }

    /**
     * Must be called before parse; parse calls back only once it has finished.
     */
    public final void setListener(VastListener listener) {
        this.listener = listener;
    }
}
