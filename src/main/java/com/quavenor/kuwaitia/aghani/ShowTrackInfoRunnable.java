/*
 * When run, removes dialog 3 and clears the owner's pending info request. It fills the track-info
 * fields with the item's title and description, leaving the rest blank, then shows dialog 2
 * scrolled to the top.
 */
package com.quavenor.kuwaitia.aghani;

final class ShowTrackInfoRunnable implements Runnable {
  final AudioItem item;
  final Audio600824 owner;
  
  ShowTrackInfoRunnable(Audio600824 owner, AudioItem item) {
    this.owner = owner;
    this.item = item;
  }
  
  @Override
  public final void run() {
    this.owner.removeDialog(3);
    this.owner.infoTask = null; this.owner.pendingItem = null;
    this.owner.trackInfoTitle = this.item.title;
    this.owner.trackInfoArtist = "";
    this.owner.trackInfoAlbum = "";
    this.owner.trackInfoYear = "";
    this.owner.trackInfoShoutcast = "";
    this.owner.trackInfoDescription = item.description;
    
    this.owner.trackInfoScrollY = 0;
    this.owner.showingTrackInfo = true;
    this.owner.showDialog(2);
  }
}
