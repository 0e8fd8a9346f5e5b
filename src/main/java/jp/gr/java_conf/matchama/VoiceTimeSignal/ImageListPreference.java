/*
 * Shows a list preference whose dialog rows pair each entry with an image. The constructor
 * resolves each path in the entryImages string array to a drawable, using a fallback icon when no
 * resource matches, and setImages can replace that array later. When the dialog opens, the stored
 * value's index marks the current row.
 */
package jp.gr.java_conf.matchama.VoiceTimeSignal;

import android.app.AlertDialog;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.preference.ListPreference;
import android.util.AttributeSet;
import android.widget.ListAdapter;

public class ImageListPreference extends ListPreference {
	/**
	 * Stays null when the attribute is absent, names no array, or the array is empty; index i
	 * belongs to entry i.
	 */
	private Drawable[] drawables = null;

	public ImageListPreference(Context context, AttributeSet attrs) {
		super(context, attrs);

		int iResourceID = 0;
		String[] imageNames;
		int iImageLength;
		TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.ImageListPreference);
		int iIndexCount = typedArray.getIndexCount();
		if (iIndexCount > 0) {
			iResourceID = typedArray.getResourceId(R.styleable.ImageListPreference_entryImages, -1);
			if (iResourceID != -1) {
				imageNames = context.getResources().getStringArray(iResourceID);
				iImageLength = imageNames.length;
				if (iImageLength > 0) {
					drawables = new Drawable[iImageLength];
					for (int i = 0; i < iImageLength; i++) {
						// 先頭のフォルダ名と拡張子を取り除いたリソース名を取り出す
						String imageName = imageNames[i].substring(imageNames[i].indexOf('/') + 1, imageNames[i].lastIndexOf('.'));

						// For a path such as res/drawable/icon.png the name is drawable/icon,
						// which getIdentifier reads as type/name within the app package.
						int iResourceId = context.getResources().getIdentifier(imageName, null, context.getPackageName());
						if (iResourceId != 0) {
							drawables[i] = context.getResources().getDrawable(iResourceId);
						} else {
							// Otherwise the text after the first slash is retried under the
							// drawable type, so drawable-hdpi/icon becomes drawable/icon.
							String strName = imageName.substring(imageName.indexOf('/') + 1);
							imageName = "drawable/" + strName;
							iResourceId = context.getResources().getIdentifier(imageName, null, context.getPackageName());
							if (iResourceId != 0) {
								drawables[i] = context.getResources().getDrawable(iResourceId);
							} else {
								Drawable drwNone = context.getResources().getDrawable(R.drawable.ic_schedule_noset);
								drawables[i] = drwNone;
							}
						}
					}
				}
			}
		}
		typedArray.recycle();
	}

	public void setImages(Drawable[] drwImages) {
		int iImageLength = drwImages.length;
		if (iImageLength > 0) {
			drawables = new Drawable[iImageLength];
			for (int i = 0; i < iImageLength; i++) {
				drawables[i] = drwImages[i];
			}
		}
	}

	@Override
	protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
		// With nothing stored, "1" is looked up, and findIndexOfValue yields -1 if no entry value
		// matches.
		int index = findIndexOfValue(getSharedPreferences().getString(this.getKey(), "1"));

		ListAdapter listAdapter = new ImageArrayAdapter(getContext(), R.layout.imagelistpreferencelayout, getEntries(), drawables, index);

		builder.setAdapter(listAdapter, this);
		super.onPrepareDialogBuilder(builder);
	}
}
