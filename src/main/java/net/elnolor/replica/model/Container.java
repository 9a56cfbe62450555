/*
 * Describes one hot-spot region on a page, with its type, bounds, target and media, and picks the
 * overlay icon to draw for it. getIcon maps the type and URL scheme to an IconCache icon and
 * returns null when nothing should be drawn.
 */
package net.elnolor.replica.model;

import android.graphics.RectF;
import android.text.TextUtils;

import java.util.ArrayList;

import net.elnolor.replica.IconCache;
import net.elnolor.utils.SCHEME;

public class Container {

    public enum TYPE {
        story, video, ad, jumpline, gallery, html, crossword, mail;

        /**
         * Returns null instead of throwing for a name that matches no constant; a null name is not
         * caught, because Enum.valueOf throws NullPointerException for it.
         */
        public static TYPE valueOfByName(String name) {
            TYPE type = null;
            try {
                type = TYPE.valueOf(name);
            } catch (IllegalArgumentException ignored) {
            }
            return type;
        }
    }

    public TYPE type = null;
    public String subType = "";

    public String id = "";
    /**
     * Final, so callers set its coordinates in place rather than replacing the object.
     */
    public final RectF rect = new RectF();
    public String url;
    public ArrayList<SImage> images = new ArrayList<SImage>();
    public String title;
    public String firstParagraph;
    public String targetSection = "";
    public String targetPage;
    public String anchor = null;

    @Override
    public String toString() {
        return "SHotSpot{" +
                "type=" + type +
                " id=" + id +
                " rect=" + rect +
                ", url=" + url +
                '}';
    }

    /**
     * ready chooses between PLAY and CAN_NOT_PLAY only for videos with a recognised scheme; a
     * gallery with one image, or a video with an empty url, gets null.
     */
    public IconCache.ICON getIcon(boolean ready) {
        IconCache.ICON icon;

        if (type == Container.TYPE.gallery && images.size() > 1) {
            icon = IconCache.ICON.GALLERY;
        } else if (type == Container.TYPE.ad || type == Container.TYPE.crossword) {
            icon = IconCache.ICON.PLUS;
        } else if (type == Container.TYPE.mail) {
            icon = IconCache.ICON.MAIL;
        } else if (type == Container.TYPE.video && !TextUtils.isEmpty(url)) {
            switch (SCHEME.valueOfByUrl(url)) {
                case HTTP: case HTTPS:
                case BRIGHTCOVE:
                case YOUTUBE:
                case WIBBITZ:
                    icon = ready ? IconCache.ICON.PLAY : IconCache.ICON.CAN_NOT_PLAY;
                    break;
                default:
                    icon = null;
                    break;
            }
        } else {
            icon = null;
        }
        return icon;
    }
}
