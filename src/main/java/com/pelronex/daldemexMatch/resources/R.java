package com.pelronex.daldemexMatch.resources;

public final class R {
  private R() {}

  public static final class drawable {
    public static final int splashbg = 2131099746;

    private drawable() {}
  }

  public static final class mipmap {
    public static final int ic_launcher = 2131427330;

    private mipmap() {}
  }

  public static final class string {
    public static final int default_web_client_id = 2131492901;

    public static final int firebase_database_url = 2131492903;

    public static final int gcm_defaultSenderId = 2131492905;

    public static final int google_api_key = 2131492906;

    public static final int google_app_id = 2131492907;

    public static final int google_crash_reporting_api_key = 2131492908;

    public static final int google_storage_bucket = 2131492909;

    public static final int project_id = 2131492923;

    private string() {}
  }

  public static final class style {
    public static final int BaseUnityTheme = 2131558561;

    public static final int SplashTheme = 2131558591;

    public static final int UnityThemeSelector = 2131558675;

    public static final int UnityThemeSelector_Translucent = 2131558676;

    private style() {}
  }

  public static final class xml {
    public static final int network_security_config = 2131689474;

    public static final int onelapmatch_filepaths = 2131689475;

    private xml() {}
  }
}
