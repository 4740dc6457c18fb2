/*
 * Lists the tracked analytics events, each with a display name returned by toString, a short name
 * and an index. getKey builds an "eventN" key from the index, and TrackEvent.getEventsString joins
 * those keys into its comma-separated list. Entries with a null short name and index 0 are helper
 * events, and isFolioRelatedEvent tests a fixed set of content-viewing events.
 */
package com.ey.performance.android.analytics;

import java.util.EnumSet;

/**
 * List of events and their mapping into Adobe Omniture backend system
 */
public enum TrackEventType
{

    /**
     * Index 0 gives the key "event0", shared by every helper entry here and by the download resume
     * and pause and video resume, segment and pause entries.
     */
    ANALYTICS_ENABLED("Helper Event", null, 0),

    APP_INSTALL("App Installation","AppInstall", 3),                         //  #3: new app installation
    APP_START("App Startup","AppStartup", 1),                             //  #1: app startup
    /**
     * Short names are returned by getShortEventName exactly as written, trailing spaces included.
     */
    APP_CLOSE("App Close","AppClose  ", 5),                             //  #5: app closes

    /**
     * Shares index 31 with FOLIO_URL_CLICK, so both produce "event31"; AUDIO_STARTED and
     * FOLIO_AUDIO_START likewise share "event13", and AUDIO_STOPPED and FOLIO_AUDIO_STOP share
     * "event14".
     */
    APP_URL_CLICK("URL Clicks","URLClicks ", 31),

    /**
     * These two are the entries that make TrackEvent.getEventsString append "purchase" after the
     * keys.
     */
    FOLIO_PURCHASE_START("Issue Purchase Started","PurStart  ", 6),        //  #6: publication purchase starts
    FOLIO_PURCHASE_COMPLETE("Issue Purchase Completed","PurComplet", 7),   //  #7: publication purchase completed
    FOLIO_DOWNLOAD_START("Issue Download Started","DldStart  ", 8),        //  #8: folio download starts
    FOLIO_DOWNLOAD_COMPLETE("Issue Download Completed","DldComplet", 9),   //  #9: folio download completed
    FOLIO_DOWNLOAD_FAIL("Issue Download Terminal Error","DldTermErr", 10),      //  #10: folio download fails

    AUDIO_STARTED("Audio Started","AudioStart", 13),                          //  #13: media playback starts
    AUDIO_STOPPED("Audio Stopped","AudioStop ", 14),                          //  #14: media playback stops      

    FOLIO_DOWNLOAD_RECOVERABLE_ERROR("Issue Download Recoverable Error","DldRecErr ", 28),
    FOLIO_DOWNLOAD_CANCEL("Issue Download Cancelled","DldCancel ", 26), 
   
    FOLIO_DOWNLOAD_HELPER("Issue Download State", "DldState  ", 29),
    FOLIO_DOWNLOAD_RESUME("Issue Download Resume", "DldResume ", 0), 
    FOLIO_DOWNLOAD_PAUSE("Issue Download Pause (Helper)", "DldPause", 0),

    FOLIO_LOADED("Helper Event",null,0),
    FOLIO_CONTENT_VIEW("Content View","ContView  ", 2),                  //  #2: content screen is viewed
    FOLIO_CONTENT_BROWSE("Content Browse","ContBrowse", 4),              //  #4: content browsing
    FOLIO_AD_VIEW("Ad View", "AdView    ", 24),
    FOLIO_EDIT_VIEW("Edit View","EditView  ", 35),

    FOLIO_VIDEO_START("Video Started","VideoStart", 11),                          //  #11: video playback starts
    FOLIO_VIDEO_RESUME("Video Resume (Helper)", "VideoResum", 0),
    FOLIO_VIDEO_SEGMENT("Video Segment", "VideoSeg  ", 0),
    FOLIO_VIDEO_PAUSE("Video Pause (Helper)", "VideoPause", 0),
    FOLIO_VIDEO_STOP("Video Stopped", "VideoStop", 12),

    FOLIO_AUDIO_START("Audio Started","AudioStart", 13),                          //  #13: media playback starts
    FOLIO_AUDIO_STOP("Audio Stopped","AudioStop ", 14),                          //  #14: media playback stops
    FOLIO_OVERLAY_START("Overlay Started","OverStart", 15),                  //  #15: overlay opens
    FOLIO_OVERLAY_STOP("Overlay Stopped","OverStop", 16),                  //  #16: overlay closes

    FOLIO_SOCIAL_SHARE("Article Social Share","SocialShar", 27),

    FOLIO_ARTICLE_END_REACHED("End of article reached", "EndArticle",30),
    FOLIO_URL_CLICK("URL Clicks", "URLClicks", 31),

    CUSTOM("Helper Event",null, 0),

    /**
     * Custom indexes jump from 50 to 96 at CUSTOM_EVENT6, so the keys run event46 to event50 and
     * then event96 to event100.
     */
    CUSTOM_EVENT1("Custom Event 1","CustEvent1", 46),                      //  Custom event 1
    CUSTOM_EVENT2("Custom Event 2","CustEvent2", 47),                      //  Custom event 2
    CUSTOM_EVENT3("Custom Event 3","CustEvent3", 48),                      //  Custom event 3
    CUSTOM_EVENT4("Custom Event 4","CustEvent4", 49),                      //  Custom event 4
    CUSTOM_EVENT5("Custom Event 5","CustEvent5", 50),                      //  Custom event 5
    CUSTOM_EVENT6("Custom Event 6","CustEvent6", 96),                      //  Custom event 6
    CUSTOM_EVENT7("Custom Event 7","CustEvent7", 97),                      //  Custom event 7
    CUSTOM_EVENT8("Custom Event 8","CustEvent8", 98),                      //  Custom event 8
    CUSTOM_EVENT9("Custom Event 9","CustEvent9", 99),                      //  Custom event 9
    CUSTOM_EVENT10("Custom Event 10","CustEvent10", 100),                    //  Custom event 10

    ACTIVITY_START("Helper Start Activity",null, 0),
    ACTIVITY_PAUSE("Helper Pause Activity",null, 0),
    ACTIVITY_RESUME("Helper Resume Activity",null,0),
    ACTIVITY_STOP("Helper Stop Activity",null, 0),
    ACTIVITY_DESTROYED("Helper Event",null,0);

    /**
     * Display name, also returned by toString; several helpers share "Helper Event".
     */
    private final String _name;
    /**
     * Short name of the event.
     */
    private final String _shortName;
    /**
     * Index used to build the eventN key of the event.
     */
    private final int _index;

    private TrackEventType(String name, String shortName, int index) {
        _name = name;
        _shortName = shortName;
        _index = index;
    }

    /**
     * Holds content-viewing events; FOLIO_LOADED, FOLIO_VIDEO_SEGMENT, the FOLIO_ download and
     * purchase entries and the non-FOLIO AUDIO_ entries are left out, so isFolioRelatedEvent is
     * false for them.
     */
    private static EnumSet<TrackEventType> folioRelatedEvents = EnumSet.of(
            FOLIO_AD_VIEW, FOLIO_AUDIO_START, FOLIO_AUDIO_STOP,
            FOLIO_CONTENT_BROWSE, FOLIO_CONTENT_VIEW, FOLIO_EDIT_VIEW,
            FOLIO_OVERLAY_START, FOLIO_OVERLAY_STOP, FOLIO_SOCIAL_SHARE,
            FOLIO_URL_CLICK, FOLIO_VIDEO_PAUSE, FOLIO_VIDEO_START,
            FOLIO_VIDEO_STOP, FOLIO_VIDEO_RESUME, FOLIO_ARTICLE_END_REACHED
    );

    public static boolean isFolioRelatedEvent(TrackEventType event){
        return folioRelatedEvents.contains(event);
    }

    @Override
    public String toString() 
    {
        return _name;
    }

    public String getKey()
    {
        // Builds the key from the index alone, e.g. APP_START (index 1) gives "event1" and
        // FOLIO_DOWNLOAD_FAIL gives "event10".
        return "event" + _index;
    }

    /**
     * Null for helper entries, so callers get null rather than a name.
     */
    public String getShortEventName() {
        return _shortName;
    }

}
