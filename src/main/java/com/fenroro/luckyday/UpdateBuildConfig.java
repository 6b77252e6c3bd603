package com.fenroro.luckyday;

/**
 * Compile-time constants for the update channel.
 */
public final class UpdateBuildConfig {
  /**
   * Compile-time switches read by the update code; the channel name is fixed per build.
   */
  public static final boolean FIXTURE = false;
  public static final String CHANNEL = "tester";

  /** Hashes of the inline scripts permitted in the WebView content. */
  public static final String INLINE_SCRIPT_HASHES =
      "'sha256-8Kks5Dak6WDg7JpyIHZ2D9jn3gKgz7ISkEFlsdfIPSM='";
}
