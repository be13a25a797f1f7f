package ru.ok.tracer.lite.performance.metrics;

public final class R {

  private R() {
  }

  public static final class raw {

    public static int rootca_ssl_rsa2022 = 0x7f110001;

    public static int ru_ok_tracer_keep = 0x7f110002;

    private raw() {
    }
  }
}
