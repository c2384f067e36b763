/*
 * Starts the controller load for one loadVAST call: it records the VAST URL, passing true, and
 * then hands over the VAST content.
 */
package jp.obnotia.vamp.player;

class VAMPPlayerLoadCallback implements LoadListener {
  private VAMPPlayer player;
  private String url;
  private String vast;

  VAMPPlayerLoadCallback(VAMPPlayer player, String url, String vast) {
    this.player = player;
    this.url = url;
    this.vast = vast;
  }

  @Override
  public void onLoad() {
    player.vastLoader.setLastUrl(url, true);
    player.vastLoader.loadAd(vast);
  }

}
