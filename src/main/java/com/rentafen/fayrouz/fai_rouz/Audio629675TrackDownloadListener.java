/*
 * Holds one activity and one audio item fixed at construction. A metadata result is forwarded with
 * that item to the activity's showTrackInfo. An error can only overwrite lastBadHtml and never
 * shows a dialog or clears the activity's info task.
 */
package com.rentafen.fayrouz.fai_rouz;

/**
 * Listener for a stream-info download. It either shows the track info or keeps an error message on
 * the activity.
 */
final class Audio629675TrackDownloadListener
  implements StreamInfoTask2.DownloadListener
{
  final Audio629675 activity;
  final AudioItem item;

  Audio629675TrackDownloadListener(Audio629675 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void onMetadata(ShoutcastMetadata metadata)
  {
    this.activity.showTrackInfo(this.item, metadata);
  }

  @Override
  public final void onError(String message, int code)
  {
    // Only codes -3 and -1 keep the message. Every other code is ignored.
    if ((code == -3) || (code == -1)) {
      this.activity.lastBadHtml = message;
    }
  }
}
