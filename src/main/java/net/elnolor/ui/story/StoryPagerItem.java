/*
 * Builds the per-page state for the story pager. create turns a StoryCursorItem into an
 * interstitial ad, a not-ready placeholder, or a story whose body, and optional breakout, are
 * XHTML files generated from the story HTML with XSL stylesheets and loaded as file URLs.
 * StoryPagerAdapter then sets view and position. Parceling keeps only id and galleryPosition.
 */
package net.elnolor.ui.story;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.View;

import java.io.File;

import net.elnolor.replica.FileStructure;
import net.elnolor.replica.model.IssueKey;
import net.elnolor.replica.model.SStory;
import net.elnolor.utils.FileHelpers;
import net.elnolor.utils.S;
import net.elnolor.utils.U;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StoryPagerItem implements Parcelable {

	/**
	 * Stylesheet file names, appended to a story's XSL folder to form the transform path.
	 */
	public static final String XLS_TO_PORTRAIT = "to-portrait.xsl";
	public static final String XLS_TO_BODY     = "to-body.xsl";
	public static final String XLS_TO_BREAKOUT = "to-breakout.xsl";
	public static final String XLS_INDEX       = "index.xsl";

    private static Logger logger = LoggerFactory.getLogger(S.log.storyPager);

    /**
     * Root view of the page, set by the adapter and cleared when the page is destroyed.
     */
    public View view;
    public String id;

    public String bodyPath;
	public String breakoutPath;
	public String adPath;
    public boolean notReady;
	/**
	 * Pager index, or POSITION_NONE after the page is destroyed or the data set changes.
	 */
	public int position;
	
	/**
	 * -1 means no gallery index was requested.
	 */
	public int galleryPosition = -1;
	public IssueKey issueKey;
    public String sectionName;
	public SStory story;

	public StoryPagerItem() {
	}
	
	/**
	 * Reads in the same order writeToParcel writes (id, then galleryPosition); all other fields
	 * stay at their defaults.
	 */
	public StoryPagerItem(Parcel p) {
		this.id = p.readString();
		this.galleryPosition = p.readInt();
	}
	
	@Override
	public int describeContents() {

		return 0;
	}

	@Override
	public void writeToParcel(Parcel p, int flags) {

		p.writeString(id);
		p.writeInt(galleryPosition);
	}
	
	public static final Parcelable.Creator<StoryPagerItem> CREATOR =
    		new Parcelable.Creator<StoryPagerItem>() {

		@Override
	    public StoryPagerItem createFromParcel(Parcel p) {
	    	
			return new StoryPagerItem(p);
	    }
        
        @Override
        public StoryPagerItem[] newArray(int size) {

            return new StoryPagerItem[size];
        }
    };
    
    @Override
    public String toString() {

    	return "StoryPagerItem{" +
                "id=" + id +
                ", bodyPath='" + bodyPath + '\'' +
                ", breakoutPath='" + breakoutPath + '\'' +
                ", adPath='" + adPath + '\'' +
                ", notReady=" + notReady +
                ", issueKey=" + issueKey +
                '}';
    }

    /**
     * Chooses the page kind in order: ad type, then missing stylesheet path, then missing story
     * file, and otherwise a real story. Only the last case sets story, issueKey and sectionName,
     * which the adapter reads only for ready, non-ad pages.
     */
    public static StoryPagerItem create(Context context, FileStructure fileStructure, StoryCursorItem cItem, boolean html) {

        StoryPagerItem pItem = new StoryPagerItem();

        pItem.id = cItem.id;

        if("interstitialAds".equals(cItem.type)) {

            // Ads are checked first, so an ad entry needs neither a stylesheet path nor an
            // existing file.
            pItem.adPath = "file://" + cItem.path;
            logger.debug("Create " + pItem.toString());

        } else if (cItem.xslRelativePath == null) {

            pItem.notReady = true;
            logger.debug("Create " + pItem.toString());

        } else if (!FileHelpers.exists(cItem.path)) {

            pItem.notReady = true;
            logger.debug("Create " + pItem.toString());

        } else {

            // Issue key and section are passed on to the gallery adapter.
            pItem.issueKey = cItem.pageKey.getIssueKey();
            pItem.sectionName = cItem.pageKey.getSectionName();

            // load the story html as it is
            if (html) {

                // In html mode the raw file is loaded as it is, and breakoutPath stays null.
                pItem.bodyPath = "file://" + cItem.path;

            } else {

                // build the xhtml body from the story with the stylesheets
                pItem.bodyPath = cItem.path.replace(".html", ".xhtml");

                // The stylesheet folder is looked up by publication name and section.
                String stylesheetFolder = fileStructure.getStylesheetFolder(cItem.pageKey.getIssueKey().getPubName(),
                                                                            cItem.pageKey.getSectionName());

                String pathToIndex = stylesheetFolder + File.separator + XLS_INDEX;

                // When index.xsl exists, the XHTML is cached and generated only if missing.
                // Otherwise it is regenerated on every call, using to-body in landscape and
                // to-portrait in any other orientation.
                if (FileHelpers.exists(pathToIndex)) {

                    if (!FileHelpers.exists(pItem.bodyPath)) {

                        U.MakeXHtml(cItem.path, pItem.bodyPath, cItem.xslRelativePath + File.separator + XLS_INDEX);
                    }

                } else {

                    // To portrait | To body
                    U.MakeXHtml(cItem.path, pItem.bodyPath,
                                context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE ?
                                        cItem.xslRelativePath + File.separator + XLS_TO_BODY : cItem.xslRelativePath + File.separator + XLS_TO_PORTRAIT);
                }

                // The file: prefix is added only after the transform, because MakeXHtml is given
                // the plain path.
                pItem.bodyPath = "file://" + pItem.bodyPath;

                // breakout is kept only if the generated file contains a breakout block
				pItem.breakoutPath = cItem.path.replace(".html", "_breakout.xhtml");

                // Like the body, the breakout file is generated once and reused afterwards. For
                // example, story.html yields story_breakout.xhtml.
                if (!FileHelpers.exists(pItem.breakoutPath)) {

                    U.MakeXHtml(cItem.path, pItem.breakoutPath, cItem.xslRelativePath + File.separator + XLS_TO_BREAKOUT);
                }

                // A breakout file without the marker becomes null, so the adapter picks a layout
                // without a breakout view.
                if (!hasBreakout(pItem.breakoutPath)) {

                    pItem.breakoutPath = null;

                } else {

                    pItem.breakoutPath = "file://" + pItem.breakoutPath;
                }
            }

            pItem.story = cItem.story;
            logger.debug("Create " + pItem.toString());
        }

        return pItem;
    }

    private static boolean hasBreakout(String path) {

        // Reads the whole file and looks for the word breakout with its double quotes, such as an
        // attribute value.
        return FileHelpers.readUtf8(path).contains("\"breakout\"");
    }
}
