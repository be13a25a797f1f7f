package go.vpnr.gojni;

public final class R {

  private R() {
  }
}
