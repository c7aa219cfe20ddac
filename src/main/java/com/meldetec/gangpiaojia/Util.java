/*
 * Stateless static helpers. Tag lookups scan the list in order, and the id search is the base for
 * the index, multi-index and tag lookups. storeImage and the request-body builders share copy,
 * which streams a content uri into a local file. Resource, size and preference access go through
 * MyApplication's application context.
 */
package com.meldetec.gangpiaojia;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.net.Uri;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.WindowManager;

import com.meldetec.gangpiaojia.service.model.Tag;
import com.meldetec.gangpiaojia.service.model.TagGroup;
import com.meldetec.gangpiaojia.ui.form.FieldModel;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import okhttp3.MediaType;
import okhttp3.RequestBody;

/**
 * Static helpers shared by every screen: resources, tag lookups, navigation and local media.
 */
public class Util {
    private static String TAG = "Util";

    public static String getString(int resId) {
        return MyApplication.getAppContext().getString(resId);
    }

    public static int getColor(Context context, int colorRes) {
        return ContextCompat.getColor(context, colorRes);
    }

    public static int getPxFromDp(int dp) {
        // The density factor converts dp to pixels, rounded. For example, 10 dp at density 1.5
        // gives 15 px.
        return Math.round(dp * MyApplication.getAppContext().getResources().getDisplayMetrics().density);
    }

    public static Point getScreenSize() {
        WindowManager windowManager = (WindowManager) MyApplication.getAppContext().getSystemService(Context.WINDOW_SERVICE);
        Point size = new Point();
        windowManager.getDefaultDisplay().getSize(size);
        return size;
    }

    public static boolean isEmpty(String str) {
        // Both null and "" count as empty, but a string of spaces does not.
        return str == null || str.length() == 0;
    }

    public static boolean isNotEmpty(String str) {
        return !isEmpty(str);
    }

    /// Tags
    //////////////////////////////////////////////////////////////////////////

    /**
     * The tag group loaded into the session, or an empty one before it is loaded.
     */
    public static TagGroup getTagGroup() {
        TagGroup tagGroup = (TagGroup) SessionManager.sharedInstance().getObject(SessionManager.VAULT_TAG_GROUP);
        // When nothing is loaded, the empty group is made fresh on each call and is not put in the
        // vault.
        return tagGroup == null ? new TagGroup() : tagGroup;
    }

    public static List<String> getTagNames(List<Tag> tags) {
        List<String> names = new ArrayList<>();
        // The list order is kept, so getTagNames and getTagIds give parallel lists for the same
        // tags.
        for (Tag tag : tags) {
            names.add(tag.name);
        }
        return names;
    }

    public static List<String> getTagIds(List<Tag> tags) {
        List<String> ids = new ArrayList<>();
        for (Tag tag : tags) {
            ids.add(String.valueOf(tag.id));
        }
        return ids;
    }

    /**
     * -1 when no tag has the id.
     */
    public static int getIndexOfTagById(List<Tag> tags, int id) {
        // When two tags share an id, the first one wins.
        for (int i = 0; i < tags.size(); i++) {
            if (tags.get(i).id == id) {
                return i;
            }
        }
        return -1;
    }

    /**
     * The positions of the tags with these ids; ids no tag has are left out.
     */
    public static List<Integer> getIndexOfTagByIds(List<Tag> tags, List<Integer> ids) {
        List<Integer> indexes = new ArrayList<>();
        // The result follows the order of ids. For tags with ids [5, 7, 9] and ids [9, 3, 5], the
        // result is [2, 0].
        for (Integer id : ids) {
            int index = getIndexOfTagById(tags, id);
            if (index != -1) {
                indexes.add(index);
            }
        }
        return indexes;
    }

    /**
     * null when no tag has the id.
     */
    public static Tag getTagById(List<Tag> tags, int id) {
        int index = getIndexOfTagById(tags, id);
        return index == -1 ? null : tags.get(index);
    }

    public static FieldModel findFieldModelByName(List<FieldModel> models, String name) {
        for (FieldModel model : models) {
            // Calling equals on name means a model with a null fieldName does not throw. The first
            // model with a matching name is returned.
            if (name.equals(model.fieldName)) {
                return model;
            }
        }
        return null;
    }

    /// Navigation
    //////////////////////////////////////////////////////////////////////////
    public static void moveToActivity(Activity activity, Intent intent) {
        moveToActivity(activity, intent, true);
    }

    /**
     * Starts the activity, sliding it in from the right when animated.
     */
    public static void moveToActivity(Activity activity, Intent intent, boolean isAnimated) {
        activity.startActivity(intent);
        if (isAnimated) {
            // The transition must follow startActivity to apply to this launch.
            activity.overridePendingTransition(R.anim.right_slide_in, R.anim.left_slide_out);
        }
    }

    public static void moveToActivityForResult(Activity activity, Intent intent, int requestCode) {
        activity.startActivityForResult(intent, requestCode);
        activity.overridePendingTransition(R.anim.right_slide_in, R.anim.left_slide_out);
    }

    /**
     * Finishes the activity with the backward slide. It never calls onBackPressed, which itself
     * ends here.
     */
    public static void backToActivity(Activity activity) {
        if (activity == null) {
            return;
        }
        activity.finish();
        activity.overridePendingTransition(R.anim.left_slide_in, R.anim.right_slide_out);
    }

    /// Media
    //////////////////////////////////////////////////////////////////////////

    /**
     * Copies a picked image into the app's files under name and returns the copy's uri, or the
     * given uri when it cannot be read.
     */
    public static Uri storeImage(String uriStr, String name) {
        // Each call with the same name overwrites the earlier copy. ".jpg" is added whatever the
        // source type is.
        File file = new File(MyApplication.getAppContext().getFilesDir(), name + ".jpg");
        if (copy(uriStr, file)) {
            return Uri.fromFile(file);
        }
        return Uri.parse(uriStr);
    }

    /**
     * Decodes a local image scaled to width, keeping its proportions; a width of 0 keeps its size.
     * null when it cannot be decoded.
     */
    public static Bitmap getBitmap(String uriStr, int width) {
        try {
            InputStream in = MyApplication.getAppContext().getContentResolver().openInputStream(Uri.parse(uriStr));
            Bitmap bitmap = BitmapFactory.decodeStream(in);
            in.close();
            // A failed decode, a width of 0 or less, or a zero-width bitmap returns the decoded
            // result unchanged.
            if (bitmap == null || width <= 0 || bitmap.getWidth() == 0) {
                return bitmap;
            }
            // The long math keeps height times width from overflowing int. For example, 4000x3000
            // scaled to width 800 gives 600. Math.max keeps very wide images at least 1 px high,
            // since 1000x1 at width 100 gives 0.
            int height = (int) ((long) bitmap.getHeight() * width / bitmap.getWidth());
            return Bitmap.createScaledBitmap(bitmap, width, Math.max(height, 1), true);
        } catch (Exception e) {
            Log.e(TAG, "failed to decode " + uriStr);
            return null;
        }
    }

    public static RequestBody getImageRequestBody(String uriStr, int id) {
        // The file name depends only on id, so two uploads with the same id share one cache file.
        return getRequestBody(uriStr, "upload_" + id + ".jpg", "image/jpeg");
    }

    /**
     * null when there is no video.
     */
    public static RequestBody getVideoRequestBody(String uriStr, int id) {
        return getRequestBody(uriStr, "upload_" + id + ".mp4", "video/mp4");
    }

    protected static RequestBody getRequestBody(String uriStr, String fileName, String mediaType) {
        if (isEmpty(uriStr)) {
            return null;
        }
        // The copy goes to the cache directory and is only read when the body is written. The file
        // has to remain until the request is sent.
        File file = new File(MyApplication.getAppContext().getCacheDir(), fileName);
        if (!copy(uriStr, file)) {
            return null;
        }
        return RequestBody.create(MediaType.parse(mediaType), file);
    }

    protected static boolean copy(String uriStr, File file) {
        try {
            InputStream in = MyApplication.getAppContext().getContentResolver().openInputStream(Uri.parse(uriStr));
            OutputStream out = new FileOutputStream(file);
            // The content is streamed in 8 KB chunks, so large videos are never held whole in
            // memory.
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            in.close();
            out.close();
            return true;
        } catch (IOException | RuntimeException e) {
            Log.e(TAG, "failed to read " + uriStr);
            return false;
        }
    }
}
