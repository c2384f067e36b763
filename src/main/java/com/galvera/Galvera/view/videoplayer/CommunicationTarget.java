package com.galvera.Galvera.view.videoplayer;

import com.galvera.Galvera.model.Video;
import com.galvera.Galvera.model.Video.QualityType;

/**
 * A player of the site's videos, as its overlays see it.
 */
public interface CommunicationTarget
{
	/**
	 * Aliases: HD is HIGH and SD is MEDIUM.
	 */
	QualityType HD = QualityType.HIGH;
	QualityType SD = QualityType.MEDIUM;

	void setVideo(Video video);

	QualityType getQuality();

	void setQuality(QualityType quality);

	interface OverlayListener
	{
		void bindVideo(Video video);
	}

	interface PlayerConfigListener
	{
		void onQualityChanged(QualityType quality);
	}
}
