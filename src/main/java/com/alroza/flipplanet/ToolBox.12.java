package com.alroza.flipplanet;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.collection.LruCache;

import com.anjlab.android.iab.v3.BillingProcessor;
import com.alroza.flipplanet.util.BackgroundObject;
import com.alroza.flipplanet.util.DuckyDspObj;
import com.alroza.flipplanet.util.ImageObject;
import com.alroza.flipplanet.util.LoaderBackgroundObjects;
import com.alroza.flipplanet.util.LoaderImageObjects;
import com.alroza.flipplanet.util.LoaderSoundClipObjects;
import com.alroza.flipplanet.util.LoaderVoiceFilters;
import com.alroza.flipplanet.util.SoundClip;
import com.alroza.flipplanet.util.TinyDB;
import com.alroza.learnstation.util.Dicasso;
import com.alroza.soundwand.R;
import com.etsy.android.grid.util.DynamicHeightImageView;
import com.nhaarman.listviewanimations.ArrayAdapter;
import com.pheelicks.visualizer.VisualizerView;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.ArrayList;

public class ToolBox extends Activity implements BillingProcessor.IBillingHandler {
	Context context;

	TinyDB tinydb;

    public Dicasso dicasso;

    LoaderSoundClipObjects cloudSoundClipsLoader;
    LoaderImageObjects cloudImageObjectsLoader;
    LoaderBackgroundObjects cloudBgObjectsLoader;

    LoaderVoiceFilters cloudVoiceFilterLoader;

    public boolean showingCloudSclipsObjects;
    public boolean showingCloudImageObjects;
    public boolean showingCloudBgObjects;

    public boolean showingCloudVoiceFilters;


	public ArrayList<Boolean> layerPlayingClips;


    public ArrayList<Boolean> playingFilterList;


    public class VoiceFiltersAdapter extends ArrayAdapter<Integer> {

        private class ViewHolder {
            TextView widgetIndex;
            ImageView playPauseBtn;
            VisualizerView visualizerView;
            TextView filterName;
            ImageView clipIcon;
        }
        View v;
        ViewHolder viewHolder;

        public VoiceFiltersAdapter () {
            super();
            final int memClass = (int) (Runtime.getRuntime().maxMemory() / 1024);
            final int cacheSize = memClass / 20;
            mMemoryCache = new LruCache<String, Bitmap>(cacheSize) {
                @Override
                protected int sizeOf(String key, Bitmap bitmap) {
                    // The cache size will be measured in kilobytes rather than
                    // number of items.
                    return bitmap.getByteCount() / 1024;
                }
            };

        }
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            v = convertView;
            if (v == null) {
                v = LayoutInflater.from(context).inflate(R.layout.sound_filter_widget2, parent, false);
                viewHolder = new ViewHolder();
                viewHolder.widgetIndex = (TextView) v.findViewById(R.id.widget_index);
                viewHolder.playPauseBtn = (ImageView) v.findViewById(R.id.hear_preview);
                viewHolder.filterName = (TextView) v.findViewById(R.id.filter_name_tv);
                viewHolder.visualizerView = (VisualizerView) v.findViewById(R.id.visualizerView);
                viewHolder.clipIcon = (ImageView) v.findViewById(R.id.filter_icon);
                adjustWidgetSizeVoiceFilter(v);
                v.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) v.getTag();
            }
            final int id = getItem(position);

            if (playingFilterList.get(id)) {
                viewHolder.visualizerView.setVisibility(View.VISIBLE);
                viewHolder.filterName.setVisibility(View.GONE);
            } else {
                viewHolder.visualizerView.setVisibility(View.VISIBLE);
                viewHolder.filterName.setVisibility(View.VISIBLE);
            }
            String indexPlusOne = "" + (id + 1);
            viewHolder.widgetIndex.setText(indexPlusOne);

            if (!showingCloudVoiceFilters) {
                DuckyDspObj dspObj = getDspObj(id);
                viewHolder.filterName.setText(dspObj.name);
                setImageView(viewHolder, id);
            } else {
                String k = cloudVoiceFilterLoader.adaptiveList.get(id);
                DuckyDspObj dObj = cloudVoiceFilterLoader.objects.get(k);
                viewHolder.filterName.setText(dObj.name);
                dicasso.setImageOntoDc2(dObj.imageFileID, viewHolder.clipIcon);
            }
            return v;
        }

        private void setImageView(ViewHolder vHolder, int id) {

            String cPath = getDspObj(id).iconPath;
            Bitmap bitmap = getBitmapFromMemCache(cPath);
            if (bitmap == null) {
                bitmap = tinydb.getImage(cPath);
                addBitmapToMemoryCache(cPath, bitmap);
            }
            vHolder.clipIcon.setImageBitmap(bitmap);
        }

        private LruCache<String, Bitmap> mMemoryCache;
        private void addBitmapToMemoryCache(String key, Bitmap bitmap) {
            if (getBitmapFromMemCache(key) == null) {
                mMemoryCache.put(key, bitmap);
            }
        }

        private Bitmap getBitmapFromMemCache(String key) {
            try {
                return mMemoryCache.get(key);
            } catch (Exception e) {
                return null;
            }
        }
    }



    public class SoundClipsAdapter extends ArrayAdapter<Integer> {

        ViewHolder viewHolder;
        View v;

        private class ViewHolder {
            TextView widgetIndex;
            ImageView playPauseBtn;
            VisualizerView visualizerView;
            TextView LayerNameTV;
            ImageView clipIcon;
        }

        public SoundClipsAdapter () {
            super();
            final int memClass = (int) (Runtime.getRuntime().maxMemory() / 1024);
            final int cacheSize = memClass / 20;
            mMemoryCache = new LruCache<String, Bitmap>(cacheSize) {
                @Override
                protected int sizeOf(String key, Bitmap bitmap) {
                    // The cache size will be measured in kilobytes rather than
                    // number of items.
                    return bitmap.getByteCount() / 1024;
                }
            };

        }
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            v = convertView;
            if (v == null) {
                v = LayoutInflater.from(context).inflate(R.layout.sound_clip_widget_mini, parent, false);
                viewHolder = new ViewHolder();
                viewHolder.widgetIndex = (TextView) v.findViewById(R.id.widget_index);
                viewHolder.LayerNameTV = (TextView) v.findViewById(R.id.sound_clip_name_textview);
                viewHolder.playPauseBtn = (ImageView) v.findViewById(R.id.play_pause_audio_layer);
                viewHolder.visualizerView = (VisualizerView) v.findViewById(R.id.visualizerView);
                viewHolder.clipIcon = (ImageView) v.findViewById(R.id.sound_clip_icon);
                v.setTag(viewHolder);

            } else {
                viewHolder = (ViewHolder) v.getTag();
            }

            final int id = getItem(position);
            if (layerPlayingClips.get(id)) {
                viewHolder.visualizerView.setVisibility(View.VISIBLE);
                viewHolder.playPauseBtn.setImageResource(R.drawable.ic_action_stop_48);
            } else {
                viewHolder.visualizerView.setVisibility(View.INVISIBLE);
                viewHolder.playPauseBtn.setImageResource(R.drawable.ic_action_play_48);
            }

            String indexPlusOne = "" + (id + 1);
            viewHolder.widgetIndex.setText(indexPlusOne);
            if (!showingCloudSclipsObjects) {
                SoundClip sclipObj = getSoundClip(id);
                viewHolder.LayerNameTV.setText(sclipObj.name);
                setImageView(viewHolder, id);
            } else {
                String k = cloudSoundClipsLoader.adaptiveList.get(id);
                SoundClip sClip = cloudSoundClipsLoader.objects.get(k);
                viewHolder.LayerNameTV.setText(sClip.name);
                dicasso.setImageOntoDc2(sClip.imageFileID, viewHolder.clipIcon);
            }
            return v;
        }

        private void setImageView(ViewHolder vHolder, int id) {

            String cPath = getSoundClip(id).iconPath;
            try {
                Bitmap bitmap = getBitmapFromMemCache(cPath);
                if (bitmap == null) {
                    bitmap = tinydb.getImage(cPath);
                    bitmap = resizeBitmap(bitmap, 120, 120);
                    addBitmapToMemoryCache(cPath, bitmap);
                }
                vHolder.clipIcon.setImageBitmap(bitmap);
            } catch (Exception e) {
                Picasso.with(context).load(new File(cPath)).fit().into(vHolder.clipIcon);
            }
        }

        private LruCache<String, Bitmap> mMemoryCache;

        private void addBitmapToMemoryCache(String key, Bitmap bitmap) {
            if (getBitmapFromMemCache(key) == null) {
                mMemoryCache.put(key, bitmap);
            }
        }

        private Bitmap getBitmapFromMemCache(String key) {
            try {
                return mMemoryCache.get(key);
            } catch (Exception e) {
                return null;
            }
        }
    }



    public class BackgroundsAdapter extends ArrayAdapter<Integer> {
        private final Context mContext;

        public BackgroundsAdapter(final Context context, ArrayList<Integer> backgrounds) {
            super(backgrounds);
            mContext = context;

            final int memClass = (int) (Runtime.getRuntime().maxMemory() / 1024);
            final int cacheSize = memClass / 20;
            mMemoryCache = new LruCache<String, Bitmap>(cacheSize) {
                @Override
                protected int sizeOf(String key, Bitmap bitmap) {
                    // The cache size will be measured in kilobytes rather than
                    // number of items.
                    return bitmap.getByteCount() / 1024;
                }
            };
        }

        @Override
        public long getItemId(final int position) {
            return getItem(position).hashCode();
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            View v = convertView;

            miniViewHolder viewHolder;

            if (v == null) {
                v = LayoutInflater.from(mContext).inflate(R.layout.mini_image_object_widget, parent, false);
                viewHolder = new miniViewHolder();
                viewHolder.signifierView  = (ImageView) v.findViewById(R.id.signifier);
                viewHolder.widgetIndex = (TextView) v.findViewById(R.id.publish_obj_widget_index);
                viewHolder.mImageBg = (DynamicHeightImageView) v.findViewById(R.id.stamp);
                v.setTag(viewHolder);
            } else {
                viewHolder = (miniViewHolder) v.getTag();
            }

            final int id = getItem(position);
            String iPlusOne = "" + id;
            viewHolder.widgetIndex.setText(iPlusOne);

            if (!showingCloudBgObjects) {
                setImageView(viewHolder, id);
                viewHolder.signifierView.setVisibility(View.GONE);
            } else {
                String bgFileName = cloudBgObjectsLoader.adaptiveList.get(id);
                BackgroundObject bObj = cloudBgObjectsLoader.objects.get(bgFileName);
                dicasso.setImageOntoDc2(bObj.imageFileID, viewHolder.mImageBg);
                viewHolder.signifierView.setVisibility(View.GONE);
            }

            return v;
        }

        private void setImageView(miniViewHolder vHolder, int id) {
            Bitmap bitmap;
            String path = getBgPath(id);
            bitmap = getBitmapFromMemCache(path);
            if (bitmap == null) {
                if (path.contains("background")) {
                    bitmap = getAssetBackground(path);
                    bitmap = resizeBitmap(bitmap, 1);
                } else {
                    try {
                        bitmap = tinydb.getImage(path);
                        bitmap = resizeBitmap(bitmap, 2);
                        bitmap = addShadow(bitmap, bitmap.getHeight(), bitmap.getWidth(), Color.BLACK, 3, 1f, 3);

                    } catch (NullPointerException npe) {
                        // Leave the image untouched and skip caching
                        BitmapFactory.decodeResource(getResources(), R.drawable.drop_shadow);
                        return;
                    }
                }
                addBitmapToMemoryCache(path, bitmap);
            }
            vHolder.mImageBg.setImageBitmap(bitmap);
        }

        private class miniViewHolder {
            DynamicHeightImageView mImageBg;
            ImageView signifierView;
            TextView widgetIndex;
        }

        public LruCache<String, Bitmap> mMemoryCache;
        private void addBitmapToMemoryCache(String key, Bitmap bitmap) {
            if (getBitmapFromMemCache(key) == null) {
                mMemoryCache.put(key, bitmap);
            }
        }

        private Bitmap getBitmapFromMemCache(String key) {
            try {
                return mMemoryCache.get(key);
            } catch (Exception e) {
                return null;
            }
        }
    }


    public class ImageObjsAdapter extends ArrayAdapter<Integer> {
        private final Context mContext;

        public ImageObjsAdapter(final Context context, ArrayList<Integer> imageObjs) {
            super(imageObjs);
            mContext = context;

            final int memClass = (int) (Runtime.getRuntime().maxMemory() / 1024);
            final int cacheSize = memClass / 20;
            mMemoryCache = new LruCache<String, Bitmap>(cacheSize) {
                @Override
                protected int sizeOf(String key, Bitmap bitmap) {
                    // The cache size will be measured in kilobytes rather than
                    // number of items.
                    return bitmap.getByteCount() / 1024;
                }
            };
        }

        @Override
        public long getItemId(final int position) {
            return getItem(position).hashCode();
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            View v = convertView;
            miniViewHolder viewHolder;

            if (v == null) {
                v = LayoutInflater.from(mContext).inflate(R.layout.mini_image_object_widget, parent, false);
                viewHolder = new miniViewHolder();
                viewHolder.signifierView = (ImageView) v.findViewById(R.id.signifier);
                viewHolder.widgetIndex = (TextView) v.findViewById(R.id.publish_obj_widget_index);
                viewHolder.mImageOBJ = (DynamicHeightImageView) v.findViewById(R.id.stamp);
                v.setTag(viewHolder);
            } else {
                viewHolder = (miniViewHolder) v.getTag();
            }

            final int id = getItem(position);
            String iPlusOne = "" + id;
            viewHolder.widgetIndex.setText(iPlusOne);

            if (!showingCloudImageObjects) {
                setImageView(viewHolder, id);
                viewHolder.signifierView.setVisibility(View.GONE);
            } else {
                String dBaseRef = cloudImageObjectsLoader.adaptiveList.get(id);
                ImageObject iObject =  cloudImageObjectsLoader.imageObjects.get(dBaseRef);
                dicasso.setImageOntoDc2(iObject.imageFileID, viewHolder.mImageOBJ);
                viewHolder.signifierView.setVisibility(View.GONE);
            }

            return v;
        }

        private void setImageView(miniViewHolder vHolder, int id) {
            Bitmap bitmap;
            String io = getIoPath(id);
            bitmap = getBitmapFromMemCache(io);
            if (bitmap == null) {
                if (io.contains("stamp")) {
                    bitmap = getAssetStamp(io);
                    bitmap = resizeBitmap(bitmap, 1);
                } else {
                    try {
                        bitmap = tinydb.getImage(io);
                        bitmap = resizeBitmap(bitmap, 2);
                        bitmap = addShadow(bitmap, bitmap.getHeight(), bitmap.getWidth(), Color.BLACK, 3, 1f, 3);

                    } catch (NullPointerException npe) {
                        // Leave the image untouched and skip caching
                        BitmapFactory.decodeResource(getResources(), R.drawable.drop_shadow);
                        return;
                    }
                }
                addBitmapToMemoryCache(io, bitmap);
            }
            vHolder.mImageOBJ.setImageBitmap(bitmap);
        }

        private class miniViewHolder {
            DynamicHeightImageView mImageOBJ;
            ImageView signifierView;
            TextView widgetIndex;
        }

        public LruCache<String, Bitmap> mMemoryCache;
        private void addBitmapToMemoryCache(String key, Bitmap bitmap) {
            if (getBitmapFromMemCache(key) == null) {
                mMemoryCache.put(key, bitmap);
            }
        }

        private Bitmap getBitmapFromMemCache(String key) {
            try {
                return mMemoryCache.get(key);
            } catch (Exception e) {
                return null;
            }
        }
    }




}
