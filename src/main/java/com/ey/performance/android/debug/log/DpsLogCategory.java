package com.ey.performance.android.debug.log;

/**
 * Used to partition logging into categories so that logs can be selectively turned on and off at run time.
 * 
 */
public enum DpsLogCategory
{
  ACTIVITY("ACTIVITY"),

  ANALYTICS("ANALYTICS"),

  AUDIO("AUDIO"),

  AUTHENTICATION("AUTHENTICATION"),

  AUTH_VIEW("AUTH VIEW"),

  BACKGROUND_SERVICE("BACKGROUND SERVICE"),

  /**
   * A category passed false starts disabled; passing true is the same as the default.
   */
  BITMAP_POOLING("BITMAP POOLING", true),

  CONFIG("CONFIG"),

  CONTENT_LIFECYCLE("CONTENT LIFECYCLE"),

  DATABASE("DATABASE"),

  DISTRIBUTION("DISTRIBUTION"),

  DOWNLOAD("DOWNLOAD"),

  ENTITLEMENT("ENTITLEMENT"),

  EXTERNAL_INTENT_HANDLER("EXTERNAL INTENT HANDLER"),

  FOLIO_ARCHIVE("FOLIO ARCHIVE"),

  FOLIO_CACHE_STRATEGY("FOLIO CACHE STRATEGY"),

  FOLIO_CONTROLLER("FOLIO CONTROLLER"),

  FOLIO_PROCESSING("FOLIO PROCESSING"),

  FOLIO_VIEW("FOLIO VIEW"),

  FOLIO_VIEWMODEL("FOLIO VIEWMODEL"),

  GESTURE("GESTURE"),
  
  PURCHASING("PURCHASING"),

  HYPERLINKS("HYPERLINKS"),

  IMAGE_VIEW_LOADING("IMAGE VIEW LOADING"),

  JS_BRIDGE("JS BRIDGE"),
  
  /**
   * Tags are the strings shown in logcat, so this one is matched with its underscore.
   */
  LIBRARY_UPDATE("LIBRARY_UPDATE"),

  LIBRARY_VIEW("LIBRARY VIEW"),

  LOG_TEST("LOG TEST"),

  MEMORY("MEMORY"),

  MODEL("MODEL"),

  MSO("MSO"),

  NETWORK("NETWORK"),

  OPERATIONS("OPERATIONS"),

  OVERLAYS("OVERLAYS"),

  PDF("PDF"),

  PREVIEW_IMAGES("PREVIEW IMAGES", false),

  REMOTE_IMAGE_SERVICE("REMOTE IMAGE SERVICE"),

  RENDERER("RENDERER", false),

  SDK("SDK"),

  SETTINGS("SETTINGS"),

  TOC("TOC"),

  TEMPORARY("TEMPORARY"),

  PERFORMANCE("PERFORMANCE", true),

  UTILS("UTILS"),

  VIDEO("VIDEO"),

  WEBVIEW("WEBVIEW"),

  LOGGING("LOGGING"),

  HTML("HTML");


  /**
   * TAG must be length 23 or less
   */
  private static final int                PARTIAL_TAG_LENGTH = 23;

  /**
   * TAG limited in length by PARTIAL_TAG_LENGTH
   */
  private final String                    _tag;

  /**
   * Whether this category is enabled currently <br>
   * Can be used to switch on and off a category of logs.
   */
  private boolean                         _isEnabled         = true;


  /**
   * Android's log tag limit is 23 characters. "EXTERNAL INTENT HANDLER" is exactly 23 and is kept
   * whole, while a 30-character tag keeps its first 23.
   */
  DpsLogCategory(String tag)
  {
    if (tag == null)
    {
      // Replacing null keeps the length check and substring below from throwing.
      tag = "INVALIDTAG";
    }
    // TAG must be length 23 or less
    _tag = tag.length() > PARTIAL_TAG_LENGTH ? tag.substring(0, PARTIAL_TAG_LENGTH) : tag;
  }

  /**
   * TAG must be length 23 or less
   */
  DpsLogCategory(String tag, boolean isEnabled)
  {
    // Delegating first applies the null and length handling, then the default enabled flag is
    // overwritten.
    this(tag);
    this._isEnabled = isEnabled;
  }

  public boolean isEnabled()
  {
    return _isEnabled;
  }

  public String getTag()
  {
    return _tag;
  }

}
