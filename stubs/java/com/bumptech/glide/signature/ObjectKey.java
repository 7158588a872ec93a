// Glide stand-in (see com/bumptech/glide/Glide.java): a cache key, unused as nothing is cached.
package com.bumptech.glide.signature;

public class ObjectKey {
    public ObjectKey(Object key) {}
}
