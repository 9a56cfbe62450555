/*
 * Keeps the offline data of a replica reader in memory: issues and modified entries read from RSS
 * files, an index from publication name to issue keys, classified ad categories and ads, breaking
 * news, one custom link, and open full-text search databases. One shared instance is created
 * lazily under double-checked locking, and creating it loads publications, then breaking news,
 * then the custom link. The issue, publication and modified maps are rebuilt as new unmodifiable
 * maps and then swapped into volatile fields, so a reader holds either the old map or the new one.
 * An issue's pages are parsed from its manifest on the first lookup that is not an RSS-only one.
 * Page, hot spot and search lookups all go through getIssue, so pages are filled in before they
 * are used.
 */
package net.elnolor.replica;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.elnolor.replica.model.ClassifiedAd;
import net.elnolor.replica.model.ClassifiedAdCategory;
import net.elnolor.replica.model.Container;
import net.elnolor.replica.model.CustomLink;
import net.elnolor.replica.model.IssueKey;
import net.elnolor.replica.model.Modified;
import net.elnolor.replica.model.PageKey;
import net.elnolor.replica.model.SBreakingNews;
import net.elnolor.replica.model.SIssue;
import net.elnolor.replica.model.SPage;
import net.elnolor.replica.model.StorySearchResult;
import net.elnolor.replica.parser.BreakingNewsParser;
import net.elnolor.replica.parser.ClassifiedAdsCategoriesParser;
import net.elnolor.replica.parser.ClassifiedAdsParser;
import net.elnolor.replica.parser.CustomLinkManifestParser;
import net.elnolor.replica.parser.HtmlParser;
import net.elnolor.replica.parser.ManifestParser;
import net.elnolor.replica.parser.RSSParser;
import net.elnolor.utils.FileHelpers;
import net.elnolor.utils.PROPERTY;
import net.elnolor.utils.S;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PublicationManager {
	/**
	 * Must stay volatile for the double-checked locking in getInstance, so no thread can read a
	 * half-built instance.
	 */
	private static volatile PublicationManager sharedInstance = null;

	private final Context context;
	private final FileStructure fileStructure;
	private Logger logger = LoggerFactory.getLogger(S.log.pubMng);

	/**
	 * Publication name to that publication's issue keys, derived from the keys of issues. Both the
	 * map and its lists are unmodifiable, and the list order is HashMap iteration order, not
	 * sorted.
	 */
	private volatile Map<String, List<IssueKey>> publications = Collections.emptyMap();
	private volatile Map<IssueKey, SIssue> issues = Collections.emptyMap();
	private volatile Map<Modified.Key, Modified> modifieds = Collections.emptyMap();

	private volatile List<ClassifiedAdCategory> classifiedAdsCategories = Collections.emptyList();
	/**
	 * Filled in place by ClassifiedAdsParser and handed out as the same mutable object; it is
	 * never swapped.
	 */
	private HashMap<String, ArrayList<ClassifiedAd>> _classified_ads_map = new HashMap<String, ArrayList<ClassifiedAd>>();
	/**
	 * Cleared and refilled in place, so callers that hold the list returned by GetBreakingNews see
	 * every reload.
	 */
	private ArrayList<SBreakingNews> _breaking_news = new ArrayList<SBreakingNews>();
	/**
	 * One object whose fields are rewritten on each load; callers keep the same reference.
	 */
	private CustomLink customLink = new CustomLink();

	/**
	 * Read-only full-text databases kept open per issue until ftsCloseAllDb; Hashtable makes each
	 * get and put synchronized.
	 */
	private Hashtable<IssueKey, SQLiteDatabase> ftsDBCache = new Hashtable<IssueKey, SQLiteDatabase>();

	private PublicationManager(Context context) {
		this.context = context;
		fileStructure = FileStructure.getInstance(context);
	}

	/**
	 * Only the context passed on the first call is used; later calls ignore their argument. The
	 * three loads run once, inside the lock.
	 */
	public static PublicationManager getInstance(Context context) {
		if (sharedInstance == null) {
			synchronized (PublicationManager.class) {
				if (sharedInstance == null) {
					sharedInstance = new PublicationManager(context);
					sharedInstance.loadOfflinePublicationsData();
					sharedInstance.LoadOfflineBreakingNewsData();
					sharedInstance.loadOfflineCustomLinkData();
				}
			}
		}
		return sharedInstance;
	}

	/**
	 * Returns null for an unknown publication name; the list it returns cannot be modified.
	 */
	public List<IssueKey> getPublicationIssueKeys(String pubName) {
		return publications.get(pubName);
	}

	public List<IssueKey> getAllIssueKeys() {
		return new ArrayList<IssueKey>(issues.keySet());
	}

	/**
	 * Sorts a copy, so the key set of issues is not touched.
	 */
	public List<IssueKey> getAllIssueKeys(Comparator<? super IssueKey> comparator) {
		List<IssueKey> list = new ArrayList<IssueKey>(issues.keySet());
		Collections.sort(list, comparator);
		return list;
	}

	public List<String> getPublicationNames() {
		List<String> res = new ArrayList<String>(publications.keySet());
		return res;
	}

	public int getPublicationsCount() {
		return publications.size();
	}
	
	/**
	 * Returns null when position is at or past the current category count.
	 */
	public ClassifiedAdCategory getClassifiedAdsCategory(int position) {
		ClassifiedAdCategory item = null;
		if (position < getClassifiedAdsCategoriesCount()) {
			item = classifiedAdsCategories.get(position);
		}
		return item;
	}

	public int getClassifiedAdsCategoriesCount() {
		return classifiedAdsCategories.size();
	}

	/**
	 * Parses into a fresh list and swaps it in whole. If the XML file is missing, the categories
	 * become empty rather than keeping the old ones.
	 */
	public void parseClassifiedAdsCategories() {
		List<ClassifiedAdCategory> newCategories = new ArrayList<ClassifiedAdCategory>(classifiedAdsCategories.size());
		String xmlPath = fileStructure.ClassifiedAdsCategoriesFile();
		if (FileHelpers.exists(xmlPath)) {
			String folder = fileStructure.ClassifiedAdsCategoriesFolder();
			ClassifiedAdsCategoriesParser.parseFile(xmlPath, newCategories, folder);
		}
		classifiedAdsCategories = newCategories;
	}

	public HashMap<String, ArrayList<ClassifiedAd>> GetClassifiedAdsMap(){
		return _classified_ads_map;
	}
	
	/**
	 * The file is parsed only when nothing is cached yet. For the global category name that means
	 * every list in the map is empty; for other names it means the publication's own list is
	 * missing or empty. Every path returns the same shared map, not a per-publication view.
	 */
	public HashMap<String, ArrayList<ClassifiedAd>> parseClassifiedAds(String pubName) {
		if (pubName.equals(S.GlobalClassifiedAdsCategoryName)) {
			for (String key : _classified_ads_map.keySet()) {
				ArrayList<ClassifiedAd> list = _classified_ads_map.get(key);
				if (!list.isEmpty()) {
					return _classified_ads_map;
				}
			}
		}
		else{
			ArrayList<ClassifiedAd> list = _classified_ads_map.get(pubName);
			if(list != null && !list.isEmpty()) {
				return _classified_ads_map;
			}
		}
		
		String adsFile = fileStructure.ClassifiedAdsFile(pubName);
		if (FileHelpers.exists(adsFile)) {
			ClassifiedAdsParser parser = new ClassifiedAdsParser();
			parser.ParseFile(adsFile, _classified_ads_map);
		}
		
		return _classified_ads_map;
	}

	/**
	 * getIssue parses the issue manifest first if its pages are still empty, so a page lookup can
	 * trigger that parse.
	 */
	public SPage getPage(PageKey key) {
		if (key == null) return null;
		SIssue issue = getIssue(key.getIssueKey());
		if (issue != null) {
			for (SPage p : issue.pages) {
				if (key.equals(p.getPageKey())) {
					return p;
				}
			}
		}
		return null;
	}
	
	/**
	 * Same search as getPage, but it logs the caller's stack trace at debug level at each step,
	 * including the null-key exit.
	 */
	public SPage getPageTrace(PageKey key) {
		if (key == null) {
			logger.debug("getPageTrace() page key is null: {}", (Object[]) Thread.currentThread().getStackTrace());
            return null;
		}
			
		SIssue issue = getIssue(key.getIssueKey());
	    if (issue == null) logger.debug("getPageTrace() issue is null: {}", (Object[]) Thread.currentThread().getStackTrace());
            
	    if (issue != null) logger.debug("getPageTrace() issue.pages.size()={}: {}", issue.pages.size(), (Object[]) Thread.currentThread().getStackTrace());
	        
		if (issue != null) {
			for (SPage p : issue.pages) {
				if (key.equals(p.getPageKey())) {
					return p;
				}
			}
		}
		logger.debug("getPageTrace() return null: {}", (Object[]) Thread.currentThread().getStackTrace());
        return null;
	}

	/**
	 * Scans linearly over the pages of the issue, then over the hot spots of the matching page.
	 * Returns null when the key is null, the issue or page is unknown, or no hot spot id equals
	 * id.
	 */
	public Container getHotSpot(PageKey pkey, String id) {
		Container res = null;
		if (pkey == null) return res;
		SIssue issue = getIssue(pkey.getIssueKey());
		if (issue != null) {
			for (SPage p : issue.pages) {
				if (pkey.equals(p.getPageKey())) {
					for (int m = 0; m < p.hotSpots.size(); m++) {
						res = p.hotSpots.get(m);
						if (res.id.equals(id)) {
							return res;
						}
					}

				}
			}
		}
		return null;
	}

	public SIssue getIssue(IssueKey key) {
		return getIssue(key, false);
	}

	/**
	 * Passes rssPart true, so the preview URL comes from the RSS data without parsing the
	 * manifest.
	 */
	public String getIssuePreviewUrl(IssueKey key) {
		SIssue issue = getIssue(key, true);
		if (issue == null) return null;
		return issue.previewUrl;
	}

	/**
	 * The manifest is parsed only when rssPart is false and the issue has no pages yet. The pages
	 * then stay on the cached SIssue, so later calls skip the parse. The current spread mode
	 * property is handed to the parser.
	 */
	public SIssue getIssue(IssueKey key, boolean rssPart) {
		long begm = System.currentTimeMillis();
		SIssue issue = issues.get(key);
		if (!rssPart && issue != null && issue.pages.isEmpty()) {
			ManifestParser.parseFile(context, issue, PROPERTY.SPREAD_MODE.get(context));
			logger.trace("ParseIssue time: {} ms", (System.currentTimeMillis() - begm));
		}
		return issue;
	}

	/**
	 * Picks the greatest key among issues flagged as default. Returns null when
	 * DISABLE_PUBLICATIONS is set or no issue is flagged.
	 */
	public IssueKey getDefaultIssueKey() {
		IssueKey max = null;
		if (PROPERTY.DISABLE_PUBLICATIONS.isSet(context)) {
			return max;
		}

		Collection<SIssue> values = issues.values();
		for (SIssue issue : values) {
			if (issue.isDefault) {
				IssueKey ik = issue.getIssueKey();
				if (max == null || max.compareTo(ik) < 0) {
					max = ik;
				}
			}
		}

		return max;
	}

	/**
	 * Gathers the keys of all publications, sorts them in reverse natural order and takes the
	 * head, so the result is the greatest IssueKey.
	 */
	public IssueKey getFirstIssueKey() {
		Map<String, List<IssueKey>> pubs = publications;
		if (pubs.isEmpty()) return null;
		ArrayList<IssueKey> allIssues = new ArrayList<IssueKey>();
		for (Map.Entry<String, List<IssueKey>> entry : pubs.entrySet()) {
			allIssues.addAll(entry.getValue());
		}
		if (allIssues.size() == 0) return null;
		Collections.sort(allIssues, Collections.reverseOrder());

		IssueKey key = allIssues.get(0);
		return key;
	}

	/**
	 * FREE_DAYS is read as a set of weekday digits. Issues are walked newest first, and the first
	 * one whose weekday digit occurs in that string is returned; the result is null when the
	 * property is empty or nothing matches.
	 */
	public IssueKey getLatestFreeIssueKey() {
		String daysSt = PROPERTY.FREE_DAYS.get(context);
		if (TextUtils.isEmpty(daysSt)) {
			return null;
		}

		// sort descending
		Set<IssueKey> issuesSet = issues.keySet();
		List<IssueKey> allIssues = new ArrayList<IssueKey>(issuesSet);
		Collections.sort(allIssues, Collections.reverseOrder());

		for (IssueKey issueKey : allIssues) {
			Calendar cal = Calendar.getInstance();
			cal.setTime(issueKey.getIssDate());
			// DAY_OF_WEEK runs from Sunday=1 to Saturday=7, so this gives 0 to 6. An issue dated
			// on a Monday gives 1, which matches a FREE_DAYS value of "135".
			int dow = cal.get(Calendar.DAY_OF_WEEK) - 1;

			logger.debug("getLatestFreeIssue cal " + issueKey.getIssDate() + " dow " + dow);

			if (daysSt.contains(String.valueOf(dow))) {
				return issueKey;
			}
		}

		return null;
	}

	/**
	 * Keeps the greatest key by compareTo in a single pass; returns null when there are no issues.
	 */
	public IssueKey getLatestIssueKey() {
		IssueKey result = null;
		Set<IssueKey> localIssues = issues.keySet();
		for (IssueKey currentKey : localIssues) {
			if (result != null && result.compareTo(currentKey) >= 0) continue;
			result = currentKey;
		}
		return result;
	}

	public CustomLink GetCustomLink() {
		return customLink;
	}

	public Modified getModified(String id, String type, String pubName) {
		return modifieds.get(new Modified.Key(id, type, pubName));
	}

	/**
	 * Returns an empty set for an unknown publication name; years are taken in the default time
	 * zone.
	 */
	public Set<Integer> getAvailableYears(String publicationName) {
		HashSet<Integer> yearsSet = new HashSet<Integer>();
		Calendar cal = GregorianCalendar.getInstance();
		List<IssueKey> issueKeys = publications.get(publicationName);
		if (issueKeys != null) {
			for (IssueKey ik : issueKeys) {
				cal.setTime(ik.getIssDate());
				yearsSet.add(cal.get(Calendar.YEAR));
			}
		}
		return yearsSet;
	}

	public Set<Integer> getAvailableYears() {
		HashSet<Integer> yearsSet = new HashSet<Integer>();
		Calendar cal = GregorianCalendar.getInstance();
		Set<IssueKey> localIssues = issues.keySet();
		for (IssueKey ik : localIssues) {
			cal.setTime(ik.getIssDate());
			yearsSet.add(cal.get(Calendar.YEAR));
		}
		return yearsSet;
	}

	/**
	 * Months are Calendar.MONTH values, zero-based, so January is 0 and December is 11.
	 */
	public Set<Integer> getAvailableMonths(String publicationName, int year) {
		HashSet<Integer> monthsSet = new HashSet<Integer>();
		Calendar cal = GregorianCalendar.getInstance();
		List<IssueKey> issueKeys = publications.get(publicationName);
		if (issueKeys != null) {
			for (IssueKey ik : issueKeys) {
				cal.setTime(ik.getIssDate());
				if (cal.get(Calendar.YEAR) == year) {
					if (!monthsSet.contains(cal.get(Calendar.MONTH))) {
						monthsSet.add(cal.get(Calendar.MONTH));
					}
				}
			}
		}
		return monthsSet;
	}

	public Set<Integer> getAvailableMonths(int year) {
		HashSet<Integer> monthsSet = new HashSet<Integer>();
		Calendar cal = GregorianCalendar.getInstance();
		Set<IssueKey> localIssues = issues.keySet();
		for (IssueKey ik : localIssues) {
			cal.setTime(ik.getIssDate());
			if (cal.get(Calendar.YEAR) == year) {
				if (!monthsSet.contains(cal.get(Calendar.MONTH))) {
					monthsSet.add(cal.get(Calendar.MONTH));
				}
			}
		}
		return monthsSet;
	}

	/**
	 * Each non-journal subdirectory of the RSS folder is parsed into the new maps, then
	 * parseDirectory adds further issues. Only after that are the issues grouped by publication
	 * name.
	 */
	public void loadOfflinePublicationsData() {

		Map<IssueKey, SIssue> newIssues = new HashMap<IssueKey, SIssue>();
		Map<Modified.Key, Modified> newModifieds = new HashMap<Modified.Key, Modified>();
		String customerFolder = fileStructure.rssFolder();
		List<String> subdirs = FileHelpers.contentsNotJournal(customerFolder);
		for (String subdir : subdirs) {
			RSSParser.parseFile(customerFolder + "/" + subdir, newIssues, newModifieds);
		}

		RSSParser.parseDirectory(fileStructure, newIssues);

		Map<String, List<IssueKey>> newPubs = new HashMap<String, List<IssueKey>>();
		for (IssueKey key : newIssues.keySet()) {
			List<IssueKey> list = newPubs.get(key.getPubName());
			if (list == null) {
				list = new ArrayList<IssueKey>();
				newPubs.put(key.getPubName(), list);
			}
			list.add(key);
		}

		// Wraps each list as unmodifiable before the map itself is wrapped, so callers can change
		// neither level.
		Map<String, List<IssueKey>> newUnmPubs = new HashMap<String, List<IssueKey>>(newPubs.size());
		for (String pubName : newPubs.keySet()) {
			List<IssueKey> value = newPubs.get(pubName);
			newUnmPubs.put(pubName, Collections.unmodifiableList(value));
		}
		// The three fields are swapped one after another, so a concurrent reader can briefly see
		// the new publications next to the old issues.
		publications = Collections.unmodifiableMap(newUnmPubs);
		issues = Collections.unmodifiableMap(newIssues);
		modifieds = Collections.unmodifiableMap(newModifieds);
	}

	public ArrayList<SBreakingNews> GetBreakingNews() {
		return _breaking_news;
	}

	/**
	 * Empties the list and deletes the extracted folder before parsing again. When the breaking
	 * news file is missing, the list stays empty and the folder stays gone.
	 */
	void LoadOfflineBreakingNewsData() {
		_breaking_news.clear();
		FileHelpers.delete(fileStructure.BreakingNewsFolder());
		if (FileHelpers.exists(fileStructure.BreakingNewsFile())) {
			FileHelpers.createDirectories(fileStructure.BreakingNewsFolder());
			BreakingNewsParser.parseFile(fileStructure.BreakingNewsFile(), _breaking_news,
					fileStructure.BreakingNewsFolder());
		}
	}

	/**
	 * Fields are reset to empty strings first, so a missing manifest leaves an empty link. path is
	 * set only when both the manifest and the link file exist.
	 */
	void loadOfflineCustomLinkData() {
		CustomLink customLink = GetCustomLink();
		customLink.name = "";
		customLink.url = "";
		customLink.path = "";
		if (FileHelpers.exists(fileStructure.CustomLinkManifestFile())) {
			CustomLinkManifestParser parser = new CustomLinkManifestParser();
			parser.ParseFile(fileStructure.CustomLinkManifestFile(), customLink);
			if (FileHelpers.exists(fileStructure.CustomLinkFile())) {
				customLink.path = fileStructure.CustomLinkFile();
			}
		}
	}

	/**
	 * The file check runs before the cache lookup, so null is returned for a missing file even if
	 * a handle for it is cached. Each new database is opened read-only without localized collators
	 * and cached under its issue key.
	 */
	private SQLiteDatabase ftsOpenDb(IssueKey issueKey) {
		String db_path = fileStructure.issueFtsDbFile(issueKey);
		logger.debug("fts db path " + db_path);
		if (!FileHelpers.exists(db_path)) {
			logger.debug("fts db does not exist");
			return null;
		}
		SQLiteDatabase db = ftsDBCache.get(issueKey);
		if (db == null) {
			db = SQLiteDatabase.openDatabase(db_path, null,
					SQLiteDatabase.NO_LOCALIZED_COLLATORS | SQLiteDatabase.OPEN_READONLY);
			ftsDBCache.put(issueKey, db);
		}
		return db;
	}

	/**
	 * Closes every cached handle and empties the cache; the next search reopens what it needs.
	 */
	public void ftsCloseAllDb() {
		for (SQLiteDatabase db : ftsDBCache.values()) {
			db.close();
		}
		ftsDBCache.clear();
		logger.debug("closed all db");
	}

	/**
	 * Returns null when the key lacks a publication name or date, or when the issue manifest or
	 * its full-text database is missing; otherwise it returns a list, which may be empty. The
	 * search term is bound as a query parameter to the FTS MATCH.
	 */
	public List<StorySearchResult.Item> ftsSearchStory(String st, IssueKey issueKey) {
		long beg = System.currentTimeMillis();
		List<StorySearchResult.Item> result = null;
		if ((issueKey.getPubName() == null) || (issueKey.getIssDate() == null))
			return result;

		String manifestXmlFile = fileStructure.issueManifestFile(issueKey);
		if (!FileHelpers.exists(manifestXmlFile)) {
			return result;
		}
		SQLiteDatabase db = ftsOpenDb(issueKey);
		if (db == null)
			return result;

		String[] selectionArgs = new String[] { st };
		Cursor cursor = db.rawQuery("SELECT section_name, page_number, id FROM Story WHERE content MATCH :content",
				selectionArgs);
		result = new ArrayList<StorySearchResult.Item>();
		try {
			// Each row holds section name, page number and story id; the first two become a
			// PageKey within this issue.
			for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
				StorySearchResult.Item it = new StorySearchResult.Item();
				it.pageKey = new PageKey(issueKey, cursor.getString(0), cursor.getInt(1));
				it.id = cursor.getString(2);
				result.add(it);
			}
		} finally {
			cursor.close();
		}
		// makes sure the issue's pages are parsed before hot spots are looked up
		getIssue(issueKey);
		long parseBeg = System.currentTimeMillis();
		for (Iterator<StorySearchResult.Item> iter = result.iterator(); iter.hasNext();) {
			StorySearchResult.Item it = iter.next();
			Container story = getHotSpot(it.pageKey, it.id);
			// An item whose hot spot is not found stays in the result, with its hot spot fields
			// left unset.
			if (story == null)
				continue;
			it.hotSpotFileName = story.url;
			if ((it.hotSpotFileName != null) && FileHelpers.exists(it.hotSpotFileName)) {
				// The HTML is parsed only while both title and first paragraph are null; the
				// values stay on the cached Container, so later searches reuse them.
				if ((story.firstParagraph == null) && (story.title == null)) {
					String html = FileHelpers.readUtf8(it.hotSpotFileName);
					HtmlParser.parse(html, story);
				}
				it.hotSpotTitle = story.title;
				it.hotSpotFirstParagraph = story.firstParagraph;
			} else {
				// Removing through the iterator avoids a ConcurrentModificationException. It drops
				// items whose hot spot has no URL or whose file is missing.
				iter.remove();
			}
		}
		logger.debug("search parsing time " + (System.currentTimeMillis() - parseBeg));
		logger.debug("search time " + (System.currentTimeMillis() - beg));
		return result;
	}

}
