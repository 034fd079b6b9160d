package com.ralroren.qft;

public final class R {
  private R() {}
  public static final class xml {
    private xml() {}
    public static int data_extraction_rules = 0x7f050000;
  }
  public static final class color {
    private color() {}
    public static int qft_tile  = 0x7f010001;
    public static int qft_black = 0x7f010000;
  }
  public static final class mipmap {
    private mipmap() {}
    public static int ic_launcher            = 0x7f020000;
    public static int ic_launcher_foreground = 0x7f020001;
  }
  public static final class string {
    private string() {}
    public static int qft_unsupported_close    = 0x7f030000;
    public static int qft_unsupported_features = 0x7f030001;
    public static int qft_unsupported_title    = 0x7f030002;
    public static int qft_unsupported_vulkan   = 0x7f030003;
  }
  public static final class style {
    private style() {}
    public static int Theme_Qft        = 0x7f040000;
    public static int Theme_Qft_Launch = 0x7f040001;
  }
}
