/*
 * Carries a barcode payload string, which is set in the constructor and read back by getPayload.
 */
package com.valratro.alansdk.qr;

public class BarcodeEvent {
  private String payload;

  public BarcodeEvent(String payload) {
    this.payload = payload;
  }

  public String getPayload() {
    return payload;
  }
}
