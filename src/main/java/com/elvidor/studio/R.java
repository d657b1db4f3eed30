package com.elvidor.studio;

public final class R {
  private R() {
  }

  public static final class color {
    public static int rts_accent = 0x7f020006;
    public static int rts_background = 0x7f020007;
    public static int rts_launcher_background = 0x7f020008;

    private color() {
    }
  }

  public static final class drawable {
    public static int ic_launcher_foreground = 0x7f040006;

    private drawable() {
    }
  }

  public static final class mipmap {
    public static int ic_launcher = 0x7f080000;
    public static int ic_launcher_round = 0x7f080001;

    private mipmap() {
    }
  }

  public static final class string {
    public static int app_name = 0x7f090001;
    public static int share_export = 0x7f090009;

    private string() {
    }
  }

  public static final class style {
    public static int Theme_ElviDorStudio = 0x7f0a0005;

    private style() {
    }
  }

  public static final class xml {
    public static int file_paths = 0x7f0c0000;
    public static int network_security_config = 0x7f0c0001;

    private xml() {
    }
  }
}
