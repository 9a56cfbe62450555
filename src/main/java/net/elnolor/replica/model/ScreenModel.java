/*
 * Holds the screen-by-screen layout of one issue: screens keyed by number, each entity id mapped
 * back to its screen, and the issue pages shown on each page screen. The maps and the shared
 * InterstitialModel2 come from the constructor. Read methods resolve screens, pages and entities
 * from these maps. onScreenSelected and reorderAds pass interstitial work on to the ad model.
 * replaceAd swaps the content of an existing ad screen while keeping its number.
 */
package net.elnolor.replica.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class ScreenModel {

    private Map<Integer, Screen> numberToScreen = new TreeMap<Integer, Screen>();
    private Map<String, Integer> entityIdToScreen = new TreeMap<String, Integer>();
    private Map<Integer, List<SPage>> screenToPage = new TreeMap<Integer, List<SPage>>();
    private InterstitialModel2 interstitialModel;

    public ScreenModel(Map<Integer, Screen> numberToScreen,
                       Map<String, Integer> entityIdToScreen,
                       Map<Integer, List<SPage>> screenToPage,
                       InterstitialModel2 interstitialModel) {
        // The maps are stored as given rather than copied, so the field initializers above are
        // always replaced and the builder's maps become this model's state.
        this.numberToScreen = numberToScreen;
        this.entityIdToScreen = entityIdToScreen;
        this.screenToPage = screenToPage;

        this.interstitialModel = interstitialModel;
    }

    /**
     * Get page by position. If position is the interstitial ad, then return the
     * underlying page.
     *
     */
    public SPage getPageByScreenNumber(int mCurrentScreen) {
        // A page screen returns its first page, which is the left page of a pair. Any other screen
        // walks back to the nearest page screen, then scans forward from 0; for example, with
        // screens 0=page, 1=ad, 2=page, asking for 1 returns screen 0's page. It throws when no
        // screen holds a page.
        Screen screen = numberToScreen.get(mCurrentScreen);
        if (screen.isLeftPage()) {
            return screenToPage.get(mCurrentScreen).get(0);
        } else {
            int i = mCurrentScreen;
            while (i >= 0) {
                Screen screen1 = numberToScreen.get(i);
                if(screen1.isLeftPage()) {
                    return (screenToPage.get(i).get(0));
                }
                i--;
            }
            i = 0;
            while (i < numberToScreen.size()) {
                Screen screen1 = numberToScreen.get(i);
                if(screen1.isLeftPage()) {
                    return (screenToPage.get(i).get(0));
                }
                i++;
            }
            throw new RuntimeException();
        }
    }

    public List<SPage> getPagesByScreenNumber(int mCurrentScreen) {
        // Non-page screens get an empty list, and so do page screens whose entities are not all
        // marked ready; once they are, the caller receives the builder's list of one or two pages.
        Screen pair = numberToScreen.get(mCurrentScreen);
        return pair.isLeftPage() && pair.isReady()
                ? screenToPage.get(mCurrentScreen)
                : Collections.<SPage> emptyList();
    }

    public int getScreenCount() {
        return numberToScreen.size();
    }

    public Screen getScreen(int number) {
        return numberToScreen.get(number);
    }

    public Screen getScreenByEntityId(String entityId) {
        // An unknown id yields null instead of a lookup on a null screen number.
        Integer screenNumber = entityIdToScreen.get(entityId);
        return (screenNumber == null) ? null : numberToScreen.get(screenNumber);
    }

    public Screen getScreenForFirstPage() {
        // The builder's TreeMap iterates in ascending key order, so this is the lowest-numbered
        // page screen, not necessarily screen 0.
        for (Map.Entry<Integer, Screen> entry : numberToScreen.entrySet()) {
            if (entry.getValue().isLeftPage()) {
                return entry.getValue();
            }
        }
        throw new RuntimeException();
    }

    public List<Entity> getAllEntity(String... types) {
        // With no types every entity is returned; otherwise an entity is kept for each listed type
        // it equals, so a type given twice adds matches twice. Order follows screen numbers, with
        // left before right.
        ArrayList<Entity> entities = new ArrayList<Entity>();
        for(Map.Entry<Integer, Screen> entry : numberToScreen.entrySet()) {
            Screen screen = entry.getValue();
            for(Entity entity : screen.getAll()) {
                if (types.length != 0) {
                    for (String type : types) {
                        if (entity.type.equals(type))
                            entities.add(entity);
                    }
                } else {
                    entities.add(entity);
                }
            }
        }
        return entities;
    }

    /**
     * Add current screen to queue for InterstitialAd show
     */
    public void onScreenSelected(Screen screen) {
        if (screen.isLeftInterstitialAd()) {
            interstitialModel.addScreen(screen);
        }
    }

    public void reorderAds(Map<String, Entity> excludes) {
        if(interstitialModel.hasAds()) {
            interstitialModel.reorderAds(excludes);
        }
    }

    protected void replaceAd(String id, SInterstitialAds.Ad ad) {
        // The new entity keeps the old id, type and index and takes its path and chunk from the
        // ad. Because the id and screen number are unchanged, entityIdToScreen and the screen
        // count stay valid. The new screen has no right entity.
        Integer screenNumber = entityIdToScreen.get(id);
        Screen oldScreen = numberToScreen.get(screenNumber);
        Entity oldEntity = oldScreen.getLeft();
        Entity newEntity = new Entity(oldEntity.id, oldEntity.type, null);
        newEntity.index = oldEntity.index;
        newEntity.chunk = ad.chunk;
        newEntity.path = ad.path;
        Screen newScreen = new SimpleScreen(oldScreen.getNumber(), newEntity, null);

        numberToScreen.remove(screenNumber);
        numberToScreen.put(screenNumber, newScreen);
    }

    public boolean hasAds() {
        return interstitialModel.hasAds();
    }
}
