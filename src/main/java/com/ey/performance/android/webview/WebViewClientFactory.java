package com.ey.performance.android.webview;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * A class that is in charge of creating instances of the different ways to make a webview client. Used mainly to enable Dagger injection into the clients before
 * passing them off to a webview or similar construction that requires a client.
 */
@Singleton
public class WebViewClientFactory {
  
  @Inject
  public WebViewClientFactory() {    
  }
  
  /**
   * Creates a new instance of an in-app browser client.
   * 
   * @return The newly created client.
   */
  public InAppBrowserClient createInAppBrowserClient() {
    // Each call builds a new client, while the factory itself is a Dagger singleton.
    return new InAppBrowserClient();
  }
}
