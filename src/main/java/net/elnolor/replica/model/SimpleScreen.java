/*
 * Represents one screen as a left entity and an optional right entity, such as a single page, a
 * page pair, an insert or an ad. The type checks look only at the left entity. Readiness, paths,
 * chunks and attributes are read from whichever entity exists, and equality depends only on the
 * entities.
 */
package net.elnolor.replica.model;

import java.util.ArrayList;
import java.util.Collection;

public class SimpleScreen implements Screen {

    private int number;
    private final Entity left;
    private final Entity right;

    public SimpleScreen(int number, Entity left, Entity right) {
        this.number = number;
        this.left = left;
        this.right = right;
    }

    public SimpleScreen(int number, Entity left) {
        this.number = number;
        this.left = left;
        this.right = null;
    }

    @Override
    public int getNumber() {
        return number;
    }

    @Override
    public boolean isLeftPage() {
        // The null check lets screens without a left entity answer false instead of failing.
        return (left!=null && left.isItPage());
    }

    @Override
    public boolean isLeftInterstitialAd() {
        return left!=null && left.isItInterstitialAd();
    }

    @Override
    public boolean isLeftHTMLInsert() {
        return left!=null &&  left.isItHTMLInsert();
    }

    @Override
    public boolean isLeftAd() {
        return left!=null && left.isItAd();
    }

    @Override
    public boolean isLeftAbsent() {
        return left == null;
    }

    @Override
    public boolean isRightAbsent() {
        return right == null;
    }

    @Override
    public boolean isReady() {
        // A single-entity screen is ready when its left entity is; a pair needs both. The left
        // entity must be non-null.
        return right == null ? left.ready : left.ready && right.ready;
    }

    @Override
    public String getLeftType() {
        return left == null ? null : left.type;
    }

    @Override
    public String getLeftPath() {
        return left == null ? null : left.path;
    }

    @Override
    public String getRightPath() {
        return right == null ? null : right.path;
    }

    @Override
    public String getLeftChunk() {
        return left == null ? null : left.chunk;
    }

    @Override
    public String getRightChunk() {
        return right == null ? null : right.chunk;
    }

    @Override
    public void setLeftIsReady(boolean ready) {
        // Both setters and the attribute getters below dereference their entity, so they need that
        // side to be present.
        left.ready = ready;
    }

    @Override
    public void setRightIsReady(boolean ready) {
        right.ready = ready;
    }

    @Override
    public Entity getLeft() {
        return left;
    }

    @Override
    public Entity getRight() {
        return right;
    }

    @Override
    public Collection<Entity> getAll() {
        // A new list is built on each call, left first and skipping absent sides, so callers can
        // change it without changing the screen.
        ArrayList<Entity> entities = new ArrayList<Entity>(2);
        if(left != null) {
            entities.add(left);
        }
        if(right != null) {
            entities.add(right);
        }
        return entities;
    }

    @Override
    public String getLeftAttr(String attrName) {
        return left.getAttr(attrName);
    }

    @Override
    public String getRightAttr(String attrName) {
        return right.getAttr(attrName);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof SimpleScreen)) return false;

        SimpleScreen that = (SimpleScreen) o;

        if (!left.equals(that.left)) return false;
        if (right != null ? !right.equals(that.right) : that.right != null) return false;

        return true;
    }

    @Override
    public int hashCode() {
        int result = left.hashCode();
        result = 31 * result + (right != null ? right.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        return "PagesPair{" +
                "first=" + left +
                ", second=" + right +
                '}';
    }
}
