/*
 * A ListPreference that also carries one image per list entry and a flag for showing those images
 * large, all exposed through getters for display. The XML constructor turns a string array of
 * image names into drawables. It then takes copies of the entries and entry values, and the setter
 * overrides keep those copies current. The selected name is held in mStrSelected. Its initial
 * value comes from storage, setValue changes only the field, and saveValueName updates the field
 * and also persists it.
 */
package jp.gr.java_conf.matchama.VoiceTimeSignal;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import androidx.annotation.ArrayRes;
import androidx.core.content.res.ResourcesCompat;
import androidx.preference.ListPreference;

public class ImageListDialogPreference extends ListPreference {

    private Context mContext;
    /**
     * Selected entry name. It stays empty until a non-null default or value arrives.
     */
    private String mStrSelected = "";
    private boolean mBigImage = false;                    // 画像を大きく表示するか
    /**
     * When built from XML, slot i matches entry i. A slot stays null if loading its drawable
     * throws.
     */
    private Drawable[] drawables = null;            // リスト画像
    private CharSequence[] mEntries = null;            // リスト名
    private CharSequence[] mEntryValues = null;        // リスト値

    public ImageListDialogPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ImageListPreference);
        final int resourceCount = a.getIndexCount();

        // getIndexCount counts only attributes written in XML, so the boolean is read whenever any
        // attribute is present.
        if (resourceCount > 0) {
            mBigImage = a.getBoolean(R.styleable.ImageListPreference_bigImage, false);
        }
        if (resourceCount > 0) {
            // The image name array is read from its own styleable index.
            int arrayId = a.getResourceId(R.styleable.ImageListPreference_entryImages, -1);
            // -1 means the attribute was not given, so no images are built.
            if (arrayId != -1) {
                String[] names = context.getResources().getStringArray(arrayId);
                final int length = names.length;
                if (length > 0) {
                    int id;
                    drawables = new Drawable[length];
                    for (int i=0; i<length; i++) {
                        // Keeps the text between the first slash and the last dot. For example,
                        // "res/drawable/icon.png" gives "drawable/icon", a type/name form that
                        // getIdentifier accepts with a null type. A name with a slash but no later
                        // dot makes substring throw.
                        String fileName = names[i].substring(names[i].indexOf('/') + 1, names[i].lastIndexOf('.'));
                        id = context.getResources().getIdentifier(
                                fileName, null, context.getPackageName());
                        if (id != 0) {
                            try {
                                drawables[i] = ResourcesCompat.getDrawable(context.getResources(), id, null);
                            }
                            catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        else {
                            // 見つからない場合は drawable フォルダの名前として再検索
                            fileName = "drawable/" + fileName.substring(fileName.indexOf('/') + 1);
                            // Drops the leading folder again and forces the drawable type. For
                            // example, "mipmap/x" becomes "drawable/x".
                            id = context.getResources().getIdentifier(
                                    fileName, null, context.getPackageName());
                            if (id != 0) {
                                try {
                                    drawables[i] = ResourcesCompat.getDrawable(context.getResources(), id, null);
                                }
                                catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                            else {
                                try {
                                    // Neither lookup matched, so a placeholder icon fills the slot
                                    // and keeps indexes aligned with entries.
                                    drawables[i] = ResourcesCompat.getDrawable(context.getResources(), R.drawable.ic_list_icon_none, null);
                                }
                                catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }
                }
            }
        }
        a.recycle();
        // Copies what the superclass parsed from XML; later setter calls refresh these copies.
        mEntries = getEntries();
        mEntryValues = getEntryValues();
    }

    /**
     * Leaves images null and entries unset until the setters run. getEntryCount needs entry values
     * first.
     */
    public ImageListDialogPreference(Context context) {
        super(context);
        mContext = context;
    }


    @Override
    public void setEntryValues(@ArrayRes int entryValuesResId) {
        super.setEntryValues(entryValuesResId);
        // mContext is assigned only after super() returns, so a call made before then updates the
        // superclass alone.
        if (mContext != null) {
            mEntryValues = mContext.getResources().getStringArray(entryValuesResId);
        }
    }

    @Override
    public void setEntryValues(CharSequence[] entryValues) {
        super.setEntryValues(entryValues);
        // A null array still reaches the superclass, but the previous copy here is kept.
        if (entryValues != null) {
            mEntryValues = entryValues;
        }
    }

    @Override
    public void setEntries(@ArrayRes int entriesResId) {
        super.setEntries(entriesResId);
        if (mContext != null) {
            mEntries =  mContext.getResources().getStringArray(entriesResId);
        }
    }

    @Override
    public void setEntries(CharSequence[] entries) {
        super.setEntries(entries);
        if (entries != null) {
            mEntries = entries;
        }
    }

    @Override
    protected void onSetInitialValue(Object defaultValueObj) {
        // With a null default, mStrSelected keeps its empty initial value and storage is not read.
        String defaultValue = (String) defaultValueObj;
        if (defaultValue != null){
            mStrSelected = getPersistedString(defaultValue);
        }
    }

    @Override
    public void setValue(String value) {
        if (value == null) {
            return;
        }
        mStrSelected = value;
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        return a.getString(index);
    }

    /**
     * 実データを外部から保存
     * @param value 選択リストの名称
     */
    public void saveValueName(String value) {
        // Writes and notifies only on a real change, so saving the current name again does
        // nothing.
        if (value != null && !mStrSelected.equals(value)) {
            mStrSelected = value;
            persistString(value);
            notifyChanged();
        }
    }

    /**
     * 実データを返す
     * @return 選択リストの名称
     */
    public String retrieveValueName() {
        // Reads storage rather than mStrSelected, and gives an empty string when nothing has been
        // saved.
        return getPersistedString("");
    }


    /**
     * 表示するイメージ設定
     * @param drawables リストに表示するイメージ
     */
    public void setImages(Drawable[] drawables) {
        // A null array throws here, and an empty one keeps the previous images. The array is
        // copied, but the Drawable objects are shared.
        int length = drawables.length;
        if (length > 0) {
            this.drawables = new Drawable[length];
            System.arraycopy(drawables, 0, this.drawables, 0, length);
        }
    }

    /**
     * 大きなイメージを表示するかの設定
     * @param enabled true/false
     */
    public void setBigImages(boolean enabled) {
        if (enabled){
            mBigImage = true;
        }
        else {
            mBigImage = false;
        }
    }

    /** イメージを拡大表示するか */
    public boolean getBigImages() {
        return mBigImage;
    }

    /** リストで選択されている名前を取得 */
    public String getmStrSelected() {
        return mStrSelected;
    }

    /** リスト内のアイテム数を取得 */
    public int getEntryCount() {
        // Counts entry values, not entries or images, and throws if no entry values were ever set.
        return mEntryValues.length;
    }

    /** ダイアログに表示するエントリを取得 */
    public CharSequence[] getDialogEntries() {
        return mEntries;
    }

    /** ダイアログのエントリ値を取得 */
    public CharSequence[] getDialogEntryValues() {
        return mEntryValues;
    }

    /** ダイアログに表示するイメージ群を取得 */
    public Drawable[] getImages() {
        return drawables;
    }


}
