/*
 * Holds one cursor entry: a story or ad entry from Entity, plus its page key, style sheet key and
 * story metadata. doesStyleSheetMatch treats two keys as matching when their publication and
 * section names are equal, and never when either key is null.
 */
package net.elnolor.ui.story;

import net.elnolor.replica.model.Entity;
import net.elnolor.replica.model.PageKey;
import net.elnolor.replica.model.SStory;
import net.elnolor.replica.model.StyleSheetKey;

public class StoryCursorItem extends Entity {
    public String xslRelativePath;
    public TBlocksXml blocksXml;
    public PageKey pageKey;
    public StyleSheetKey styleSheetKey;
    public SStory story;

    public StoryCursorItem(String id, String type, String subType) {
        super(id, type, subType);
    }

    public boolean doesStyleSheetMatch(StyleSheetKey styleSheetKey) {
        if (this.styleSheetKey != null &&
                styleSheetKey != null &&
                this.styleSheetKey.pubName.equals(styleSheetKey.pubName) &&
                this.styleSheetKey.sectionName.equals(styleSheetKey.sectionName)) {
            return true;
        }
        return false;
    }
}
