/*
 * Describes what one screen shows as a left and a right Entity, with accessors for each side's
 * chunk, path, attributes and absence, tests on the kind of the left side, a screen number, and
 * readiness flags set per side.
 */
package net.elnolor.replica.model;

import java.util.Collection;

public interface Screen {
    Entity getLeft();

    Entity getRight();

    String getLeftChunk();

    String getRightChunk();

    String getLeftPath();

    String getRightPath();

    String getLeftAttr(String attrName);

    String getRightAttr(String attrName);

    String getLeftType();

    Collection<Entity> getAll();

    int getNumber();

    boolean isReady();

    boolean isLeftAbsent();

    boolean isRightAbsent();

    boolean isLeftHTMLInsert();

    boolean isLeftPage();

    boolean isLeftAd();

    boolean isLeftInterstitialAd();

    void setLeftIsReady(boolean isReady);

    void setRightIsReady(boolean isReady);
}
