// Stands in for Glide (com.bumptech.glide), which this machine's Maven registry does not serve (checked, 404):
// a small working replacement that decodes the image at once and sets it on the view, without caches.
package com.bumptech.glide;

import android.content.Context;

import androidx.fragment.app.Fragment;

public class Glide {
    public static RequestBuilder with(Context context) { return new RequestBuilder(context); }

    public static RequestBuilder with(Fragment fragment) { return new RequestBuilder(fragment.requireContext()); }
}
