package de.meldador.app;

public final class R {
  private R() {}

  public static final class color {
    private color() {}

    public static int brand_blue = 0x7f060022;

    public static int ic_launcher_background = 0x7f060037;
  }

  public static final class drawable {
    private drawable() {}

    public static int ic_notification = 0x7f08005f;

    public static int logo = 0x7f080060;

    public static int logo_round = 0x7f080061;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 0x7f0d0000;

    public static int ic_launcher_foreground = 0x7f0d0001;

    public static int ic_launcher_round = 0x7f0d0002;

    public static int ic_launcher_round_foreground = 0x7f0d0003;
  }

  public static final class string {
    private string() {}

    public static int app_name = 0x7f0e001c;
  }

  public static final class style {
    private style() {}

    public static int Theme_MeldaDor = 0x7f0f010f;
  }

  public static final class xml {
    private xml() {}

    public static int data_extraction_rules = 0x7f110000;

    public static int file_paths = 0x7f110001;
  }
}
