/*
 * Loads an image's bytes from a cache file named by the MD5 hex of its URL, or downloads them when
 * there is no usable copy, then decodes and shrinks them before reporting through the handler that
 * the creator sets. The size bounds and cache flag are public fields, so callers such as
 * WSImageView set them after construction and before queueing. Status 1 is sent whenever no bitmap
 * came out; with returnData off nothing is decoded or sent.
 */
package com.lorsavia.android.TheUpperRoom.service.operations;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.lorsavia.android.TheUpperRoom.service.ImageServiceDelegate;
import com.lorsavia.android.TheUpperRoom.service.LorsaviaService;
import com.lorsavia.android.TheUpperRoom.util.LogWrapper;
import com.lorsavia.android.TheUpperRoom.util.StringUtils;
import com.lorsavia.android.TheUpperRoom.widgets.WSCompoundImageView;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Fetches one image, keeps its bytes in the cache folder when useImageCache is set, and hands the
 * handler a bitmap no larger than imageMaxWidth x imageMaxHeight. The message's what is the
 * image's position, its payload the image URL.
 */
public class ImageServiceOperation extends ServiceOperation
{
    private static final String LOG_TAG = "ImageServiceOperation";

    /**
     * Defaults copied into each new operation's bounds and into WSImageView's maxWidth and
     * maxHeight; as they are not final, changing them only affects objects created afterwards.
     */
    public static int IMAGE_WIDTH_LIMIT = 1024;
    public static int IMAGE_HEIGHT_LIMIT = 1024;

    public int imageMaxWidth = IMAGE_WIDTH_LIMIT;
    public int imageMaxHeight = IMAGE_HEIGHT_LIMIT;
    /**
     * When false the cache file is neither read nor written.
     */
    public boolean useImageCache = true;

    /**
     * When false, perform still fetches and caches the bytes but sends no message.
     */
    private final boolean returnData;
    /**
     * Sent as the message's what, so a handler can tell which slot the image belongs to.
     */
    private final int position;

    public ImageServiceOperation(LorsaviaService service, String url, boolean returnData, int position)
    {
        super(service);
        this.url = url;
        this.returnData = returnData;
        this.position = position;
    }

    /**
     * One operation for each URL, in the list's order.
     */
    public static ArrayList<ImageServiceOperation> createCompoundImageOperations(WSCompoundImageView view,
            LorsaviaService service, ArrayList<String> urls, ImageServiceDelegate delegate)
    {
        ArrayList<ImageServiceOperation> operations = new ArrayList<ImageServiceOperation>();
        // The list index becomes the position; the operations carry no handler, so one must be set
        // with setHandler before they start, since every result goes through it.
        for (int i = 0; i < urls.size(); i++)
            operations.add(new ImageServiceOperation(service, urls.get(i), true, i));
        return operations;
    }

    @Override
    protected void perform()
    {
        Bitmap bitmap = null;
        try
        {
            File cache = getCacheFile(StringUtils.getMD5(url));
            // A cached copy is used only when caching is on and the file exists; otherwise the
            // network is hit.
            byte[] bytes = useImageCache && cache.exists() ? readFile(cache) : get(url);
            // The bytes are written back even when they came from the cache file.
            if (useImageCache)
                writeFile(cache, bytes);
            if (returnData)
                bitmap = decode(bytes);
        }
        catch (IOException e)
        {
            // Covers the download, the cache read and the cache write, so a failed cache write
            // after a good download also skips the decode and is reported with status 1.
            LogWrapper.e(LOG_TAG, LogWrapper.getStackTraceString(e));
        }
        if (returnData)
            sendResult(position, bitmap == null ? 1 : 0, url, bitmap);
    }

    private Bitmap decode(byte[] bytes)
    {
        // BitmapFactory returns null for bytes it cannot decode, which becomes status 1.
        Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        if (bitmap == null)
            return null;
        // Float division keeps fractions: a 2048x1536 image with 1024x1024 bounds gives min(0.5,
        // 0.667) = 0.5, so it becomes 1024x768.
        float scale = Math.min((float) imageMaxWidth / bitmap.getWidth(), (float) imageMaxHeight / bitmap.getHeight());
        // Images that already fit are never scaled up.
        if (scale >= 1)
            return bitmap;
        // The floor of 1 keeps thin images valid: 4000x2 scaled by 0.256 gives a height of 0.512,
        // which truncates to 0 and is raised to 1.
        return Bitmap.createScaledBitmap(bitmap, Math.max(1, (int) (bitmap.getWidth() * scale)),
                Math.max(1, (int) (bitmap.getHeight() * scale)), true);
    }

    public boolean isReturnData()
    {
        return returnData;
    }
}
