package net.elnolor.iab;

import java.util.ArrayList;
import java.util.List;

/** The purchases that IabManager.queryInventoryAsync found owned and correctly signed. */
public class Inventory {
  private final List<Purchase> purchases = new ArrayList<Purchase>();

  void addPurchase(Purchase purchase) {
    purchases.add(purchase);
  }

  public List<Purchase> getAllPurchases() {
    return new ArrayList<Purchase>(purchases);
  }
}
