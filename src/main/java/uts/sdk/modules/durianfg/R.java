package uts.sdk.modules.durianfg;

public final class R {
  private R() {}
}
