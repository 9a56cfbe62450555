/*
 * Parses an edition-zone XML stream into a prompt text and the list of zones that pass a caller's
 * Filter. Instances come only from parseZonesXml, which returns null on any parse or format error.
 * A zone is kept only when at least one of its postal codes or country codes passes the filter, so
 * a zone with no codes is dropped even by the accept-all default filter. The name and description
 * arrays come out in list order, so an index into them also works with getZone.
 */
package net.elnolor.replica.parser;

import java.io.InputStream;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import net.elnolor.utils.S;

import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

public class ZoneParser {
	/**
	 * Called with the text of each postalcode and countrycode child; true keeps the zone.
	 */
	public static interface Filter {
		boolean applyOnPostalCode( String postalCode );

		boolean applyOnCountryCode( String counryCode );
	}

	private final static String sXmlRoot = "zones";
	private final static String sXmlMess = "prompt";

	private final static String sXmlZone = "zone";

	private final static String sXmlName = "name";
	private final static String sXmlDesc = "description";
	private final static String sXmlPostalCode = "postalcode";
	private final static String sXmlCountryCode = "countrycode";

	/**
	 * Accepts every code. A zone still needs at least one code element to be kept.
	 */
	private static Filter filterStub = new Filter() {
		@Override
		public boolean applyOnPostalCode( String postalCode ) {
			return true;
		}

		@Override
		public boolean applyOnCountryCode( String counryCode ) {
			return true;
		}
	};

	public static class Zone {
		String name;
		String desc;

		public Zone( String name, String desc ) {
			this.name = name;
			this.desc = desc;
		}

		public String getName() {
			return name;
		}
	}

	private String prompt = "";
	private ArrayList<Zone> zones = new ArrayList<Zone>();

	private ZoneParser() {
	}

	/**
	 * Index follows the order of kept zones in the file; an out-of-range index throws.
	 */
	public Zone getZone( int ind ) {
		return zones.get( ind );
	}

	/**
	 * Returns the parser's own list, so changes made through it affect later getZone and array
	 * calls.
	 */
	public ArrayList<Zone> getZones() {
		return zones;
	}

	public String[] getZoneDescs() {
		String[] arr = new String[zones.size()];
		int i = 0;
		for ( Zone zone : zones ) {
			arr[i++] = zone.desc;
		}
		return arr;
	}

	public String[] getZoneNames() {
		String[] arr = new String[zones.size()];
		int i = 0;
		for ( Zone zone : zones ) {
			arr[i++] = zone.name;
		}
		return arr;
	}

	public String getPrompt() {
		return prompt;
	}

	public static ZoneParser parseZonesXml( InputStream zonesInputStream, Filter filter ) {
		ZoneParser z_xml;
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		try {
			DocumentBuilder db = dbf.newDocumentBuilder();

			Document doc = db.parse( zonesInputStream );

			// get the root element
			Element eRoot = doc.getDocumentElement();

			// Check the root
			if ( eRoot == null ) {
				throw new Exception( "Invalid File Format (Root Element is null)" );
			}

			// A root named anything but "zones" throws here. The catch below turns that into a
			// null result, as it does for a null root.
			String sRootName = eRoot.getNodeName();
			if ( sRootName == null || !sRootName.equals( sXmlRoot ) ) {
				throw new Exception( "Invalid File Format (Invalid Root Element Name)" );
			}

			NamedNodeMap atts = eRoot.getAttributes();
			Node att = atts.getNamedItem( sXmlMess );
			z_xml = new ZoneParser();
			// Uses a fixed English prompt when the root has no prompt attribute.
			z_xml.prompt = att != null ? att.getTextContent() : "Please select your edition";

			for ( Element eZone = XmlHelpers.FirstChildElement( eRoot, sXmlZone ); eZone != null; eZone = XmlHelpers
					.NextSiblingElement( eZone, sXmlZone ) ) {
				atts = eZone.getAttributes();
				att = atts.getNamedItem( sXmlName );
				// A missing name or description becomes an empty string rather than null.
				String name = (att != null ? att.getTextContent() : "");
				att = atts.getNamedItem( sXmlDesc );
				String desc = (att != null ? att.getTextContent() : "");

				// A zone is kept once any of its postal or country codes passes the filter
				boolean result = false;
				Element ePostalCode = XmlHelpers.FirstChildElement( eZone, sXmlPostalCode );
				while ( ePostalCode != null && !result ) {
					result = filter.applyOnPostalCode( ePostalCode.getTextContent() );
					ePostalCode = XmlHelpers.NextSiblingElement( ePostalCode, sXmlPostalCode );
				}

				Element eCountryCode = XmlHelpers.FirstChildElement( eZone, sXmlCountryCode );
				// Country codes are checked only if no postal code passed, because the loop stops
				// as soon as result is true.
				while ( eCountryCode != null && !result ) {
					result = filter.applyOnCountryCode( eCountryCode.getTextContent() );
					eCountryCode = XmlHelpers.NextSiblingElement( eCountryCode, sXmlCountryCode );
				}
				if ( !result ) {
					continue;
				}

				Zone zone = new Zone( name, desc );
				z_xml.zones.add( zone );
			}
		} catch (Exception e) {
			LoggerFactory.getLogger( S.log.parser ).error( "parse zones error", e );
			z_xml = null;
		}
		return z_xml;
	}

	public static ZoneParser parseZonesXml( InputStream zonesInputStream ) {
		return parseZonesXml( zonesInputStream, filterStub );
	}

}
