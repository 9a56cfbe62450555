/*
 * Plans where interstitial ads fall among a sequence of entities, and which ads go there. build
 * reads the page or story interval list from SInterstitialAds and walks positions 1 to
 * numberOfEntity-2. At each chosen position it stores the next ad in round-robin order.
 * hasInterstitialAd and get then answer per position, so build must run before they return
 * anything.
 */
package net.elnolor.replica.model;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class InterstitialModel {

    Type type;
    SInterstitialAds sInterstitialAds;
    int numberOfEntity;
    Iterator<SInterstitialAds.Ad> iterator;
    Map<Integer,List<SInterstitialAds.Ad>> numberToAds;

    public InterstitialModel(SInterstitialAds sInterstitialAds, int numberOfEntity, Type type) {
        numberToAds = new HashMap<Integer,List<SInterstitialAds.Ad>>();
        this.sInterstitialAds = sInterstitialAds;
        this.type = type;
        this.numberOfEntity = numberOfEntity;
    }

    public InterstitialModel build() {
        if (sInterstitialAds != null) {
            LinkedList<Integer> intervals = new LinkedList<Integer>();
            if (type.equals(Type.Page))
                intervals.addAll(sInterstitialAds.pagesIntervals);
            else if (type.equals(Type.Story))
                intervals.addAll(sInterstitialAds.storyIntervals);
            else throw new RuntimeException();
            build(intervals);
        }
        return this;
    }

    private void build(LinkedList<Integer> intervals) {
        // lastInterval is read before any pop, so once the list is used up the final interval
        // keeps repeating; an empty list makes getLast throw NoSuchElementException.
        int counter = 1, lastInterval = intervals.getLast(), interval = -1;

        // Example: intervals [2,3] with 10 entities place ads at 2, then at 5 and 8 because 3
        // repeats; the first and last positions never get an ad.
        for (int i = 1; i < numberOfEntity - 1; i++) {
            if (intervals.isEmpty()) interval = lastInterval;
            else if (counter == 1) interval = intervals.pop();
            if (counter == interval) {
                addToNumberToUrls(i, getNextAd());

                // Each following 0 adds one more ad at the same position, so [2,0,3] gives two ads
                // at 2; two entries must remain, so a final 0 is not consumed here.
                while (intervals.size() >= 2 && intervals.peek() == 0) {
                    addToNumberToUrls(i, getNextAd());
                    intervals.pop();
                }

                counter = 1;
            } else counter++;
        }
    }

    private SInterstitialAds.Ad getNextAd() {
        SInterstitialAds.Ad ad;
        if (iterator != null && iterator.hasNext()) {
            ad = iterator.next();
        } else {
            // Starts again from the first ad once the list is exhausted; an empty ads list makes
            // next throw NoSuchElementException.
            iterator = sInterstitialAds.ads.iterator();
            ad = iterator.next();
        }
        return ad;
    }

    private void addToNumberToUrls(Integer number, SInterstitialAds.Ad ad) {
        if (numberToAds.containsKey(number)) {
            List<SInterstitialAds.Ad> ads = numberToAds.get(number);
            ads.add(ad);
        } else {
            ArrayList<SInterstitialAds.Ad> ads = new ArrayList<SInterstitialAds.Ad>();
            ads.add(ad);
            numberToAds.put(number,ads);
        }
    }

    public boolean hasInterstitialAd(int index) {
        return numberToAds.containsKey(index);
    }

    public List<SInterstitialAds.Ad> get(int index) {
        return numberToAds.get(index);
    }

    public enum Type {
        Page,
        Story
    }
}
