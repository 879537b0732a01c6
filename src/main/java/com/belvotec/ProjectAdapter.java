package com.belvotec;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import java.util.HashMap;

/**
 * List adapter for the project grid; each row shows the thumbnail stored for a project, or a
 * placeholder image when none can be loaded.
 */
class ProjectAdapter extends BaseAdapter {
    // thumbnails already loaded, keyed by project name
    private HashMap<String, Bitmap> mThumbnails = new HashMap<>();
    final BelvoTec montage;
    String[] projectNames;

    ProjectAdapter(BelvoTec montage, String[] names) {
        this.montage = montage;
        this.projectNames = names;
    }

    public int getCount() {
        return this.projectNames.length;
    }

    public Object getItem(int position) {
        // No item objects are exposed; callers index projectNames by position themselves.
        return null;
    }

    public long getItemId(int i) {
        return 0;
    }

    /**
     * Drops only the cached thumbnail; projectNames is not changed, so the caller must replace the
     * array for the row count to shrink.
     */
    final void deleteEntry(String name) {
        this.mThumbnails.remove(name);
        BelvoTec.log("Delete 1 entry");
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        if (row == null) {
            row = this.montage.getLayoutInflater().inflate(R.layout.list_row, parent, false);
        }
        // Assumes position is below projectNames.length, which getCount guarantees for normal list
        // requests.
        String name = this.projectNames[position];
        Bitmap bitmap = this.mThumbnails.get(name);
        if (bitmap == null) {
            String thumbnailPath = MontageStorage.getThumbnailPath(name);
            if (MontageStorage.fileExists(thumbnailPath)) {
                try {
                    BitmapFactory.Options opt = new BitmapFactory.Options();
                    // Disables density scaling so the thumbnail decodes at its stored pixel size.
                    opt.inScaled = false;
                    bitmap = BitmapFactory.decodeFile(thumbnailPath, opt);
                } catch (OutOfMemoryError e) {
                    this.montage.buildOutOfMemoryMessage("Loading thumbnail", "5.5");
                    BelvoTec.log("Error 5.5 loading project thumbnail " + thumbnailPath + " " + e.toString());
                    // On a decode failure the row shows the placeholder and nothing is cached, so
                    // the next getView tries the file again.
                } catch (Exception e) {
                    BelvoTec.log("Error 6 loading image file " + thumbnailPath + " " + e.toString());
                }
            }
            if (bitmap != null) {
                this.mThumbnails.put(name, bitmap);
            }
        }
        if (row == null) {
            return null;
        }
        ImageView imgView = (ImageView) row.findViewById(R.id.icon_project);
        imgView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        if (bitmap != null) {
            imgView.setImageBitmap(bitmap);
        } else {
            imgView.setImageResource(R.drawable.no_project_preview);
        }
        // Clears any background left on a recycled row.
        row.setBackgroundColor(Color.TRANSPARENT);
        return row;
    }
}
