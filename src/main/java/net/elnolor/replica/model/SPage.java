/*
 * Models one page of an issue: its identity through a PageKey, layout data, hot spots and
 * containers. The key is fixed at construction, either built from an issue key, section text and
 * order, which become the key's section name and page number, or taken ready-made. The public
 * fields are filled in afterwards.
 */
package net.elnolor.replica.model;

import java.util.LinkedList;
import java.util.List;

public class SPage {

	public final static String TAG_NAME = "page";

	public static final String ATTR_SECTION = "attr_section";
	public static final String ATTR_TOPIC_NAME = "ATTR_TOPIC_NAME";
	public static final String ATTR_SITE_SECTION = "ATTR_SITE_SECTION";
	public static final String ATTR_SEQUENTIAL_NUMBER = "sequential_number";

	public String id = "";
	public String spread = "";
	public String desc;
	public String sectionDescription = "";
	public String logicalSectionName = "";
	public int order;
	public String filePath = "";
	public List<Container> hotSpots = new LinkedList<Container>();
	public List<Container> containers = new LinkedList<Container>();
	public float pdfWidth;
	public float pdfHeight;
	public String chunk;

	private final PageKey pageKey;

	public SPage(IssueKey key, String sectionDescription, int order) {
		this.pageKey = new PageKey(key, sectionDescription, order);
	}

	public SPage(PageKey pageKey) {
		this.pageKey = pageKey;
	}

	public PageKey getPageKey() {
		return pageKey;
	}

	/**
	 * Chooses between the logical section name and the section description; SIssue passes true for
	 * every page once any page has a logical section.
	 */
	public String getSectionName(boolean isLogicalSection) {
		return isLogicalSection ? logicalSectionName : sectionDescription;
	}

	public String getTopicName() {
		// Uses desc only when logicalSectionName is null; an empty logical name, the field's
		// default, is returned as is.
		return logicalSectionName != null ? logicalSectionName : desc;
	}

	@Override
	public String toString() {
		return "SPage{" +
				"page key='" + pageKey + '\'' +
				", id='" + id + '\'' +
				", spread='" + spread + '\'' +
				", sectionDescription='" + sectionDescription + '\'' +
				", logicalSectionName='" + logicalSectionName + '\'' +
				", filePath='" + filePath + '\'' +
				", pdfWidth='" + pdfWidth + '\'' +
				", pdfHeight='" + pdfHeight + '\'' +
				'}';
	}
}
