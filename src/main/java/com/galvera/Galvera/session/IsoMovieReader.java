package com.galvera.Galvera.session;

import com.coremedia.iso.IsoFile;
import com.coremedia.iso.boxes.MovieBox;
import com.googlecode.mp4parser.DataSource;

import java.io.IOException;

/**
 * Reads an mp4 or m4a file's boxes.
 */
public class IsoMovieReader extends IsoFile
{
	public IsoMovieReader(String path) throws IOException
	{
		super(path);
	}

	public IsoMovieReader(DataSource dataSource) throws IOException
	{
		super(dataSource);
	}

	public MovieBox findMovieBox()
	{
		return getMovieBox();
	}
}
