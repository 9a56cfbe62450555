/*
 * Reads an issue's XML manifest from disk and fills the given SIssue in place with its pages, hot
 * spots, interstitial ads, HTML inserts, puzzles, metadata and spread mode. parseFile walks the
 * issue, section, page and hot-spot elements in document order. It turns each page into an SPage
 * and each hot-spot tag with a known type into a Container. While walking, it records which page
 * holds each story id and whether any page names a logical section; both go to SMetadata only
 * after every section has been read. getPlatformSpecificElement lets a platform child replace a
 * generic element, and validateHotSpot decides which containers also become hot spots.
 */
package net.elnolor.replica.parser;

import android.content.Context;
import android.graphics.RectF;
import android.text.TextUtils;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import net.elnolor.replica.FileStructure;
import net.elnolor.replica.model.Container;
import net.elnolor.replica.model.SHtmlInsert;
import net.elnolor.replica.model.SImage;
import net.elnolor.replica.model.SInterstitialAds;
import net.elnolor.replica.model.SIssue;
import net.elnolor.replica.model.SMetadata;
import net.elnolor.replica.model.SPage;
import net.elnolor.replica.model.SPuzzle;
import net.elnolor.ui.page.PdfAdapter;
import net.elnolor.ui.story.StoryCursor;
import net.elnolor.utils.FileHelpers;
import net.elnolor.utils.S;
import net.elnolor.utils.U;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Element;

public class ManifestParser {

	private static Logger logger = LoggerFactory.getLogger( S.log.parser );

	/**
	 * Does nothing when the manifest file is absent. Every Throwable is caught and logged at the
	 * end, so a failure part way leaves the issue holding whatever pages and fields were set
	 * before it, and the spread mode and htmlStory lines are then skipped.
	 */
	public static void parseFile( Context context, SIssue issue, String propSpreadMode ) {
		FileStructure fs = FileStructure.getInstance( context );
		String path = fs.issueManifestFile( issue.getIssueKey() );
		if ( FileHelpers.exists( path ) ) {
			PdfAdapter pdfAdapter = PdfAdapter.getInstance();
			String issueFolder = fs.issueFolder( issue.getIssueKey() );
            String platform = U.getPlatform(context);
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			boolean hasLogicalSections = false;
			// Filled while pages are read and consumed by SMetadata after the section loop, so the
			// metadata step must stay after all sections.
			Map<String, SPage> storyIdToPageMap = new HashMap<String, SPage>();
			try {
				DocumentBuilder db = dbf.newDocumentBuilder();
				// Parsing goes through XmlHelpers.NO_EXTERNAL_ENTITIES as the entity resolver, so
				// external entities in the manifest are handled by that resolver rather than the
				// parser's default lookup.
				db.setEntityResolver( XmlHelpers.NO_EXTERNAL_ENTITIES );
				Element eRoot = db.parse( new File( path ) ).getDocumentElement();
				issue.id = eRoot.getAttribute( "id" );

				Element eIssue = XmlHelpers.FirstChildElement( eRoot, "issue" );
				if ( eIssue != null ) {
					// Counts jumplines across the whole issue, not per section, so ids are unique
					// issue-wide: JumplineId0, JumplineId1, and so on.
					int jumplines_count = 0;
					for ( Element eSection = XmlHelpers.FirstChildElement( eIssue, "section" ); eSection != null; eSection = XmlHelpers
							.NextSiblingElement( eSection, "section" ) ) {
						String sectionName = eSection.getAttribute( "name" );
						String sectionDescription = eSection.getAttribute( "description" );

						for ( Element ePage = XmlHelpers.FirstChildElement( eSection, SPage.TAG_NAME ); ePage != null; ePage = XmlHelpers
								.NextSiblingElement( ePage, SPage.TAG_NAME ) ) {
							// The number attribute is parsed without a local catch, so a missing
							// or non-numeric value ends the whole parse through the outer catch.
							SPage page = new SPage( issue.getIssueKey(),
									sectionName, Integer.parseInt( ePage.getAttribute( "number" ) ) );
							page.sectionDescription = sectionDescription;
							page.logicalSectionName = ePage.getAttribute( "section" );
							page.id = ePage.getAttribute( "id" );
							page.spread = ePage.getAttribute( "spread" );
							page.desc = ePage.getAttribute( "description" );
							page.filePath = issueFolder + "/pages/"
									+ ePage.getAttribute( "filename" );
							page.chunk = ePage.getAttribute( "chunk" );
							page.order = 1;

							// A missing attribute reads as an empty string, and parseFloat then
							// throws. The fallback asks the page PDF for its size. If only height
							// fails, the width already parsed is overwritten by the PDF width as
							// well.
							try {
								page.pdfWidth = Float.parseFloat(ePage.getAttribute("width"));
								page.pdfHeight = Float.parseFloat(ePage.getAttribute("height"));
							} catch (NumberFormatException nfe) {
								logger.warn("Manifest parsing width & height " + nfe.getMessage() + " file=" + path + " exists " + FileHelpers.exists(page.filePath));
								// Fall back to the size stored in the page PDF itself
								RectF size = pdfAdapter.getPageSize(page.filePath);
								page.pdfWidth = size.width();
								page.pdfHeight = size.height();
							}
							// The type of each child element is decided from its tag name. Tags
							// with no matching Container.TYPE are logged and skipped, so they
							// reach neither list.
							for ( Element eHotSpot = XmlHelpers.FirstChildElement( ePage, null ); eHotSpot != null; eHotSpot = XmlHelpers
									.NextSiblingElement( eHotSpot, null ) ) {
								Container.TYPE type = Container.TYPE.valueOfByName( eHotSpot.getTagName());
								if ( type == null ) {
									logger.warn("skipping not known hot spot type=" + eHotSpot.getTagName());
									continue;
								}
								Container container = new Container();
									
								container.type = type;
								container.id = eHotSpot.getAttribute( "id" );

								// The rect becomes left=x, top=y, right=x+w, bottom=y+h. For
								// example, x=0.1, y=0.2, w=0.3 and h=0.4 give (0.1, 0.2, 0.4,
								// 0.6). On a bad number the error is logged and the container
								// carries on with whatever rect it already had.
								try {
									final float x = Float.parseFloat(eHotSpot.getAttribute("x"));
									final float y = Float.parseFloat(eHotSpot.getAttribute("y"));
									final float w = Float.parseFloat(eHotSpot.getAttribute("width"));
									final float h = Float.parseFloat(eHotSpot.getAttribute("height"));
									container.rect.set(0, 0, w, h);
									container.rect.offset(x, y);
								} catch (NumberFormatException e) {
									logger.error("Manifest parsing error ({}), file ({})", e.getMessage(), path);
								}

								switch ( type ) {
									case story: {
										container.url = issueFolder + "/stories/" + eHotSpot.getAttribute( "filename" );
										container.subType = eHotSpot.getAttribute( "type" );
										container.anchor = eHotSpot.getAttribute( "anchor" );

										// Stories are tested before the crossword and sudoku
										// retyping below, so such a container is still mapped to
										// its page if StoryCursor counts it as a story. A repeated
										// story id maps to the later page.
										final boolean isItStory = StoryCursor.isItStory(container);

										if (isItStory) {
											storyIdToPageMap.put(container.id, page);
										}

										// Once one story is found the flag stays true for the rest
										// of the issue.
										if (!issue.hastOneStoryAtLeast) {
											issue.hastOneStoryAtLeast = isItStory;
										}

										// Crossword and sudoku stories are handled as crossword hot spots
										if ( "crossword".equalsIgnoreCase( container.subType ) ) {
											container.type = Container.TYPE.crossword;
										} else if ( "sudoku".equalsIgnoreCase( container.subType ) ) {
											container.type = Container.TYPE.crossword;
										}
										break;
									}
									case jumpline: {
										// The manifest id is replaced by the generated counter id.
										container.id = String.format( "JumplineId%d", jumplines_count++ );
										container.targetSection = eHotSpot.getAttribute( "targetSection" );
										container.targetPage = eHotSpot.getAttribute( "targetPage" );
										break;
									}
									case video:
									case ad:
									case mail:
										container.url = eHotSpot.getAttribute( "url" );
										break;
									case gallery: {
										for ( Element eImage = XmlHelpers.FirstChildElement( eHotSpot, SImage.TAG_NAME ); eImage != null; eImage = XmlHelpers
												.NextSiblingElement( eImage, SImage.TAG_NAME ) ) {
											container.images.add( new SImage( eImage, issueFolder ) );
                                        }
                                        break;
                                    }
                                    case html: {
                                        container.url = issueFolder + "/stories/" + eHotSpot.getAttribute( "filename" );
                                        break;
                                    }
                                }
                                // Every typed container goes into containers, but only those
                                // passing validateHotSpot also go into hotSpots.
                                if (validateHotSpot(container)) {
                                    page.hotSpots.add(container);
                                }
                                page.containers.add(container);
                            }
                            hasLogicalSections = hasLogicalSections || !TextUtils.isEmpty( page.logicalSectionName );
                            issue.pages.add( page );
                        }

                        // Only the last section with an interstitial ads element decides
                        // issue.ads, because each one replaces the previous object.
                        Element eInterstitialAds = getPlatformSpecificElement(eSection, SInterstitialAds.TAG_NAME, platform);
                        if ( eInterstitialAds != null ) {
                            SInterstitialAds interstitailAds = new SInterstitialAds();

                            try {
                                String val = eInterstitialAds.getAttribute( "pageInterval" );
                                String[] valsPage = val.split(",");
                                // An absent attribute splits into a single empty string, which
                                // this test skips. A value such as "3, 5" gives [3, 5] after
                                // trimming.
                                if (valsPage.length > 0 && !valsPage[0].isEmpty()) {
                                    for (String page : valsPage) {
                                        interstitailAds.pagesIntervals.add(Integer.parseInt(page.trim()));
                                    }
                                }
                                val = eInterstitialAds.getAttribute( "storyInterval" );
                                String[] valsStory = val.split(",");
                                // An empty storyInterval makes story intervals 1.5 times the page
                                // intervals, truncated. Pages [3, 5] give stories [4, 7].
                                if (valsStory.length > 0 && valsStory[0].isEmpty()) {
                                    // Without story intervals, derive them from the page intervals
                                    for (Integer value : interstitailAds.pagesIntervals) {
                                        interstitailAds.storyIntervals.add((int)(value * 1.5));
                                    }
                                } else {
                                    for (String story : valsStory) {
                                        interstitailAds.storyIntervals.add(Integer.parseInt(story.trim()));
                                    }
                                }
                            } catch (Throwable e) {
                                logger.error("Manifest parsing error ({}), file ({})", e.getMessage(), path);
                            }

                            for (Element eAd = XmlHelpers.FirstChildElement(eInterstitialAds, "ad"); eAd != null; eAd = XmlHelpers.NextSiblingElement(eAd, "ad") ) {
                                interstitailAds.ads.add( new SInterstitialAds.Ad(issueFolder, eAd));
                            }
                            issue.ads = interstitailAds;
                        }

                        // This runs once per section against the issue element; the inserts are
                        // added only while the list is empty, so once for the issue.
                        Element eHtmlInserts = getPlatformSpecificElement(eIssue, "htmlInserts", platform);
                        if ( eHtmlInserts != null && issue.htmlInserts.isEmpty() ) {
                            for ( Element eHtmlInsert = XmlHelpers.FirstChildElement( eHtmlInserts, SHtmlInsert.TAG_NAME ); eHtmlInsert != null; eHtmlInsert = XmlHelpers
                                    .NextSiblingElement( eHtmlInsert, SHtmlInsert.TAG_NAME ) ) {
                                issue.htmlInserts.add( new SHtmlInsert( eHtmlInsert ) );
                            }
                        }
                    }

                    Element ePuzzles = getPlatformSpecificElement(eIssue, "puzzles", platform);
                    if ( ePuzzles != null ) {
						issue.puzzle = new SPuzzle( ePuzzles );
					}

					Element eMetadata = XmlHelpers.FirstChildElement( eIssue, SMetadata.TAG_NAME );
					if ( eMetadata != null ) {
						// Must run after the section loop so the story-to-page map and the
						// logical-section flag cover every page.
						issue.metadata = new SMetadata( eMetadata, storyIdToPageMap, hasLogicalSections );
					}
				}

                // The manifest's own spreadMode wins. An empty one falls back to propSpreadMode,
                // and an empty one there means false. Only "1" turns it on. For example, manifest
                // "" with property "1" gives true, while manifest "0" with property "1" gives
                // false.
                final String issueSpreadMode = eRoot.getAttribute( "spreadMode" );
                logger.debug( "issueSpreadMode=" + issueSpreadMode + "  propSpreadMode=" + propSpreadMode );
                if ( issueSpreadMode == null || "".equals( issueSpreadMode ) ) {
                    if ( propSpreadMode == null || "".equals( propSpreadMode ) ) {
                        issue.spreadMode = false;
                    } else {
                        issue.spreadMode = "1".equals( propSpreadMode );
                    }
                } else {
                    issue.spreadMode = "1".equals( issueSpreadMode );
                }
                logger.debug( "issue.SpreadMode=" + issue.spreadMode );
                // Only the exact value "1" sets htmlStory; an absent attribute leaves it false.
                issue.htmlStory = "1".equals( eRoot.getAttribute( "newStory" ) );

            } catch ( Throwable e ) {
                logger.error( "Manifest parsing error, file=" + path, e );
            }
        }
    }

    // A matching <platform> child overrides the generic element
    private static Element getPlatformSpecificElement(Element root, String elementName, String platform){
        // Starts from the generic first child. Each platform child whose name equals the current
        // platform, ignoring case, replaces it with its own first matching child. The last match
        // wins, and a match that lacks the element yields null, hiding the generic one.
        Element platformSpecificElement = XmlHelpers.FirstChildElement( root, elementName );
        for ( Element ePlatform = XmlHelpers.FirstChildElement( root, "platform" ); ePlatform != null; ePlatform = XmlHelpers
                .NextSiblingElement( ePlatform, "platform" ) ) {
            if(platform.equalsIgnoreCase(ePlatform.getAttribute("name"))){
                platformSpecificElement = XmlHelpers.FirstChildElement( ePlatform, elementName );
            }
        }
        return platformSpecificElement;
    }

    /**
     * Coordinates are expected as fractions of the page in the range 0 to 1. A rect with right 1.2
     * or top -0.1 is rejected, as is an ad with an empty url. An edge exactly on 0 or 1 passes.
     */
    private static boolean validateHotSpot(Container hotSpot) {
        return !(hotSpot.type == Container.TYPE.ad && TextUtils.isEmpty(hotSpot.url)) &&
               !(hotSpot.rect.right > 1f) &&
               !(hotSpot.rect.bottom > 1f) &&
               !(hotSpot.rect.left < 0f)  &&
               !(hotSpot.rect.top < 0f);
    }
}
