package com.almerex.rescue.technician;

public final class R {
  private R() {}

  public static final class color {
    private color() {}

    public static int brand_primary = 0x7f020002;

    public static int brand_primary_dark = 0x7f020003;

    public static int ic_launcher_background = 0x7f020006;
  }

  public static final class drawable {
    private drawable() {}

    public static int ic_launcher_background = 0x7f040007;

    public static int ic_launcher_foreground = 0x7f040008;

    public static int ic_launcher_foreground_test = 0x7f040009;

    public static int ic_login_logo = 0x7f04000a;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 0x7f080000;

    public static int ic_launcher_round = 0x7f080001;
  }

  public static final class string {
    private string() {}

    public static int app_name = 0x7f090001;

    public static int login_password = 0x7f090010;

    public static int login_submit = 0x7f090011;

    public static int login_subtitle = 0x7f090012;

    public static int login_title = 0x7f090013;

    public static int login_username = 0x7f090014;

    public static int notif_channel_desc = 0x7f09004f;

    public static int notif_channel_name = 0x7f090050;

    public static int notif_text = 0x7f090051;

    public static int notif_title = 0x7f090052;
  }

  public static final class style {
    private style() {}

    public static int Theme_AlmerexRescueTechnician = 0x7f0a0008;
  }

  public static final class xml {
    private xml() {}

    public static int file_paths = 0x7f0c0000;

    public static int network_security_config = 0x7f0c0001;
  }
}
