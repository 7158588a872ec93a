package kr.co.torrorex.iptime_cam;

import java.io.Serializable;

public class GalleryItem implements Serializable {

	
	public int type;
	public long media_id;
	public long date_modified;
	public String image_orientation;
	
	/**
	 * Values of type: 0 for image, 1 for video.
	 */
	public static final int MEDIA_TYPE_IMAGE = 0;
	public static final int MEDIA_TYPE_VIDEO = 1;
	
	
	
}
