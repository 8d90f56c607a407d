package de.meldador.app;

public final class BuildConfig {
  public static final boolean DEBUG = false;

  public static final String APPLICATION_ID = "de.meldador.app";

  public static final String BUILD_TYPE = "release";

  public static final int VERSION_CODE = 1;

  public static final String VERSION_NAME = "1.0.0";

  public static final String GEMINI_API_KEY = "YOUR_GEMINI_API_KEY";

  public static final String PLACES_API_KEY = "YOUR_PLACES_API_KEY";
}
