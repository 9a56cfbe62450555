/*
 * Feeds small hand-written samples to three parsers and checks the model fields they fill.
 * RSSParser reads a calendar file into caller-supplied maps of issues and modified dates, and
 * deletes a file it cannot parse. ManifestParser reads the manifest from the path FileStructure
 * gives for the issue and fills the pages, containers, hot spots and HTML inserts on the SIssue.
 * HtmlParser fills a Container's title and first paragraph. Calendar files go in a JUnit temporary
 * folder that is removed after each test, while manifests are written under the app's own file
 * structure.
 */
package net.elnolor.replica.parser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import net.elnolor.replica.FileStructure;
import net.elnolor.replica.model.Container;
import net.elnolor.replica.model.IssueKey;
import net.elnolor.replica.model.Modified;
import net.elnolor.replica.model.SIssue;
import net.elnolor.replica.model.SPage;
import net.elnolor.utils.DateHelpers;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The issue calendar (RSSParser), an issue's manifest (ManifestParser) and a story's search excerpt
 * (HtmlParser), each read from a small sample.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class IssueParsersTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * The first item has no default or modified element yet must come out as default, with its
     * issue date as modified date. The second sets default to 0 and its own modified date. The
     * third has no title and must produce no issue. The channel-level modified element names a
     * method and a URL.
     */
    private static final String CALENDAR =
            "<rss xmlns:cw=\"urn:cw\"><channel>\n"
            + "<cw:modified method=\"getStylesheetArchive\" url=\"http://h/s.zip\">2024-05-01T00:00:00+0000</cw:modified>\n"
            + "<item><title>Sun</title><cw:issueDate>2024-05-02</cw:issueDate>\n"
            + "  <enclosure type=\"application/zip\" url=\"http://h/sun.zip\"/>\n"
            + "  <enclosure type=\"image/jpeg\" url=\"http://h/small.jpg\"/>\n"
            + "  <cw:attachment name=\"preview1600.jpg\" type=\"image/jpeg\" url=\"http://h/big.jpg\"/></item>\n"
            + "<item><title>Sun</title><cw:issueDate>2024-05-01</cw:issueDate><cw:default>0</cw:default>\n"
            + "  <cw:modified>2024-05-03</cw:modified><cw:attachment name=\"chunks\" url=\"http://h/chunks\"/></item>\n"
            + "<item><cw:issueDate>2024-04-30</cw:issueDate></item>\n"
            + "</channel></rss>";

    @Test
    public void calendarGivesIssuesAndModifiedDates() throws IOException {
        File file = write(tmp.newFile(), CALENDAR);
        Map<IssueKey, SIssue> issues = new HashMap<IssueKey, SIssue>();
        Map<Modified.Key, Modified> modifieds = new HashMap<Modified.Key, Modified>();

        // parseFile fills the two maps passed in rather than returning new ones.
        RSSParser.parseFile(file.getPath(), issues, modifieds);

        // Three items but two issues: the untitled item yields none.
        assertEquals(2, issues.size());
        SIssue second = issues.get(new IssueKey("Sun", DateHelpers.dateFromString("2024-05-02")));
        assertTrue(second.isDefault);
        assertEquals(DateHelpers.dateFromString("2024-05-02"), second.modified);
        assertEquals("http://h/sun.zip", second.contentUrl);
        // previewUrl comes from the preview1600.jpg attachment, not from the image enclosure
        // listed before it.
        assertEquals("http://h/big.jpg", second.previewUrl);
        SIssue first = issues.get(new IssueKey("Sun", DateHelpers.dateFromString("2024-05-01")));
        assertFalse(first.isDefault);
        assertEquals(DateHelpers.dateFromString("2024-05-03"), first.modified);
        assertEquals("http://h/chunks", first.chunkUrl);
        // The modified entry is keyed by the method getStylesheetArchive and the file name
        // stylesheets.zip, a name the calendar itself never states.
        assertEquals("2024-05-01T00:00:00+0000", modifieds.get(new Modified.Key("getStylesheetArchive", "stylesheets.zip", "")).value);
        // A file that parses is kept.
        assertTrue(file.exists());
    }

    @Test
    public void calendarThatDoesNotParseIsDeleted() throws IOException {
        // Unclosed elements make this XML fail to parse.
        File file = write(tmp.newFile(), "<rss><channel>");

        RSSParser.parseFile(file.getPath(), new HashMap<IssueKey, SIssue>(), new HashMap<Modified.Key, Modified>());

        // The failure is not thrown to the caller; it shows only as the file being removed.
        assertFalse(file.exists());
    }

    @Test
    public void manifestGivesPagesAndTheirHotSpots() throws IOException {
        Application app = RuntimeEnvironment.getApplication();
        SIssue issue = new SIssue(new IssueKey("Sun", DateHelpers.dateFromString("2024-05-01")));
        // The manifest must sit at the path FileStructure derives from the issue key, since
        // parseFile is given only the issue.
        File manifest = new File(FileStructure.getInstance(app).issueManifestFile(issue.getIssueKey()));
        manifest.getParentFile().mkdirs();
        // The page has four child elements: story, note, jumpline and ad. Three of them must
        // become containers, and two, the story and the jumpline, must become hot spots.
        write(manifest, "<manifest id=\"42\" spreadMode=\"1\"><issue><section name=\"news\" description=\"News\">\n"
                + "<page number=\"1\" id=\"p1\" filename=\"p1.pdf\" width=\"600\" height=\"800\">\n"
                + "  <story id=\"s1\" filename=\"s1.html\" x=\"0.1\" y=\"0.2\" width=\"0.3\" height=\"0.4\"/>\n"
                + "  <note id=\"n1\"/>\n"
                + "  <jumpline id=\"j\" targetSection=\"sport\" targetPage=\"3\" x=\"0\" y=\"0\" width=\"0.1\" height=\"0.1\"/>\n"
                + "  <ad id=\"a1\" x=\"0\" y=\"0\" width=\"0.1\" height=\"0.1\"/>\n"
                + "</page></section></issue></manifest>");

        ManifestParser.parseFile(app, issue, "0");

        assertEquals("42", issue.id);
        // spreadMode="1" reads as true.
        assertTrue(issue.spreadMode);
        // Expected because the page carries a story element.
        assertTrue(issue.hastOneStoryAtLeast);
        SPage page = issue.pages.get(0);
        assertEquals(600f, page.pdfWidth, 0f);
        assertEquals(3, page.containers.size());
        assertEquals(2, page.hotSpots.size());
        Container story = page.hotSpots.get(0);
        // Coordinates are page fractions: right = x + width = 0.1 + 0.3 = 0.4 and bottom = y +
        // height = 0.2 + 0.4 = 0.6, with a tolerance for float rounding.
        assertEquals(0.4f, story.rect.right, 1e-6f);
        assertEquals(0.6f, story.rect.bottom, 1e-6f);
        // The jumpline gets the id JumplineId0 rather than its id attribute j.
        assertEquals("JumplineId0", page.hotSpots.get(1).id);
        assertEquals("sport", page.hotSpots.get(1).targetSection);
    }

    @Test
    public void issueHtmlInsertsAreListedOnceWhateverTheNumberOfSections() throws IOException {
        Application app = RuntimeEnvironment.getApplication();
        SIssue issue = new SIssue(new IssueKey("Sun", DateHelpers.dateFromString("2024-05-01")));
        File manifest = new File(FileStructure.getInstance(app).issueManifestFile(issue.getIssueKey()));
        manifest.getParentFile().mkdirs();
        // Two sections with one page each, and one insert listed once at issue level.
        write(manifest, "<manifest id=\"42\"><issue>\n"
                + "<section name=\"news\"><page number=\"1\" filename=\"p1.pdf\" width=\"600\" height=\"800\"/></section>\n"
                + "<section name=\"sport\"><page number=\"1\" filename=\"p2.pdf\" width=\"600\" height=\"800\"/></section>\n"
                + "<htmlInserts><htmlInsert file=\"a.html\" section=\"news\" page=\"1\" position=\"after\"/></htmlInserts>\n"
                + "</issue></manifest>");

        ManifestParser.parseFile(app, issue, "0");

        assertEquals(2, issue.pages.size());
        // A single insert, not one per section, even though two sections are parsed.
        assertEquals(1, issue.htmlInserts.size());
        assertEquals("a.html", issue.htmlInserts.get(0).file);
    }

    @Test
    public void searchExcerptDecodesEntitiesAfterTagsAreStripped() {
        Container story = new Container();

        // The sample uses named entities and both a decimal and a hexadecimal numeric reference.
        HtmlParser.parse("<title>A &amp; B</title><p>x <b>&lt;y&gt;</b> caf&eacute;&#33;&#x21;</p>", story);

        assertEquals("A & B", story.title);
        // Tags are stripped before entities are decoded, so the decoded <y> stays as text while
        // the b tags go; &#33; and &#x21; both become !.
        assertEquals("x <y> caf\u00e9!!", story.firstParagraph);
    }

    /**
     * Writes the text as UTF-8, replacing any content, and returns the same file so calls can be
     * chained.
     */
    private static File write(File file, String text) throws IOException {
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return file;
    }
}
