package net.elnolor.iab;

import org.json.JSONException;
import org.json.JSONObject;

/** An owned item as the billing service reports it: its type ("inapp" or "subs") and its signed JSON data. */
public class Purchase {
  private final String itemType;
  private final String json;
  private final String sku;
  private final String token;
  private final long purchaseTime;

  public Purchase(String itemType, String json) throws JSONException {
    JSONObject data = new JSONObject(json);
    this.itemType = itemType;
    this.json = json;
    sku = data.getString("productId");
    token = data.getString("purchaseToken");
    purchaseTime = data.optLong("purchaseTime");
  }

  public String getItemType() {
    return itemType;
  }

  public String getSku() {
    return sku;
  }

  public String getToken() {
    return token;
  }

  public long getPurchaseTime() {
    return purchaseTime;
  }

  @Override
  public String toString() {
    return "Purchase(type:" + itemType + "): " + json;
  }
}
