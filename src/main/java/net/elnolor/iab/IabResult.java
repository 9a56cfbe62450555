package net.elnolor.iab;

import com.android.vending.billing.IInAppBillingService;

/**
 * The outcome of an IabManager operation: the billing service's response code, or one of
 * IabManager's own negative codes, with a message for the log.
 */
public class IabResult {
  private final int response;
  private final String message;

  public IabResult(int response, String message) {
    this.response = response;
    this.message = message;
  }

  public boolean isSuccess() {
    return response == IInAppBillingService.RESULT_OK;
  }

  public boolean isFailure() {
    return !isSuccess();
  }

  @Override
  public String toString() {
    return "IabResult: " + message + " (response: " + response + ")";
  }
}
