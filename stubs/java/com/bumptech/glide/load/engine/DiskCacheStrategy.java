// Glide stand-in (see com/bumptech/glide/Glide.java): the stand-in caches nothing.
package com.bumptech.glide.load.engine;

public enum DiskCacheStrategy { RESOURCE }
