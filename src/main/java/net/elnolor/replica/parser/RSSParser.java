/*
 * Builds the issue catalogue from a downloaded RSS feed and reconciles it with issues already on
 * disk. parseFile fills two caller-owned maps: one with cw:modified entries from the channel and
 * one with an SIssue per feed item that has a title and a parsable date. parseDirectory then scans
 * the publication folders, adding downloaded issues the feed lacks and marking them archived, so
 * it is meant to run on a map parseFile has already filled.
 */
package net.elnolor.replica.parser;

import java.io.File;
import java.util.Date;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import net.elnolor.replica.FileStructure;
import net.elnolor.replica.model.IssueKey;
import net.elnolor.replica.model.Modified;
import net.elnolor.replica.model.SIssue;
import net.elnolor.utils.DateHelpers;
import net.elnolor.utils.FileHelpers;
import net.elnolor.utils.S;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Element;

public class RSSParser {
	private static Logger logger = LoggerFactory.getLogger( S.log.parser );

	/**
	 * Both maps are filled in place; entries with equal keys replace earlier ones. Any failure
	 * deletes the feed file, and entries added before the failure stay in the maps.
	 */
	public static void parseFile( String path, Map<IssueKey, SIssue> newIssues, Map<Modified.Key, Modified> modifieds ) {
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		try {
			DocumentBuilder db = dbf.newDocumentBuilder();
			db.setEntityResolver( XmlHelpers.NO_EXTERNAL_ENTITIES );
			Element eRoot = db.parse( new File( path ) ).getDocumentElement();
			Element eChannel = XmlHelpers.FirstChildElement( eRoot, "channel" );
			if ( eChannel != null ) {
				Element eItem;
				// These are the channel's direct cw:modified children, separate from the per-item
				// cw:modified read below.
				for ( eItem = XmlHelpers.FirstChildElement( eChannel, "cw:modified" ); eItem != null; eItem = XmlHelpers
						.NextSiblingElement( eItem, "cw:modified" ) ) {
					Modified modified = new Modified( eItem );
					modifieds.put( new Modified.Key( modified ), modified );
				}

				for ( eItem = XmlHelpers.FirstChildElement( eChannel, "item" ); eItem != null; eItem = XmlHelpers
						.NextSiblingElement( eItem, "item" ) ) {
					Element eTitle = XmlHelpers.FirstChildElement( eItem, "title" );
					Element eDate = XmlHelpers.FirstChildElement( eItem, "cw:issueDate" );
					Element eDefault = XmlHelpers.FirstChildElement( eItem, "cw:default" );
					Element eModified = XmlHelpers.FirstChildElement( eItem, "cw:modified" );
					Element eDescription = XmlHelpers.FirstChildElement( eItem, "description" );

					// Items with no title, or whose cw:issueDate does not parse, are dropped
					// without a log.
					if ( eTitle != null ) {
						String pubName = XmlHelpers.ElementText( eTitle );
						Date date = DateHelpers.dateFromString( XmlHelpers.ElementText( eDate ) );
						if ( date != null ) {
							IssueKey issueKey = new IssueKey( pubName, date );
							SIssue issue = new SIssue( issueKey );
							issue.modified = DateHelpers.dateFromString( XmlHelpers.ElementText( eModified ) );
							// Falls back to the issue date when cw:modified is missing or
							// unparsable.
							if ( issue.modified == null ) {
								issue.modified = date;
							}
							// Any value other than exactly "0" marks the issue as default.
							issue.isDefault = !XmlHelpers.ElementText( eDefault ).equals( "0" );
							issue.description = XmlHelpers.ElementText( eDescription );
							for ( Element eEnclosure = XmlHelpers.FirstChildElement( eItem, "enclosure" ); eEnclosure != null; eEnclosure = XmlHelpers
									.NextSiblingElement( eEnclosure, "enclosure" ) ) {
								// A zip enclosure gives the content url, and any other type gives
								// the preview url. With several of one kind, the last one wins.
								if ( eEnclosure.getAttribute( "type" ).equals( "application/zip" ) ) {
									issue.contentUrl = eEnclosure.getAttribute( "url" );
								} else {
									issue.previewUrl = eEnclosure.getAttribute( "url" );
								}
							}
							for ( Element eAttachment = XmlHelpers.FirstChildElement( eItem, "cw:attachment" ); eAttachment != null; eAttachment = XmlHelpers
									.NextSiblingElement( eAttachment, "cw:attachment" ) ) {
								String name = eAttachment.getAttribute( "name" );
								// An attachment with an empty type sets chunkUrl. One named
								// preview1600.jpg replaces the preview url, and because
								// attachments are read after enclosures, it wins over an enclosure
								// preview.
								if (eAttachment.getAttribute("type").length() == 0) {
									issue.chunkUrl = eAttachment.getAttribute("url");
								}
								if ( name.equals( "preview1600.jpg" ) ) {
									issue.previewUrl = eAttachment.getAttribute( "url" );
								}
							}
							newIssues.put( issue.getIssueKey(), issue );
						}
					}
				}
			}
		} catch (Exception e) {
			logger.warn("RSS parsing error ({}), file ({})", e.getMessage(), path);
			FileHelpers.delete(path);
		}
	}

	/**
	 * Folder names that do not parse as dates are skipped, and issues without a manifest are
	 * ignored. A downloaded issue that is also in the feed has its archived marker deleted. One
	 * missing from the feed is added as a bare SIssue, holding only its key, and gets a marker
	 * file.
	 */
	public static void parseDirectory(FileStructure fs, Map<IssueKey, SIssue> issues) {
		for (String pubName : FileHelpers.contents(fs.issuesFolder())) {
			for (String issItem  : FileHelpers.contentsReverseOrder(fs.getPublicationFolder(pubName))) {
				final Date issDate = DateHelpers.dateFromString(issItem);
				if (issDate != null) {
					final IssueKey issueKey = new IssueKey(pubName, issDate);
					final SIssue issue = new SIssue(issueKey);

					final String manifestPath = fs.issueManifestFile(issueKey);
					if (FileHelpers.exists(manifestPath)) {
						if (issues.containsKey(issueKey)) {
							FileHelpers.delete(fs.issueIsArchivedFile(issueKey));
						} else {
							// Downloaded issues missing from the feed are kept and marked as archived
							issues.put(issueKey, issue);
							FileHelpers.createFile(fs.issueIsArchivedFile(issueKey));
							logger.trace("The issue {} is downloaded, but not presented in the RSS", issueKey);
						}
					}
				}
			}
		}
	}
}
