package com.pelvorix.vpn;

public final class R {
  private R() {
  }

  public static final class color {
    public static int ic_launcher_background = 2131034207;

    public static int mesh_icon_background = 2131034807;

    private color() {
    }
  }

  public static final class drawable {
    public static int ic_launcher_art = 2131165328;

    public static int ic_launcher_foreground = 2131165329;

    public static int ic_launcher_premium = 2131165330;

    public static int ic_leaf_adaptive = 2131165331;

    public static int ic_melissa_leaf = 2131165335;

    public static int ic_melissa_notification = 2131165336;

    public static int ic_melissa_qs_tile = 2131165337;

    public static int ic_mesh_emblem = 2131165338;

    public static int ic_mesh_monochrome = 2131165339;

    public static int ic_split_tunnel = 2131165345;

    private drawable() {
    }
  }

  public static final class id {
    public static int vpn_notification_status = 2131231179;

    private id() {
    }
  }

  public static final class layout {
    public static int vpn_notification_compact = 2131427435;

    public static int vpn_notification_expanded = 2131427436;

    private layout() {
    }
  }

  public static final class mipmap {
    public static int ic_launcher = 2131558400;

    private mipmap() {
    }
  }

  public static final class string {
    public static int app_name = 2131689500;

    public static int qs_tile_action_failed = 2131689708;

    public static int qs_tile_add_button = 2131689709;

    public static int qs_tile_add_failed = 2131689710;

    public static int qs_tile_added = 2131689711;

    public static int qs_tile_already_added = 2131689712;

    public static int qs_tile_checking = 2131689713;

    public static int qs_tile_connected = 2131689714;

    public static int qs_tile_connecting = 2131689715;

    public static int qs_tile_dialog_title = 2131689716;

    public static int qs_tile_disconnected = 2131689717;

    public static int qs_tile_disconnecting = 2131689718;

    public static int qs_tile_error = 2131689719;

    public static int qs_tile_manual_help = 2131689720;

    public static int qs_tile_not_added = 2131689721;

    public static int qs_tile_ok = 2131689722;

    public static int server_setup_description = 2131689730;

    private string() {
    }
  }

  public static final class style {
    public static int Theme_MelissaVPN = 2131755640;

    private style() {
    }
  }

  public static final class xml {
    public static int backup_rules = 2131886080;

    public static int data_extraction_rules = 2131886081;

    public static int update_paths = 2131886082;

    private xml() {
    }
  }
}
