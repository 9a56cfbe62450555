/*
 * Groups interstitial ad entries with two lists of integer intervals; each Ad locates its file
 * under the ads directory of the issue folder.
 */
package net.elnolor.replica.model;

import java.util.ArrayList;

import net.elnolor.replica.parser.XmlHelpers;
import net.elnolor.utils.FileHelpers;

import org.w3c.dom.Element;

public class SInterstitialAds {

  public static final String TAG_NAME = "interstitialAds";

  public static class Ad {
    public String chunk;
    public String text;
    public String path;

    public boolean exists(){
      return FileHelpers.exists(path);
    }

    public Ad(String issueFolder, Element eAd) {
      // The element text serves both as the file name and as text, e.g. folder "iss" with text
      // "a.png" gives the path "iss/ads/a.png".
      path = issueFolder + "/ads/" + XmlHelpers.ElementText(eAd);
      chunk = eAd.getAttribute("chunk");
      text = XmlHelpers.ElementText(eAd);
    }

    @Override
    public boolean equals(Object o) {
      // Ads are equal by path alone, matching hashCode, so hash-based collections treat two
      // entries for the same file as one.
      return this == o || o instanceof Ad && path.equals(((Ad) o).path);
    }

    @Override
    public int hashCode() {
      return path.hashCode();
    }
  }

  public ArrayList<Ad> ads = new ArrayList<Ad>();
  public ArrayList<Integer> pagesIntervals = new ArrayList<Integer>();
  public ArrayList<Integer> storyIntervals = new ArrayList<Integer>();
}
