// Glide stand-in (see Glide.java): the request, loaded synchronously by into().
package com.bumptech.glide;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.widget.ImageView;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.signature.ObjectKey;

import java.io.File;

public class RequestBuilder {
    private final Context context;
    private RequestOptions options = new RequestOptions();
    private int resId, placeholder;
    private File file;

    RequestBuilder(Context context) { this.context = context; }

    /** Only the first frame is shown. */
    public RequestBuilder asGif() { return this; }

    public RequestBuilder load(int resId) { this.resId = resId; return this; }

    public RequestBuilder load(File file) { this.file = file; return this; }

    public RequestBuilder apply(RequestOptions options) { this.options = options; return this; }

    public RequestBuilder diskCacheStrategy(DiskCacheStrategy strategy) { return this; }

    /** Nothing is cached, so every load reads the source anew. */
    public RequestBuilder signature(ObjectKey key) { return this; }

    public RequestBuilder override(int width, int height) { options.override(width, height); return this; }

    public RequestBuilder placeholder(int resId) { placeholder = resId; return this; }

    /** Shows the placeholder, then the decoded image; an unreadable source leaves the view as it is. */
    public void into(ImageView view) {
        if (placeholder != 0) view.setImageResource(placeholder);
        Bitmap b = file != null ? BitmapFactory.decodeFile(file.getPath()) : BitmapFactory.decodeResource(context.getResources(), resId);
        if (b == null) return;
        int w = options.width, h = options.height;
        if (w > 0 && h > 0) {
            if (options.centerCrop) b = ThumbnailUtils.extractThumbnail(b, w, h);
            else {
                float s = Math.min((float) w / b.getWidth(), (float) h / b.getHeight());
                b = Bitmap.createScaledBitmap(b, Math.max(1, Math.round(b.getWidth() * s)), Math.max(1, Math.round(b.getHeight() * s)), true);
            }
        }
        view.setImageBitmap(b);
    }
}
