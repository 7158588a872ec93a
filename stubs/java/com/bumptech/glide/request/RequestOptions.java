// Glide stand-in (see com/bumptech/glide/Glide.java): target size and crop of a request.
package com.bumptech.glide.request;

import com.bumptech.glide.load.engine.DiskCacheStrategy;

public class RequestOptions {
    public int width, height;
    public boolean centerCrop;

    public RequestOptions override(int width, int height) { this.width = width; this.height = height; return this; }

    public RequestOptions centerCrop() { centerCrop = true; return this; }

    public RequestOptions diskCacheStrategy(DiskCacheStrategy strategy) { return this; }
}
