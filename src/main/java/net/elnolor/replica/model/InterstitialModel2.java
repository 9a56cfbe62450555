/*
 * Plans interstitial ad positions with the same interval walk as InterstitialModel, but stores
 * only the set of positions and hands out ads separately. create returns a model with no positions
 * when there are no ads; otherwise it records the positions and the ad list. nextAd cycles through
 * the ads in order. addScreen collects ready screens, and reorderAds later swaps a random existing
 * ad into each collected screen through the registered one-page and two-page ScreenModels.
 */
package net.elnolor.replica.model;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

public class InterstitialModel2 {

    /**
     * Ready screens, keyed by the id of their left entity; an entry is removed once reorderAds has
     * given it a new ad.
     */
    private Map<String,Entity> entityMap;
    private Set<Integer> numbers;
    private List<SInterstitialAds.Ad> ads;
    private Iterator<SInterstitialAds.Ad> adIterator;
    private ScreenModel twoPageOnScreen;
    private ScreenModel onePageOnScreen;
    Random random = new Random();


    protected InterstitialModel2() {
        numbers = new HashSet<Integer>();
        entityMap = new HashMap<String, Entity>();
    }

    private void add(List<SInterstitialAds.Ad> ads) {
        this.ads = ads;
        adIterator = ads.iterator();
    }

    /**
     * Picks uniformly among the ads whose exists() is true, and returns null when none of them
     * qualifies.
     */
    private SInterstitialAds.Ad nextExistedRandomAd() {
        ArrayList<SInterstitialAds.Ad> list = new ArrayList<SInterstitialAds.Ad>();
        for (SInterstitialAds.Ad ad: ads) {
            if (ad.exists()) list.add(ad);
        }

        return list.size() == 0 ? null : list.get(random.nextInt(list.size()));
    }

    /**
     * Round-robin over ads; it needs a model built from SInterstitialAds, because the empty model
     * has no list, and an empty list makes next throw NoSuchElementException.
     */
    public SInterstitialAds.Ad nextAd() {
        SInterstitialAds.Ad ad;
        if (adIterator.hasNext()) {
            ad = adIterator.next();
        } else {
            adIterator = ads.iterator();
            ad = adIterator.next();
        }
        return ad;
    }

    public boolean hasAd(int index) {
        return numbers.contains(index);
    }

    public boolean hasAds() {
        return numbers.size() > 0;
    }

    protected void addNumber(int number) {
        numbers.add(number);
    }

    public void addScreen(Screen screen) {
        if (screen.isReady())
            entityMap.put(screen.getLeft().id, screen.getLeft());
    }

    public static InterstitialModel2 create(SInterstitialAds sInterstitialAds,
                                            int numberOfEntity,
                                            Type type) {
        InterstitialModel2 model;
        if (sInterstitialAds == null) {
            model = new InterstitialModel2();
        } else {
            LinkedList<Integer> intervals = new LinkedList<Integer>();
            if (type.equals(Type.Page))
                intervals.addAll(sInterstitialAds.pagesIntervals);
            else if (type.equals(Type.Story))
                intervals.addAll(sInterstitialAds.storyIntervals);
            else throw new RuntimeException();
            model = create(sInterstitialAds, intervals, numberOfEntity);
        }
        return model;
    }

    private static InterstitialModel2 create(SInterstitialAds sInterstitialAds,
                                            LinkedList<Integer> intervals,
                                            int numberOfEntity) {
        InterstitialModel2 model = new InterstitialModel2();

        int counter = 1, lastInterval = intervals.getLast(), interval = -1;

        // Same walk as in InterstitialModel: intervals [2,3] with 10 entities mark positions 2, 5
        // and 8.
        for (int i = 1; i < numberOfEntity - 1; i++) {
            if (intervals.isEmpty()) interval = lastInterval;
            else
            if (counter == 1) interval = intervals.pop();
            if (counter == interval) {
                // numbers is a set, so the extra calls made for 0 intervals below add nothing new;
                // they only consume those entries.
                model.addNumber(i);

                while (intervals.size() >= 2 && intervals.peek() == 0) {
                    model.addNumber(i);
                    intervals.pop();
                }

                counter = 1;
            } else counter++;
        }
        model.add(sInterstitialAds.ads);
        return model;
    }

    public void reorderAds(Map<String, Entity> excludes) {
        Iterator<Map.Entry<String, Entity>> iterator = entityMap.entrySet().iterator();
        Map.Entry<String,Entity> entry;
        while (iterator.hasNext()) {
            entry = iterator.next();
            // Excluded entries are skipped but kept, so a later call without them in excludes can
            // still reorder them.
            if (excludes.containsKey(entry.getKey())) continue;

            SInterstitialAds.Ad ad = nextExistedRandomAd();
            // When no existing ad is found, the entry stays in the map for a later call.
            if (ad != null) {
                if (twoPageOnScreen != null) twoPageOnScreen.replaceAd(entry.getValue().id, ad);
                if (onePageOnScreen != null) onePageOnScreen.replaceAd(entry.getValue().id, ad);
                iterator.remove();
            }
        }
    }

    /**
     * There is one slot per layout, so a second call for the same layout replaces the earlier
     * model.
     */
    public void set(ScreenModel model, boolean twoPagesOnScreen) {
        if (twoPagesOnScreen) this.twoPageOnScreen = model;
        else this.onePageOnScreen = model;
    }

    public enum Type {
        Page,
        Story
    }
}
