/*
 * Receives fetched track info for an item, removes dialog 3 and clears the pending request. It
 * then fills the owner's track-info fields and shows dialog 2 from the top. Title and description
 * always come from the item, not from the fetched info.
 */
package com.quavenor.kuwaitia.aghani;

final class TrackInfoLoadedCallback implements TrackInfoCallback {
  final AudioItem item;
  final Audio600824 owner;
  
  TrackInfoLoadedCallback(Audio600824 owner, AudioItem item) {
    this.owner = owner;
    this.item = item;
  }
  
  @Override
  public final void onTrackInfo(TrackInfo info) {
    this.owner.removeDialog(3);
    this.owner.infoTask = null; this.owner.pendingItem = null;
    this.owner.trackInfoTitle = this.item.title;
    // A null info leaves artist, album and year empty, the same blanks ShowTrackInfoRunnable uses.
    if (info != null) {
      this.owner.trackInfoArtist = info.artist;
      this.owner.trackInfoAlbum = info.album;
      this.owner.trackInfoYear = info.year;
    } else {
      this.owner.trackInfoArtist = "";
      this.owner.trackInfoAlbum = "";
      this.owner.trackInfoYear = "";
    }
    this.owner.trackInfoShoutcast = "";
    this.owner.trackInfoDescription = this.item.description;
    this.owner.trackInfoScrollY = 0;
    this.owner.showingTrackInfo = true;
    this.owner.showDialog(2);
  }
}
