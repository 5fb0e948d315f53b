/*
 * Holds one DownloaderImpl, created at class load and shared by all callers.
 */
package com.pritavex.sdk.framework;

final class DownloaderProvider {

  private static final Downloader downloader;

  static {
    downloader = new DownloaderImpl();
  }

  private DownloaderProvider() {
  }

  protected static Downloader getDownloader() {
    return downloader;
  }
}
