package fr.quadavel.heimdall.app;

public final class R {
  private R() {}

  public static final class color {
    private color() {}

    public static int nav_bar_color = 0x7f060042;

    public static int status_bar_color = 0x7f060053;
  }

  public static final class drawable {
    private drawable() {}

    public static int ic_fingerprint = 0x7f080060;

    public static int ic_launcher_background = 0x7f080061;

    public static int ic_launcher_foreground = 0x7f080062;
  }

  public static final class id {
    private id() {}

    public static int lock_overlay = 0x7f090068;

    public static int lock_unlock_btn = 0x7f090069;

    public static int webview = 0x7f0900bb;
  }

  public static final class layout {
    private layout() {}

    public static int activity_webview = 0x7f0c001c;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 0x7f0d0000;

    public static int ic_launcher_round = 0x7f0d0001;
  }

  public static final class string {
    private string() {}

    public static int app_name = 0x7f0e001c;
  }

  public static final class style {
    private style() {}

    public static int Theme_HeimdallApp = 0x7f0f010a;
  }

  public static final class xml {
    private xml() {}

    public static int health_permissions = 0x7f110000;
  }
}
